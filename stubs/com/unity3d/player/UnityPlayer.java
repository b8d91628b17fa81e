// Stand-in for Unity's UnityPlayer: the host engine is not rebuilt, only the field this plug-in reads.
package com.unity3d.player;

import android.app.Activity;

/**
 * Holds only currentActivity, unlike Unity's full player class.
 */
public class UnityPlayer
{
    public static Activity currentActivity;
}
