/*
 * Runs a foreground service that puts up to three draggable character overlays on top of other
 * apps. addCannedBoy is called from the Unity side and starts the service with a character index.
 * Each start command builds a ChImageView, which adds itself to the window manager, and keeps it
 * in mViewList. Tapping the foreground notification sends the "serviceStop" action back to this
 * same service, which stops itself. onDestroy then clears each view and removes it from the
 * window, and a configuration change makes every view recompute its screen bounds.
 */
package com.util.cannedboy;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

@SuppressLint("RtlHardcoded")
public class CannedBoyService extends Service {

	/**
	 * Shared with every ChImageView this service creates. It is nulled in onDestroy so that view
	 * removal runs only once.
	 */
	private WindowManager mWindowManager;           //윈도우매니저
	ArrayList<ChImageView> mViewList = new ArrayList<ChImageView>(); //캐릭터 뷰 리스트
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		//윈도우 서비스 불러오기
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        
        //알림 창을 통한 포그라운드 서비스 시작
        Intent stopIntent = new Intent(this, CannedBoyService.class);
        stopIntent.setAction("serviceStop");
        // Tapping the notification re-enters onStartCommand with the stop action rather than
        // opening an activity.
        PendingIntent intent = PendingIntent.getService(this, 0, stopIntent, 0);
        
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
        .setContentTitle("통조림소년")
        .setContentText("터치하면 통조리언이 타운으로 돌아갑니다.")
        .setSmallIcon(R.drawable.ic_launcher).setWhen(System.currentTimeMillis())
        .setContentIntent(intent);
        
        final int ID = 1103;
        // Notification.Builder.build() only exists from API 16, so older devices use
        // getNotification().
        if (Build.VERSION.SDK_INT < 16) {
            startForeground(ID, builder.getNotification());
        }
        else {
            startForeground(ID, builder.build());
        }
	}

	public int onStartCommand(Intent intent, int flags, int startId)
    {
		//중지 체크
		if("serviceStop".equals(intent.getAction())) {
			stopSelf();
		}  //3개 초과시 토스트
		else if(mViewList.size() < 3){
			ChImageView view = new ChImageView(this, mWindowManager);
			int chIndex = intent.getIntExtra("chIndex", 0);
			view.setChIndex(chIndex);
			mViewList.add(view);
		}else{
			Toast.makeText(getApplicationContext(), "최대 3명까지 소환 할 수 있어요!", Toast.LENGTH_SHORT).show();
		}
		
		// If the system kills the service, it is not recreated unless start intents are still
		// pending, so the views are not restored.
		return Service.START_NOT_STICKY;
    }
	
	public void onConfigurationChanged(Configuration newConfig) {
		for(int i = 0; i < mViewList.size(); i++)
			mViewList.get(i).setMaxPosition();
	}

	public void onDestroy() {
		if(mWindowManager != null) {
		     for(int i = 0; i < mViewList.size(); i++){
		           mViewList.get(i).clear();
		           mWindowManager.removeView(mViewList.get(i));
		     }
			mWindowManager = null;
		}
		
		super.onDestroy();
	}
	
	public static void addCannedBoy(final int chIndex){
		// The service start and the toast are posted to the Unity activity's UI thread, so a
		// caller on any thread can use this.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(UnityPlayer.currentActivity, CannedBoyService.class);
				i.putExtra("chIndex", chIndex);
		    	UnityPlayer.currentActivity.startService(i);
		    	
		    	Toast.makeText(UnityPlayer.currentActivity, "스마트폰 상단 상태표시를 내리면 소환 취소할 수 있습니다.", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
