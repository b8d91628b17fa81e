/*
 * Exercises the plug-in's UI: plain alerts, alerts with links, number input, the birth-date
 * picker, permission checks and requests, and init called from a game thread. Each test starts the
 * game activity and installs a RecordingListener, which collects every callback as a string such
 * as alertButtonClicked(OK) in listener.calls; the whole list is compared at the end. Dialogs
 * appear and clicks are handled through the main looper, so the helpers idle it before reading the
 * latest dialog and after every button press.
 */
package com.selvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selvevik.bitmangoext.bitmangoext;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DialogsAndPermissionsTest {
    private Activity game;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        bitmangoext.setListener(listener);
    }

    /**
     * Idles first because the dialog exists only after work posted to the main looper has run.
     */
    private static AlertDialog shownDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The idle after the click lets the listener call from the dialog's handler arrive before the
     * test reads calls.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void initFromGameThreadWaitsForUiCheck() throws InterruptedException {
        final boolean[] result = new boolean[1];
        Thread gameThread = new Thread(() -> result[0] = bitmangoext.init());
        gameThread.start();
        // At most 500 rounds of pumping plus a 10 ms join, so a hung init fails the assertions
        // after about five seconds instead of blocking the run.
        for (int i = 0; i < 500 && gameThread.isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            gameThread.join(10);
        }
        assertFalse(gameThread.isAlive());
        assertTrue(result[0]);
    }

    @Test
    public void alertReportsEachButtonAndCancel() {
        bitmangoext.showAlert("title", "body", "OK");
        AlertDialog okOnly = shownDialog();
        // With a single label, the negative button exists but is hidden.
        assertEquals(View.GONE, okOnly.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(okOnly, DialogInterface.BUTTON_POSITIVE);

        bitmangoext.showAlert("title", "body", "OK", "Later");
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);

        bitmangoext.showAlert("title", "body", "OK", "Later");
        // Cancelling stands for a back press or a tap outside; the idle lets the cancel callback
        // arrive.
        shownDialog().cancel();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("alertButtonClicked(OK)", "alertButtonClicked(Later)", "alertButtonCanceled()",
                "alertButtonCanceled()"), listener.calls);
    }

    @Test
    public void alertLinksEachTagToItsUrl() {
        // Each tag is found in the message text and linked to the URL at the same index in the
        // second array.
        bitmangoext.showAlertWithLinks("title", "Read the terms and the privacy policy",
                new String[] {"terms", "privacy policy"},
                new String[] {"https://example.com/terms", "https://example.com/privacy"}, "OK");
        AlertDialog dialog = shownDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // LinkMovementMethod is what lets the URL spans in a TextView react to taps.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) message.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        // Span order is not assumed, so each link is matched to its URL by the text it covers.
        for (URLSpan link : links) {
            String tag = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            assertEquals(tag.equals("terms") ? "https://example.com/terms" : "https://example.com/privacy", link.getURL());
        }
        // Following a link starts an ACTION_VIEW intent from the game, and the listener hears
        // nothing until OK is pressed.
        links[0].onClick(message);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("alertButtonClicked(OK)"), listener.calls);
    }

    @Test
    public void numberInputGivesNumberOrMinusOne() {
        bitmangoext.showAlertWithNumberInput("title", "How old are you?", "OK");
        AlertDialog typed = shownDialog();
        ((EditText) shadowOf(typed).getView()).setText("42");
        press(typed, DialogInterface.BUTTON_POSITIVE);

        bitmangoext.showAlertWithNumberInput("title", "How old are you?", "OK");
        // Pressing OK with the field left empty reports -1.
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("numberInputClicked(42)", "numberInputClicked(-1)"), listener.calls);
    }

    /** Picks a value as the user's scroll does, so the picker tells its listener. */
    private static void pick(NumberPicker picker, int value) {
        // setValueInternal is the picker's private setter; passing true makes it notify its
        // OnValueChangeListener as a scroll would, which the public setValue does not.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void dateOfBirthEnablesOkOnceAllArePicked() {
        bitmangoext.showDateOfBirthPicker("title", "When were you born?", "OK");
        AlertDialog dialog = shownDialog();
        // The dialog view is a vertical layout whose third child is the row of pickers; children
        // 0, 2 and 4 are month, day and year, and the odd children are skipped.
        LinearLayout row = (LinearLayout) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(2);
        NumberPicker month = (NumberPicker) row.getChildAt(0);
        NumberPicker day = (NumberPicker) row.getChildAt(2);
        NumberPicker year = (NumberPicker) row.getChildAt(4);
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // OK stays disabled until month, day and year have each been picked.
        assertFalse(ok.isEnabled());
        pick(month, 3);
        pick(day, 14);
        assertFalse(ok.isEnabled());
        // Picking the year is the last step, and it enables OK.
        pick(year, 3);
        assertTrue(ok.isEnabled());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The expected callback maps year value 3 to the current year minus 2 and reports month 3
        // and day 14 as picked.
        int expectedYear = Calendar.getInstance().get(Calendar.YEAR) - 2;
        assertEquals(Collections.singletonList("dateOfBirthSelected(" + expectedYear + ",3,14)"), listener.calls);
    }

    @Test
    public void permissionStateFollowsManifestAndGrant() {
        // As the test's name says, the answer follows the manifest and the grant: 0 is expected
        // for CAMERA, 1 for POST_NOTIFICATIONS before it is granted, and 2 after.
        assertEquals(0, bitmangoext.HasPermission(Manifest.permission.CAMERA));
        assertEquals(1, bitmangoext.HasPermission(Manifest.permission.POST_NOTIFICATIONS));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(2, bitmangoext.HasPermission(Manifest.permission.POST_NOTIFICATIONS));
    }

    /** Asks for the permission and answers the system's request with the given result. */
    private void answerRequest(int result) {
        // The request goes through the system's request-permissions activity. Its answer is fed
        // back as that activity's result, with parallel arrays of names and results, in the form
        // Activity.requestPermissions reads to call onRequestPermissionsResult.
        bitmangoext.grantPermission(game, Manifest.permission.POST_NOTIFICATIONS);
        ShadowLooper.idleMainLooper();
        IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] {Manifest.permission.POST_NOTIFICATIONS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grantPermissionAsksSystemAndReportsAnswer() {
        // The expected list pairs this CAMERA call with 0, a denied answer (-1) with 1, and a
        // granted answer (0) with 2.
        bitmangoext.grantPermission(game, Manifest.permission.CAMERA);
        answerRequest(-1);
        answerRequest(0);
        assertEquals(Arrays.asList("OnPermissionGranted(0)", "OnPermissionGranted(1)", "OnPermissionGranted(2)"),
                listener.calls);
    }
}
