/*
 * Callbacks through which the plug-in tells the game how a photo, album pick, share, alert, number
 * input, birth-date picker or permission request ended; the tests record each one by name and
 * arguments.
 */
package com.selvevik.bitmangoext;

/**
 * Callbacks to the game. The game implements this and hands it in through
 * bitmangoext.setListener.
 */
public interface NativeInterfaceListener
{
    void selectAlbumCanceled();
    void selectAlbumSucceeded(String path);
    void takePhotoSucceeded(String path);
    void takePhotoCanceled();
    void showShareClosed(boolean isShared);
    void alertButtonClicked(String label);
    void alertButtonCanceled();
    void OnPermissionGranted(int result);
    void numberInputClicked(int number);
    void dateOfBirthSelected(int year, int month, int day);
}
