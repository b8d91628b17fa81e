/*
 * Checks the plug-in's device queries against Robolectric's fake system services: opening a URL or
 * the store through the package manager, rotation lock, media volume, memory figures, display
 * size, merging of saved preferences, and manifest values. Each test starts a fresh game activity,
 * shapes a shadow service, calls a static bitmangoext method, and reads back its return value or
 * the intent it started. ProcessMemoryShadow replaces the activity manager's shadow for a single
 * test so that per-process memory figures can be set.
 */
package com.selvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;

import com.selvevik.bitmangoext.bitmangoext;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * Registers a fake activity from the given package for the intent so that package-manager
     * queries resolve it; until that is done, the tests expect nothing to handle the intent.
     */
    private void handledBy(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void opensUrlOnlyWhereAnAppHandlesIt() {
        String url = "https://example.com/news";
        // With no handler registered, CanOpenURL is false and OpenURL starts nothing.
        assertFalse(bitmangoext.CanOpenURL(url));
        bitmangoext.OpenURL(url);
        assertNull(shadowOf(game).getNextStartedActivity());

        handledBy(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "com.example.browser");
        assertTrue(bitmangoext.CanOpenURL(url));
        bitmangoext.OpenURL(url);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void opensStoreAppOrElseStorePageOrNothing() {
        // checkActivities(true) makes a start of an unresolvable intent throw, so the null below
        // shows that OpenStore started nothing and did not fail the test.
        shadowOf(game.getApplication()).checkActivities(true);
        bitmangoext.OpenStore("com.example.game");
        assertNull(shadowOf(game).getNextStartedActivity());

        // Once a browser handles the web page, the store page opens as the fallback.
        String page = "https://play.google.com/store/apps/details?id=com.example.game";
        handledBy(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), "com.example.browser");
        bitmangoext.OpenStore("com.example.game");
        assertEquals(page, shadowOf(game).getNextStartedActivity().getDataString());

        // When the market app can also handle the market: link, OpenStore prefers that link and
        // sends the intent with its package set.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"))
                .setPackage("com.android.vending");
        handledBy(market, "com.android.vending");
        bitmangoext.OpenStore("com.example.game");
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", opened.getDataString());
        assertEquals("com.android.vending", opened.getPackage());
    }

    @Test
    public void rotationLockFollowsAutoRotate() {
        // A value of 1 means auto-rotate is on, so rotation is not locked; 0 means locked.
        Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertFalse(bitmangoext.isRotationLock());
        Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertTrue(bitmangoext.isRotationLock());
    }

    @Test
    public void setsAndReadsMediaVolume() {
        // The volume goes to STREAM_MUSIC and is read back unchanged both from the audio service
        // and through GetMediaVolume.
        bitmangoext.SetMediaVolume(5);
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, bitmangoext.GetMediaVolume());
    }

    /** The system's figures for this process, which Robolectric's own shadow does not give. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        /**
         * Static and mutable: the test writes its fields, and every getProcessMemoryInfo call
         * returns this same object whatever pids are asked for.
         */
        static final Debug.MemoryInfo info = new Debug.MemoryInfo();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    @Config(shadows = ProcessMemoryShadow.class)
    public void memoryFiguresInMegabytesOrMinusOneWithoutActivity() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3072 MiB total and 1 GiB plus 5 bytes free; the expected 1024 shows the figures are
        // whole megabytes with the remainder dropped.
        info.totalMem = 3072L * 1024 * 1024;
        info.availMem = 1024L * 1024 * 1024 + 5;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(3072, bitmangoext.getTotalMemoryByMegabytes());
        assertEquals(1024, bitmangoext.getAvailableMemoryByMegabytes());
        // These fields are in kilobytes: 20 MB dalvik plus 10 MB native gives 30 for getPSS, and 5
        // MB of dalvik private dirty gives 5 for getRSS.
        ProcessMemoryShadow.info.dalvikPss = 20 * 1024;
        ProcessMemoryShadow.info.nativePss = 10 * 1024;
        ProcessMemoryShadow.info.dalvikPrivateDirty = 5 * 1024;
        assertEquals(30, bitmangoext.getPSS());
        assertEquals(5, bitmangoext.getRSS());

        // Without a current activity, every memory query answers -1 instead of throwing.
        UnityPlayer.currentActivity = null;
        assertEquals(Arrays.asList(-1L, -1L, -1L, -1L), Arrays.asList(bitmangoext.getTotalMemoryByMegabytes(),
                bitmangoext.getAvailableMemoryByMegabytes(), bitmangoext.getPSS(), bitmangoext.getRSS()));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void deviceSizeIsDisplayRealSize() {
        Point size = bitmangoext.GetDeviceSize();
        assertEquals(800, size.x);
        assertEquals(1600, size.y);
    }

    @Test
    public void mergesPlayerPrefsIntoRollback() {
        String name = game.getPackageName();
        // Both file names are built from the package name; MergeGameData copies from the first
        // file into the second.
        SharedPreferences player = game.getSharedPreferences(name + ".v2.playerprefs", Context.MODE_PRIVATE);
        SharedPreferences rollback = game.getSharedPreferences(name + ".rollback", Context.MODE_PRIVATE);
        // A URL-encoded value; the merged copy is expected to be decoded, with + turned into a
        // space.
        player.edit().putString("nick", "J%C3%BCrgen+K").putInt("stage", 12).commit();
        // Without an InstallVersion key, the merge returns unity5Prefempty and copies nothing.
        assertEquals("unity5Prefempty", bitmangoext.MergeGameData());
        assertTrue(rollback.getAll().isEmpty());

        // Adding InstallVersion lets the merge run. One value of every SharedPreferences type
        // checks that each is copied with its own type, and a long above the int range checks that
        // it is not narrowed.
        player.edit().putString("InstallVersion", "268").putLong("coins", 1L << 40).putFloat("speed", 1.5f)
                .putBoolean("muted", true).putStringSet("items", new HashSet<>(Arrays.asList("a", "b"))).commit();
        assertEquals("success", bitmangoext.MergeGameData());
        assertEquals("Jürgen K", rollback.getString("nick", null));
        assertEquals("268", rollback.getString("InstallVersion", null));
        assertEquals(12, rollback.getInt("stage", 0));
        assertEquals(1L << 40, rollback.getLong("coins", 0));
        assertEquals(1.5f, rollback.getFloat("speed", 0), 0);
        assertTrue(rollback.getBoolean("muted", false));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), rollback.getStringSet("items", null));
    }

    @Test
    public void manifestFacts() {
        // Fixed values that the test build is expected to report.
        assertEquals(268, bitmangoext.GetBundleVersionCode());
        assertEquals("1", bitmangoext.GetUserLevel());
    }
}
