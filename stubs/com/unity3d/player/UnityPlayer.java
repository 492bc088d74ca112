package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, which is not served here. It holds only the activity that Unity
 * sets when the game starts; the example and the tests set it themselves.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
