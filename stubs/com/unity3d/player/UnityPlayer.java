// Stand-in for the Unity engine, which loads this plug-in and cannot be had here: it holds only
// the member the plug-in reads, the activity that Unity runs in, which the host sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
