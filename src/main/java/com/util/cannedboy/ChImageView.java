/*
 * An overlay ImageView that shows an animated character floating above other apps and lets the
 * user drag it. The constructor adds the view to the window at the top-left corner. setChIndex
 * loads walking and begging frames from assets, then places the view after layout and starts an
 * AnimationThread. That background thread picks random actions: while walking it falls to the
 * bottom edge and walks sideways, and while begging it slides along a side edge. It hands every
 * window update and frame change to two main-thread Handlers. During a drag the touch listener
 * holds a touch state, and on release near a side it snaps the view to that edge in a begging
 * pose.
 */
package com.util.cannedboy;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("HandlerLeak")
public class ChImageView extends ImageView {
	
	//캐릭터 에니메이션 상태
	final int STATE_RIGHT_WALK = 0;
	/**
	 * For values 0 to 3 the state is also the row index into mBitmaps. STATE_TOUCH has no row,
	 * which is why the animation handler checks mState against mBitmaps.length.
	 */
	final int STATE_LEFT_WALK  = 1;
	final int STATE_RIGHT_BEG  = 2;
	final int STATE_LEFT_BEG   = 3;
	final int STATE_TOUCH      = 4;
	
	//캐릭터 액션 로직
	final int LOGIC_NONE = 0;
	/**
	 * MOVEP means walking right or sliding down, and MOVEM means walking left or sliding up.
	 * LOGIC_MAX is the exclusive bound for the random pick.
	 */
	final int LOGIC_MOVEP = 1;
	final int LOGIC_MOVEM = 2;
	final int LOGIC_MAX  = 3;
	
	int mLogic = LOGIC_NONE;  //캐릭터 랜덤 로직
	int BEG_INTERVAL = 50;    //구걸하기 위한 최대 사이즈 간격
	int mAnimationIndex;      //에니메이션 정수
	/**
	 * Volatile because the touch listener writes it on the main thread while the animation thread
	 * reads it.
	 */
	volatile int mState = STATE_RIGHT_WALK;  //캐릭터 상태
	
	/**
	 * Raw screen touch point at ACTION_DOWN, paired with the window position at that moment, so
	 * that drags are computed as offsets from the start.
	 */
	float mTouchX, mTouchY;
	int mPrevX, mPrevY;
	
	/**
	 * Stays -1 until setMaxPosition runs. After that it is the largest x or y that keeps the whole
	 * view on screen.
	 */
	private int MAX_X = -1;
	private int MAX_Y = -1;

	int FALL_SPEED = 50;   //낙하 속도
	int MOVE_SPEED = 10;   //이동 속도
	
	/**
	 * Rows 0 and 2 hold the asset images as drawn, and rows 1 and 3 hold their mirror images. The
	 * walk rows have 4 frames and the beg rows have 3.
	 */
	Bitmap[][] mBitmaps = new Bitmap[4][];
	Context mContext;
	
	WindowManager.LayoutParams mParams;
	WindowManager mWindowManager;
	private AnimationThread mAnimationThread;
	
	AnimatorSet mAnimatorSet;
	
	@SuppressLint({ "ClickableViewAccessibility", "RtlHardcoded" })
	public ChImageView(Context context, WindowManager windowManager) {
		super(context);
		
		mContext = context;
		mWindowManager = windowManager;
		
		//레이아웃 파라메터 세팅
		mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// With LEFT|TOP gravity, mParams.x and y are plain pixel offsets from the screen's
		// top-left corner.
		mParams.gravity = Gravity.LEFT | Gravity.TOP;  //0, 0 위치를 디폴트로 잡아준다. 
		// The view is attached to the window here, so its owner must call removeView later.
		mWindowManager.addView(this, mParams);
		
		//리스너 부착
		setOnTouchListener(mViewTouchListener);
	}
	
	@SuppressLint("InlinedApi")
	Bitmap[] createBitmap(String resourceName){
		// Returns the pair [as drawn, mirrored]. If opening the asset throws, both entries stay
		// null.
		Bitmap[] bitmaps = new Bitmap[2];
		
		//에셋에서 이미지 읽어오기
		try 
		{
			InputStream ims = mContext.getAssets().open(resourceName + ".png");
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        options.inDensity = DisplayMetrics.DENSITY_XHIGH;
			
			bitmaps[0] = BitmapFactory.decodeStream(ims, new Rect(), options);
			
			//이미지 수평 뒤집기
			Matrix m = new Matrix();
			// A scale of -1 on x mirrors the image horizontally. createBitmap applies that matrix
			// to make the flipped copy.
			m.preScale(-1, 1);
			bitmaps[1] = Bitmap.createBitmap(bitmaps[0], 0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight(), m, false);
			ims.close();
		}
		catch(IOException e) 
		{
			e.printStackTrace();
		}
		
		return bitmaps;
	}
	
	//캐릭터 세팅하기
	@SuppressLint("DefaultLocale")
	void setChIndex(int chIndex){
		// The old thread is stopped before the frame arrays are replaced, so it never animates a
		// half-built set.
		if(mAnimationThread != null){
			mAnimationThread.isStop = true;
			mAnimationThread.interrupt();
			mAnimationThread = null;
		}
		
		//걷는 이미지
		mBitmaps[0] = new Bitmap[4];
		mBitmaps[1] = new Bitmap[4];
		int i;
		for(i = 0; i < 3; i++){
			// Asset names are 1-based: for example, chIndex 0 loads ch1_c_1 to ch1_c_3, and later
			// ch1_d_1 to ch1_d_3.
			Bitmap[] map = createBitmap(String.format("ch%d_c_%d", chIndex+1, i+1));
			mBitmaps[0][i] = map[0];
			mBitmaps[1][i] = map[1];
		}
		
		//순차적으로 애니메이션 진행을 위한 마지막 2를 중복
		mBitmaps[0][3] = mBitmaps[0][1];
		mBitmaps[1][3] = mBitmaps[1][1];
		
		//구걸하는 이미지
		mBitmaps[2] = new Bitmap[3];
		mBitmaps[3] = new Bitmap[3];
		for(i = 0; i < 3; i++){
			Bitmap[] map = createBitmap(String.format("ch%d_d_%d", chIndex+1, i+1));
			mBitmaps[2][i] = map[0];
			mBitmaps[3][i] = map[1];
		}
		
		//캐릭터의 기본 이미지
		mState = STATE_RIGHT_WALK;
		mAnimationIndex = 0;
		this.setImageBitmap(mBitmaps[0][0]);
		
		//최대 사이즈 세팅
		this.post(new Runnable() {
			@Override
			public void run() {
				setMaxPosition();
				mParams.x = MAX_X/2;
				mParams.y = MAX_Y/5;
				
				mWindowManager.updateViewLayout(ChImageView.this, mParams);
				
				// The thread starts only once real bounds exist, so falling and clamping never
				// work against -1 limits.
				mAnimationThread = new AnimationThread();
				mAnimationThread.setDaemon(true);
				mAnimationThread.start();
			}
		});
	}
	
	public void setMaxPosition() {
		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		// On a 1080x1920 screen this gives a fall speed of 9 px, a move speed of 3 px and a beg
		// interval of 43 px.
		MAX_X = metrics.widthPixels - getWidth();
		MAX_Y = metrics.heightPixels - getHeight();
		
		FALL_SPEED = metrics.heightPixels / 200;    //자유 낙하하게 스피드를 고려할수도?
		MOVE_SPEED = metrics.heightPixels / 600;
		BEG_INTERVAL = metrics.widthPixels / 25;
	}
	
	/**
	 * Clamps each coordinate into the range 0 to MAX and writes only mParams. Callers must then
	 * push the change with updateViewLayout.
	 */
	void setPosition(int x, int y){
		if(x > MAX_X) {
			mParams.x = MAX_X;
		}else if(x < 0) { 
			mParams.x = 0;
		}else {
			mParams.x = x;
		}
		
		if(y > MAX_Y) {
			mParams.y = MAX_Y;
		}else if(y < 0) { 
			mParams.y = 0;
		}else {
			mParams.y = y;
		}
	}
	
	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
            	
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN: {   //꾹 누르고 있을 때				
				    	//구걸하는 형식의 액션은 비우기 
				    	if(mState == STATE_RIGHT_BEG)
				    		setImageBitmap(mBitmaps[0][0]);
				    	else if(mState == STATE_LEFT_BEG)
				    		setImageBitmap(mBitmaps[1][0]);
				    	
				    	// The touch state makes the animation thread stop moving the view and
				    	// reset its logic until release.
				    	mState = STATE_TOUCH;
				    	
				    	if(mAnimatorSet != null)
				    		mAnimatorSet.cancel();
				    	
				    	//이전 터치위치 백업
					    mTouchX = event.getRawX();
					    mTouchY = event.getRawY();
					    mPrevX = mParams.x;
					    mPrevY = mParams.y;
					    
                    	break;
                }
                case MotionEvent.ACTION_MOVE: {   //누르고 움직이는 중                	                	
                	// The finger's offset from the touch-down point is added to the window
                	// position saved at touch-down, so the grabbed spot stays under the finger.
                	int x = (int)(event.getRawX() - mTouchX);
                    int y = (int)(event.getRawY() - mTouchY);
                    
                    setPosition(mPrevX + x, mPrevY + y);
                    mWindowManager.updateViewLayout(ChImageView.this, mParams);
                    
                	break;
                }
                case MotionEvent.ACTION_UP: {  //버튼에서 손 떼기
                	
                	//이미지 위치 체크 후 ...
                	if(mParams.x <= BEG_INTERVAL){    //좌측 끝인 경우 비트맵 변환
			    		mState = STATE_LEFT_BEG;
		    			setImageBitmap(mBitmaps[mState][0]);
		    		
		    			mParams.x = 0;
		    			mWindowManager.updateViewLayout(ChImageView.this, mParams);   
				    	
		    		}else if(mParams.x + BEG_INTERVAL  >= MAX_X){  //우측 끝인 경우 비트맵 변환
				    	mState = STATE_RIGHT_BEG;
				    	setImageBitmap(mBitmaps[mState][0]);
		    			
				    	mParams.x = MAX_X;
		    			mWindowManager.updateViewLayout(ChImageView.this, mParams);
		    			
				    }else{
				    	// Back in the walk state the thread sees y below MAX_Y and drops the view
				    	// to the bottom.
				    	mState = STATE_RIGHT_WALK;   //중간엔 기본 상태
				    }	
                	break;
                }
                default:
                	break;
                }
                return true;
            }
      };
      
      //애니메이션 핸들러
      Handler mAnimationHander = new Handler(){
      	@Override
      	public void handleMessage(Message msg) {
      		super.handleMessage(msg);
      		
      		// Frames stay unchanged while no action runs or while the view is being touched.
      		if(mLogic != LOGIC_NONE && mState < mBitmaps.length){
      			mAnimationIndex++;
      		
      			//상태 변경으로 인덱스가 범위를 넘을 수 있으므로 다시 체크
      			if(mAnimationIndex >= mBitmaps[mState].length)
      				mAnimationIndex = 0;
      		
      			ChImageView.this.setImageBitmap(mBitmaps[mState][mAnimationIndex]);
      		}
      	}
      };
      
      //움직이기 위한 프로세싱 처리를 위해!
      Handler mUpdateHander = new Handler(){
      	@Override
      	public void handleMessage(Message msg) {
      		super.handleMessage(msg);
      		// Window updates from the animation thread are routed through this handler so that
      		// updateViewLayout runs on the view's own thread. Once clear() has stopped the thread,
      		// its last updates are dropped, as the window may already be removed.
      		if(mAnimationThread != null)
      			mWindowManager.updateViewLayout(ChImageView.this, mParams);
      	}
      };
      
      //애니메이션 쓰레드
      class AnimationThread extends Thread 
      {
      	public volatile boolean isStop = false;    //쓰레드 정지 플래그
  		
      	public void run() 
  		{
      		// Counts down the steps left in the current action.
      		int animationCount = 0;
      		
              do 
              {  
            	  try 
            	  {
            		  if(mState == STATE_TOUCH){
            			  Thread.sleep(100);
            			  mLogic = LOGIC_NONE;
            		  }else if((mState == STATE_LEFT_WALK || mState == STATE_RIGHT_WALK) && mParams.y != MAX_Y) {
              			  setPosition(mParams.x, mParams.y + FALL_SPEED);      //자동 낙하!
		            	  mUpdateHander.sendEmptyMessage(0);
      		        	  	
		            	  Thread.sleep(5);
		            	  mLogic = LOGIC_NONE;    //에니메이션 초기화
                 	  }
            		  else if(mLogic != LOGIC_NONE)    //로직이 있다!
	            	  {
		            	  // Walking moves only sideways, and begging moves only along the edge it
		            	  // is stuck to.
		            	  switch(mState){
		            	  	case STATE_RIGHT_WALK:
		            	  		setPosition(mParams.x + MOVE_SPEED, mParams.y);
		            	  		break;
		            	  	case STATE_LEFT_WALK:
		            	  		setPosition(mParams.x - MOVE_SPEED, mParams.y);
		            	  		break;
		            	  	case STATE_RIGHT_BEG:
		            	  	case STATE_LEFT_BEG:	
		            	  		switch(mLogic){
		            	  			case LOGIC_MOVEP:
		            	  				setPosition(mParams.x, mParams.y + MOVE_SPEED);
		            	  				break;
		            	  			case LOGIC_MOVEM:
		            	  				setPosition(mParams.x, mParams.y - MOVE_SPEED);
		            	  				break;
		            	  		}
		            	  	break;
		            	  }
		            	  
		            	  mUpdateHander.sendEmptyMessage(0);
		            	  
		            	  // Each step takes about 50 ms, so the frame advances roughly every 200
		            	  // ms.
		            	  if(animationCount%4 == 0)
		            		  mAnimationHander.sendEmptyMessage(0);
		            	  
		            	  Thread.sleep(50);   //쉬면서 이동!
		            	  animationCount--;  //애니메이션 카운트 체크
		            	  
		            	  // When the count runs out, the action ends with a 250 ms pause, so the
		            	  // next pass picks a new one.
		            	  if(animationCount <= 0){   //카운트 다운되어 0 되면 초기화...
		            		  mLogic = LOGIC_NONE;
		            		  Thread.sleep(250);
		            	  }
	            	  }else{     //로직을 세팅하자! 랜덤으로...
		              	  mLogic = (int)(Math.random() * LOGIC_MAX);
	            	  
		              	  switch(mLogic){
		              	  	case LOGIC_NONE:   //기다리기
		              	  		Thread.sleep(250);
		              	  		break;
		              	  	case LOGIC_MOVEP:   //이동
		              	  	case LOGIC_MOVEM:   //이동
		              	  		break;
		              	  	default:
			              	  	continue;   
		              	  }    
	            	 	 
		              	  // This gives 30 to 59 steps. When LOGIC_NONE is picked, the logic stays
		              	  // NONE and the next pass picks again right after the wait.
		              	  animationCount = (int)(Math.random() * 30 + 30);
		              	  
		              	  //이동이라면 방향 체크후 다시 세팅
		              	  if(mState == STATE_LEFT_WALK || mState == STATE_RIGHT_WALK) {   //좌우 이동 중이라면
		              		  // Any value other than MOVEP turns the character to face left.
		              		  if(mLogic == LOGIC_MOVEP) mState = STATE_RIGHT_WALK;       //로직에 따라 좌우 방향 결정
		              		  else mState = STATE_LEFT_WALK;
		              	  }
		              	  
		              	  mAnimationHander.sendEmptyMessage(0);
	            	  }
            	  
            	  } catch (InterruptedException e) {
            		  e.printStackTrace();
            	  }
      		
        	} while(!isStop);
        }
    }
    
    /**
     * The thread exits after its current pass. Nulling the field also makes mUpdateHander drop any
     * updates still queued. The owner removes the view from the window after this call.
     */
    public void clear()
    {
    	//쓰레드 중지
    	if(mAnimationThread != null){
    		mAnimationThread.isStop = true;
    		mAnimationThread = null;
    	}
    	
    	//비트맵 리사이클 클리어
		for(int i = 0; i < mBitmaps.length; i++){
			for(int j = 0; j < mBitmaps[i].length; j++){
				if(mBitmaps[i][j] != null){
					mBitmaps[i][j].recycle();
					mBitmaps[i][j] = null;
				}
			}
		}
    }
}
