package com.selvevik;

import static org.junit.Assert.assertEquals;

import com.selvevik.bitmangoext.bitmangoext;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    @Before
    public void startGame() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void manifestFacts() {
        assertEquals(268, bitmangoext.GetBundleVersionCode());
        assertEquals("1", bitmangoext.GetUserLevel());
    }
}
