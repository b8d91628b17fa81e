// Stand-in for Unity's UnityPlayerActivity, the game's launcher activity: it only makes itself
// UnityPlayer.currentActivity, as the engine does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // No player view is created here, unlike Unity's onCreate.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
