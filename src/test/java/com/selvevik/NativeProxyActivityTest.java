/*
 * Tests the photo, album and share flows that bitmangoext runs through NativeProxyActivity. Each
 * request makes the game start the proxy, and startedProxy builds it from that intent as the
 * system would. The proxy starts the camera, picker or share chooser for a result, and the test
 * answers with receiveResult, then checks the written file and the listener calls. Pictures come
 * back cropped to the requested size, turned upright by their EXIF orientation, and saved as a
 * JPEG under the requested name in the proxy's external files dir. The last test resets the
 * proxy's static request fields and expects it to finish without calling back.
 */
package com.selvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.selvevik.bitmangoext.NativeProxyActivity;
import com.selvevik.bitmangoext.bitmangoext;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeProxyActivityTest {
    private Activity game;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        bitmangoext.setListener(listener);
    }

    /** The activity that bitmangoext asked the game to start, created as the system would. */
    private ActivityController<NativeProxyActivity> startedProxy() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(NativeProxyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NativeProxyActivity.class, intent).setup();
    }

    /**
     * Peeks rather than takes, so the request stays recorded and can be answered later.
     */
    private static Intent askedFor(Activity proxy) {
        return shadowOf(proxy).peekNextStartedActivityForResult().intent;
    }

    /** A 200x100 JPEG, left half red and right half blue, stored turned by 90 degrees. */
    private static void writeTurnedPhoto(File file) throws IOException {
        // Filled blue, then red clipped to the left 100x100 square: the left half is red and the
        // right half blue, and quality 100 keeps the colours close for the pixel checks.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 100, 100);
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // ROTATE_90 says the stored image must be turned 90 degrees clockwise to stand upright,
        // which moves the red left half to the top.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    @Test
    public void takesPhotoScaledUprightAndCropped() throws IOException {
        // A 100x80 target named photo: the camera is told through EXTRA_OUTPUT to write photo.jpg
        // in the proxy's external files dir.
        bitmangoext.takePhoto(100, 80, "photo");
        NativeProxyActivity proxy = startedProxy().get();
        Intent camera = askedFor(proxy);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File output = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(proxy.getExternalFilesDir(null), "photo.jpg"), output);

        writeTurnedPhoto(output);
        // The camera returns no data, so the proxy works from the file it asked the camera to
        // write.
        shadowOf(proxy).receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals(Collections.singletonList("takePhotoSucceeded(" + output.getAbsolutePath() + ")"), listener.calls);
        // Upright, the photo is 100x200; keeping its middle 80 rows (60 to 139) puts red above row
        // 40 and blue below it, which matches the pixel checks at rows 5 and 75.
        Bitmap result = BitmapFactory.decodeFile(output.getAbsolutePath());
        assertEquals(100, result.getWidth());
        assertEquals(80, result.getHeight());
        // Turned upright, the red half is on top and the blue half below.
        assertTrue(Color.red(result.getPixel(5, 5)) > 200 && Color.blue(result.getPixel(5, 5)) < 60);
        assertTrue(Color.blue(result.getPixel(5, 75)) > 200 && Color.red(result.getPixel(5, 75)) < 60);
        // The proxy finishes itself once it has reported.
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void selectsAlbumPictureAsCroppedCopy() throws IOException {
        bitmangoext.selectAlbum(100, 80, "album");
        NativeProxyActivity proxy = startedProxy().get();
        // The picker is wrapped in a chooser, so the GET_CONTENT intent sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = askedFor(proxy);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picked = new File(proxy.getCacheDir(), "picked.jpg");
        writeTurnedPhoto(picked);
        shadowOf(proxy).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The picked picture is written, cropped to 100x80, as album.jpg in the external files
        // dir, and that copy's path is what the listener receives.
        File copy = new File(proxy.getExternalFilesDir(null), "album.jpg");
        assertEquals(Collections.singletonList("selectAlbumSucceeded(" + copy.getAbsolutePath() + ")"), listener.calls);
        Bitmap result = BitmapFactory.decodeFile(copy.getAbsolutePath());
        assertEquals(100, result.getWidth());
        assertEquals(80, result.getHeight());
    }

    @Test
    public void reportsCancelledCameraChooserAndUndecodablePicture() throws IOException {
        bitmangoext.takePhoto(100, 80, "photo");
        NativeProxyActivity proxy = startedProxy().get();
        // RESULT_CANCELED from the camera gives takePhotoCanceled, and from the album chooser it
        // gives selectAlbumCanceled.
        shadowOf(proxy).receiveResult(askedFor(proxy), Activity.RESULT_CANCELED, null);

        bitmangoext.selectAlbum(100, 80, "album");
        proxy = startedProxy().get();
        shadowOf(proxy).receiveResult(askedFor(proxy), Activity.RESULT_CANCELED, null);

        bitmangoext.selectAlbum(100, 80, "album");
        proxy = startedProxy().get();
        // A file that cannot be decoded as an image is also reported as selectAlbumCanceled, not
        // as a success.
        File notAPicture = new File(proxy.getCacheDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        shadowOf(proxy).receiveResult(askedFor(proxy), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));

        assertEquals(Arrays.asList("takePhotoCanceled()", "selectAlbumCanceled()", "selectAlbumCanceled()"), listener.calls);
    }

    @Test
    public void sharesTextAndTellsWhetherUserLeft() {
        // Only the shared text is checked; the second argument is a file path.
        bitmangoext.showShare("play with me", "/sdcard/shot.png");
        ActivityController<NativeProxyActivity> left = startedProxy();
        Intent chooser = askedFor(left.get());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("play with me", send.getStringExtra(Intent.EXTRA_TEXT));
        // Destroying the proxy while the chooser is still open, with no result received, is
        // expected to report showShareClosed(true); getting a result back first reports false.
        left.pause().stop().destroy();

        bitmangoext.showShare("play with me", "/sdcard/shot.png");
        ActivityController<NativeProxyActivity> back = startedProxy();
        shadowOf(back.get()).receiveResult(askedFor(back.get()), Activity.RESULT_OK, null);
        back.pause().stop().destroy();

        assertEquals(Arrays.asList("showShareClosed(true)", "showShareClosed(false)"), listener.calls);
    }

    /**
     * Kills the process behind the stopped proxy and lets Android recreate it from its intent and
     * saved state: the proxy's statics are unset and the game has not handed in its listener yet.
     */
    private static ActivityController<NativeProxyActivity> recreatedInNewProcess(
            ActivityController<NativeProxyActivity> proxy) throws ReflectiveOperationException {
        // State is saved after stop, as Android does before it kills a stopped process.
        Bundle saved = new Bundle();
        proxy.pause().stop().saveInstanceState(saved);
        // Resets the proxy's static request fields by reflection, ints to 0 and the others to
        // null, as a fresh process would have them.
        for (String name : new String[] {"type", "fileName", "targetWidth", "targetHeight"}) {
            Field field = NativeProxyActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == int.class ? (Object) 0 : null);
        }
        bitmangoext.setListener(null);
        // Recreated from the same intent and the saved bundle, then started but not resumed,
        // because an activity result is delivered before onResume.
        return Robolectric.buildActivity(NativeProxyActivity.class, proxy.get().getIntent()).create(saved).start();
    }

    @Test
    public void finishesQuietlyWhenRecreatedInNewProcess() throws ReflectiveOperationException {
        bitmangoext.takePhoto(100, 80, "photo");
        ActivityController<NativeProxyActivity> camera = startedProxy();
        // The request code is kept so that the result can be delivered straight to the recreated
        // proxy.
        int cameraRequest = shadowOf(camera.get()).peekNextStartedActivityForResult().requestCode;
        ActivityController<NativeProxyActivity> again = recreatedInNewProcess(camera);
        // Called directly because the recreated activity has no recorded request to answer through
        // receiveResult.
        again.get().onActivityResult(cameraRequest, Activity.RESULT_OK, null);
        // With its statics gone, the proxy finishes without reporting anything.
        assertTrue(again.get().isFinishing());
        again.resume().pause().stop().destroy();

        bitmangoext.showShare("play with me", "/sdcard/shot.png");
        ActivityController<NativeProxyActivity> share = startedProxy();
        int shareRequest = shadowOf(share.get()).peekNextStartedActivityForResult().requestCode;
        again = recreatedInNewProcess(share);
        again.get().onActivityResult(shareRequest, Activity.RESULT_OK, null);
        assertTrue(again.get().isFinishing());
        again.resume().pause().stop().destroy();
        // Nothing from either flow reached the recording listener.
        assertTrue(listener.calls.isEmpty());
    }
}
