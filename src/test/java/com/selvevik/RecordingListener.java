/*
 * Records every NativeInterfaceListener callback as a text entry in one list, so a test can check
 * which callbacks fired, in what order and with what arguments.
 */
package com.selvevik;

import com.selvevik.bitmangoext.NativeInterfaceListener;

import java.util.ArrayList;
import java.util.List;

/** Plays the game's listener: each callback is written down as "name(args)". */
public class RecordingListener implements NativeInterfaceListener {
    /**
     * Entries are appended in call order and never cleared here, so one instance collects all
     * callbacks of a test.
     */
    public final List<String> calls = new ArrayList<>();

    @Override public void selectAlbumCanceled() { calls.add("selectAlbumCanceled()"); }
    /**
     * Concatenation writes a null path as null, giving selectAlbumSucceeded(null) rather than an
     * exception.
     */
    @Override public void selectAlbumSucceeded(String path) { calls.add("selectAlbumSucceeded(" + path + ")"); }
    @Override public void takePhotoSucceeded(String path) { calls.add("takePhotoSucceeded(" + path + ")"); }
    @Override public void takePhotoCanceled() { calls.add("takePhotoCanceled()"); }
    @Override public void showShareClosed(boolean isShared) { calls.add("showShareClosed(" + isShared + ")"); }
    @Override public void alertButtonClicked(String label) { calls.add("alertButtonClicked(" + label + ")"); }
    @Override public void alertButtonCanceled() { calls.add("alertButtonCanceled()"); }
    @Override public void OnPermissionGranted(int result) { calls.add("OnPermissionGranted(" + result + ")"); }
    @Override public void numberInputClicked(int number) { calls.add("numberInputClicked(" + number + ")"); }
    @Override public void dateOfBirthSelected(int year, int month, int day) {
        // Fields are joined by bare commas, so 1990, 5, 17 gives dateOfBirthSelected(1990,5,17).
        calls.add("dateOfBirthSelected(" + year + "," + month + "," + day + ")");
    }
}
