/*
 * Static bridge methods, called from a Unity game through `UnityPlayer.currentActivity`, expose
 * Android features: opening URLs and the Play Store, starting camera, album and share flows
 * through a proxy activity, media volume, memory figures, rotation lock, screen size, dialogs,
 * runtime permissions, copying player preferences, and reading manifest meta-data. Simple queries
 * return their answer directly and signal failure with a sentinel such as -1, null or an empty
 * string. Dialogs and permission requests are built on the UI thread and report later through the
 * static `niListener`. `setListener` must therefore run before any of them, because their
 * callbacks dereference that listener, and several do so without a null check.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class bitmangoext
{
    /**
     * The private constructor keeps the class a pure holder of static methods; it is never
     * instantiated.
     */
    private  bitmangoext()
    {
    }

    private static final int OPEN_GALLERY = 0;
    private static final int OPEN_CAMERA_APP = 1;

    /**
     * This is the single listener that every dialog button, cancel handler and permission result
     * reports to. Each call to `setListener` replaces the previous listener.
     */
    public static NativeInterfaceListener niListener;
    public static void setListener(NativeInterfaceListener listener)
    {
        niListener = listener;
        Log.v("NativeInterface", "bitmangoext : set Listener");
    }

    /**
     * Holds the outcome of the last `init` probe; the UI-thread runnable writes it and the calling
     * thread then reads it back.
     */
    private  static boolean isAsyncTaskExist = true;
    /**
     * Blocks the caller until a probe for `android.os.AsyncTask` has run on the UI thread, then
     * returns `true` if the class loaded and `false` if it was not found. The flag is reset to
     * `true` first, so a repeated call reflects only the newest probe.
     */
    public static boolean init()
    {
        isAsyncTaskExist = true;
        
        // Any error other than `ClassNotFoundException` is swallowed, so the flag stays `true` in
        // that case.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    Class.forName("android.os.AsyncTask");
                } catch (ClassNotFoundException e) {
                    Log.e("NativeInterface","android.os.AsyncTask not exist");
                    setAsyncTaskExist(false);
                } catch (Throwable t) {
                }
                // Inside the anonymous class, `this` is the runnable `r` itself, so this `notify`
                // wakes the caller that is waiting on `r`.
                synchronized(this) {
                    notify();
                }
            }
        };
        try
        {
            // The lock on `r` is taken before the runnable is posted. The runnable's
            // `synchronized(this)` block therefore cannot reach `notify` until `r.wait()` has
            // released the lock, so the wake-up cannot be lost.
            synchronized (r) {
                UnityPlayer.currentActivity.runOnUiThread(r);
                // If this wait is interrupted, the method still returns whatever value the flag
                // holds at that moment.
                r.wait();
            }
        }
        catch(InterruptedException e)
        {
            Log.e("NativeInterface","Thread interrupted while waiting");
        }

        Log.v("NativeInterface", "init end");
        return isAsyncTaskExist;
    }

    static void setAsyncTaskExist(boolean value) {
        isAsyncTaskExist = value;
    }

    /**
     * Returns `true` only when some installed activity can handle `ACTION_VIEW` for the parsed
     * URI. A null activity or an unparseable URL ends in the catch block and yields `false`.
     */
    public static boolean CanOpenURL(String url)
    {
        boolean result = false;
        try {
            Context ctx = UnityPlayer.currentActivity;
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            if (it.resolveActivity(ctx.getPackageManager()) != null) {
                result = true;
                Log.v("NativeInterface", "bitmangoext.CanOpenURL : " + result);
            }
            else{
                Log.v("NativeInterface", "bitmangoext.CanOpenURL : " + result);
            }    
        } catch (Exception e) {
            Log.e("bitmangoext", "CanOpenURL failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * The same resolve check as `CanOpenURL` comes first, so an unhandled URL is only logged and
     * never reaches `startActivity`.
     */
    public static void OpenURL(String url)
    {
        try {
            Activity act = UnityPlayer.currentActivity;
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            if (it.resolveActivity(act.getPackageManager()) != null) {
                Log.v("NativeInterface", "bitmangoext.OpenURL : " + url);
                act.startActivity(it);
            }
            else{
                Log.v("NativeInterface", "bitmangoext.OpenURL can't load url : " + url);
            }
        } catch (Exception e) {
            Log.e("bitmangoext", "OpenURL failed: " + e.getMessage());
        }
    }

    /**
     * Hands the work to `NativeProxyActivity` with the target size, the file name and type
     * `"camera"`. Only `ActivityNotFoundException` is caught, so any other failure propagates to
     * the caller.
     */
    public static void takePhoto(int targetWidth, int targetHeight, String filename)
    {
        try {
            Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
            intent.putExtra("width", targetWidth);
            intent.putExtra("height", targetHeight);
            intent.putExtra("fileName", filename);
            intent.putExtra("type", "camera");
            UnityPlayer.currentActivity.startActivity(intent); 
        } catch (android.content.ActivityNotFoundException e) {   
            Log.e("bitmangoext", "takePhoto failed: " + e.getMessage());
        }
    }

    /**
     * Identical to `takePhoto` except that type `"album"` is passed, which makes the proxy
     * activity pick from the gallery instead of the camera.
     */
    public static void selectAlbum(int targetWidth, int targetHeight, String filename)
    {
        try {
            Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
            intent.putExtra("width", targetWidth);
            intent.putExtra("height", targetHeight);
            intent.putExtra("fileName", filename);
            intent.putExtra("type", "album");
            UnityPlayer.currentActivity.startActivity(intent); 
        } catch (android.content.ActivityNotFoundException e) {
            Log.e("bitmangoext", "selectAlbum failed: " + e.getMessage());
        }
    }
    
      /**
       * Reuses the proxy activity with type `"share"`. The image path travels in the `"title"`
       * extra and the message in `"text"`, while width, height and file name are placeholder
       * values. Any exception is caught and logged here.
       */
      public static void showShare(String msg,String imagePath)
    {
        try {
            Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
            intent.setType("text/plain");
            intent.putExtra("width", 0);
            intent.putExtra("height", 0);
            intent.putExtra("fileName", "");
            intent.putExtra("title", imagePath);
            intent.putExtra("text", msg);
            
            intent.putExtra("type", "share");
            UnityPlayer.currentActivity.startActivity(intent);

        } catch (Exception e) {
            Log.e("bitmangoext", "showShare failed: " + e.getMessage());
        }
    }
    
        public static void OpenStore(String packagename)
    {
        Activity activity = UnityPlayer.currentActivity;
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the Play Store app first. If the store app is missing, the https page is used
            // instead; if nothing can open that either, the failure is only logged.
            intent.setData(Uri.parse("market://details?id=" + packagename));
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        }
        catch(android.content.ActivityNotFoundException anfe)
        {
            try
            {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename));
                activity.startActivity(in);
            }
            catch(Exception e)
            {
                Log.v("NativeInterface", "bitmangoext.OpenStore can't load store : " + packagename);
            }
        }
        catch(Exception e)
        {
            // This catch handles every failure other than a missing store app, such as a null
            // activity; it has no web fallback and only logs.
            Log.v("NativeInterface", "bitmangoext.OpenStore can't load store : " + packagename);
        }
    }
    
        
    private final static int SAVE_IMAGE = 2;

    /**
     * Rotation Lock 상태 여부를 반환합니다.
     */
    public static boolean isRotationLock() {
        // A value of 1 means auto-rotate is on, and any other value counts as locked. If the
        // setting cannot be read, it is treated as 0, so the method then reports the rotation as
        // locked.
        int accelerometerRotation;
        try {
            accelerometerRotation = Settings.System.getInt(
                    UnityPlayer.currentActivity.getContentResolver(), // getContentResolver()는 Android에서 앱이 외부 데이터에 접근하기 위한 API 중 하나
                    Settings.System.ACCELEROMETER_ROTATION); // AUTO_ROTATION(자동회전) 여부가 있음. 위에서 반환된 값은 Int 값이라 조건에 체크하기 힘듦. 따라서, 아래에서 조건체크를 하기위한 작업이 들어감.
        } catch (Exception localException) {
            Log.i("RotationLockUtil", "Couldn't retrieve auto rotation setting: " + localException.getMessage());
            accelerometerRotation = 0;
        }
        return accelerometerRotation != 1;
    }
    
    
    /**
     * Returns the current music-stream volume as a step index, not a percentage, or -1 if the
     * audio service cannot be reached.
     */
    public static int GetMediaVolume()
    {
        int result = -1;
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
            result = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        catch(Exception e)
        {
            Log.e("bitmangoext", "GetMediaVolume failed: " + e.getMessage());
        }
        return result;
    }

    public static void SetMediaVolume(int volume)
    {
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
            // Flags of 0 change the volume without showing the system volume UI. The value is a
            // step index on the same scale that `GetMediaVolume` returns.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        catch(Exception e)
        {
            Log.e("bitmangoext", "SetMediaVolume failed: " + e.getMessage());
        }
    }

    /**
     * Returns -1 when there is no activity, no activity manager, or an exception; otherwise it
     * returns total device RAM in megabytes.
     */
    public static long getTotalMemoryByMegabytes()
    {
        long result = -1;
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null)
            {
                return result;
            }

            ActivityManager activityManager =  (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null)
            {
                return result;
            }

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // `totalMem` is in bytes, so it is divided twice by 1024. For example, 4294967296
            // bytes gives 4194304 KB and then 4096 MB, and integer division truncates any
            // remainder.
            result = mi.totalMem / 1024 / 1024;
        }
        catch(Exception e)
        {
            Log.e("bitmangoext", "getTotalMemoryByMegabytes failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Follows the same steps and uses the same -1 sentinels as `getTotalMemoryByMegabytes`, but
     * reads the memory the system currently reports as available.
     */
    public static long getAvailableMemoryByMegabytes()
    {
        long result = -1;
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            if(activity == null)
            {
                return result;
            }
            ActivityManager activityManager =  (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null)
            {
                return result;
            }

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // `availMem` is in bytes; for example, 1610612736 bytes becomes 1536 MB.
            result = mi.availMem / 1024 / 1024;
        }
        catch(Exception e)
        {
            Log.e("bitmangoext", "getAvailableMemoryByMegabytes failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Queries memory statistics for this process's own pid and returns its total PSS in megabytes.
     * It returns -1 if any step fails or no entry comes back.
     */
    public static long getPSS()
    {
        long result = -1L;
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            if(activity == null)
            {
                return result;
            }

            ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null)
            {
                return result;
            }

            int[] memPid = new int[] {android.os.Process.myPid()};
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(memPid);
            if(memoryInfoArray.length > 0)
            {
                // `getTotalPss` reports kilobytes, so one division by 1024 gives megabytes; for
                // example, 307200 KB becomes 300.
                result = memoryInfoArray[0].getTotalPss() / 1024L;
            }
        }
        catch(Exception e)
        {
            Log.e("bitmangoext", "getPSS failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Uses the same pid query as `getPSS`, but the figure it returns is the process's total
     * private dirty memory in megabytes, or -1 on failure.
     */
    public static long getRSS()
    {
        long result = -1L;
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            if(activity == null)
            {
                return result;
            }

            ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null)
            {
                return result;
            }

            int[] memPid = new int[] {android.os.Process.myPid()};
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(memPid);
            if(memoryInfoArray.length > 0)
            {
                // The value is in kilobytes and is truncated to whole megabytes; for example,
                // 102399 KB becomes 99.
                result = memoryInfoArray[0].getTotalPrivateDirty() / 1024L;
            }
        }
        catch(Exception e)
        {
            Log.e("bitmangoext", "getRSS failed: " + e.getMessage());
        }        
        return result;
    }
    
    /**
     * Passes an empty negative title, which the four-argument overload takes as "show only the
     * positive button".
     */
    public static void showAlert(final String title, final String body, final String positiveTitle)
    {
        showAlert(title, body, positiveTitle, "");    
    }
    /**
     * Builds the dialog on the UI thread, because Android views must be created there. A positive
     * click reports `positiveTitle` through the listener. A back press or an outside touch cancels
     * the dialog and reports `alertButtonCanceled`.
     */
    public static void showAlert(final String title, final String body, final String positiveTitle, final String negativeTitle)
    {
        Log.d("SelvevikExt","called showAlert");
        Activity activity = UnityPlayer.currentActivity;
        if(activity == null)
        {
            Log.e("SelvevikExt","showAlert : Activity is null..");
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    builder.setTitle(title).setMessage(body).setPositiveButton(positiveTitle, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                // The button's own title is sent back, so the caller identifies
                                // which button was pressed by its text.
                                niListener.alertButtonClicked(positiveTitle);
                                dialog.dismiss();
                            }})
                            .setOnCancelListener(new AlertDialog.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog) 
                                {
                                    Log.v("scjoo","alert canceled");
                                    niListener.alertButtonCanceled();
                                }
                            });
                    // The negative button is added only when a non-empty `negativeTitle` was
                    // given.
                    if(!negativeTitle.equals("") && !negativeTitle.equals(null))
                    {
                        builder.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener(){@Override
                            public void onClick(DialogInterface dialog, int index) {
                                niListener.alertButtonClicked(negativeTitle);
                                // `cancel()` also fires the cancel listener set above. A negative
                                // click therefore reports `alertButtonClicked(negativeTitle)`
                                // followed by `alertButtonCanceled()`.
                                dialog.cancel();
                            }
                        });
                    }
                    builder.create().show();
                }
                catch(Exception e)
                {
                    Log.e("bitmangoext", "showAlert failed: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Result codes: -1 means the package lookup failed, 0 means the permission is not requested in
     * the manifest, 1 means it is requested but not granted, and 2 means it is granted. The
     * permission listener uses the same 0/1/2 scale.
     */
    public static int HasPermission(String permission)
    {
        Log.i("PermissionGranter","isPermissionGranted called : " + permission);
        
        boolean isInPermissionManifest;
        try 
        {
            // This reads the permissions the app declares, not the ones granted; granted state is
            // checked separately below.
            isInPermissionManifest = Arrays.asList(UnityPlayer.currentActivity.getPackageManager()
            .getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
            .contains(permission);
        } catch (PackageManager.NameNotFoundException e) 
        {
            Log.d("PermissionGranter","Package Not Found");
            return -1;
        }
            
        if(!isInPermissionManifest)
        {
            Log.i("PermissionGranter",permission + " - not in AndroidManifest.xml ");
            return 0;
	    }
	    else if (UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) 
	    {
	        // A manifest entry alone is not enough; the runtime check must also pass for the
	        // method to return 2.
	        return 2;
	    }
	    else
	    {
	        return 1;
	    }
    }

    /**
     * Reports through `OnPermissionGranted` using the `HasPermission` scale. A -1 from
     * `HasPermission` does not stop the flow; only 0 returns early. When the permission is
     * missing, a headless fragment is attached to ask the user, and its result arrives
     * asynchronously.
     */
    public static void grantPermission(final Activity activity, final String permission) {
        int result = HasPermission(permission);
        
        // not in AndroidManifest.xml
        if(result == 0)
        {
            niListener.OnPermissionGranted(0);
            return;
        }
        
        try {
            if (activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionGranter","already granted");
                // `PERMISSION_GRANTED` is 0, so this sends 2, which means granted on the
                // `HasPermission` scale.
                niListener.OnPermissionGranted(PackageManager.PERMISSION_GRANTED + 2);
				return;
            }

            // The request goes through a fragment so that its `onRequestPermissionsResult`
            // receives the user's answer without the host activity having to forward it.
            android.app.FragmentManager fragmentManager = activity.getFragmentManager();
            Fragment permissionFragment = new PermissionFragment();
            Bundle args = new Bundle();
            args.putString("permission", permission);
            permissionFragment.setArguments(args);
       
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Container id 0 attaches the fragment without a view; it exists only to run the
            // request.
            ft.add(0, permissionFragment);
            ft.commit();

        } catch (Exception e) {
            Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", e.getMessage()));
            // Any failure while attaching the fragment is reported as 1, the same code as a
            // denial.
            niListener.OnPermissionGranted(PackageManager.PERMISSION_GRANTED + 1);
        }
    }
    
    /**
     * Headless fragment that asks for the permission named in its arguments. The framework
     * recreates fragments from their class, so it is a public static class.
     */
    public static class PermissionFragment extends Fragment {
        /**
         * The request is issued from `onStart`, once the fragment is attached, because
         * `requestPermissions` needs a live host.
         */
        @Override
        public void onStart() {
            super.onStart();
            Log.i("PermissionGranter","fragment start");
            // The single permission name comes from the arguments bundle that `grantPermission`
            // filled in.
            String permission = getArguments().getString("permission");
            requestPermissions(new String[] { permission }, 0);
        }
        
        /**
         * Request code 0 matches the code used in `onStart`; any other code is ignored and leaves
         * the fragment attached.
         */
        public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] results) {
            Log.i("PermissionGranter","onRequestPermissionsResult");

            switch (reqCode) {
                case 0:

                    // An empty `results` array, which happens when the request is interrupted,
                    // falls into the denied branch and is reported as 1.
                    if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                        Log.i("PermissionGranter","Permission Granted");
                        niListener.OnPermissionGranted(PackageManager.PERMISSION_GRANTED + 2);
                    } else {
                        Log.i("PermissionGranter","Permission Denied");
                        niListener.OnPermissionGranted(PackageManager.PERMISSION_GRANTED + 1);
                    }

                    // The fragment removes itself after reporting, so a later `grantPermission`
                    // call starts with a fresh fragment.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(this);
                    ft.commit();
                    break;
            }
        }
    }

    /**
     * Returns the installed package's version code, or -1 if the package lookup fails.
     */
    public static int GetBundleVersionCode() {
        Log.i("BundleVersionCodeGetter","GetBundleVersionCode called");

        try {
            return UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d ("BundleVersionCodeGetter","Package Not Found");
        }
        return -1;
    }
    
    /**
     * `getRealSize` gives the full display in pixels, including system bars, for the current
     * orientation. The result is null when the lookup throws.
     */
    public static Point GetDeviceSize()
    {
	    Point retVal = null;
	    try
	    {
	        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        display.getRealSize(size);
	        retVal = size;
	    }
	    catch(Exception e)
	    {
	        Log.e("bitmangoext", "GetDeviceSize failed: " + e.getMessage());
	    }
	    return retVal;
    }
    
    /**
     * Makes parts of `msg` clickable and shows them in a dialog that cannot be cancelled.
     * `tags[i]` is linked to `urls[i]`, so `urls` needs at least as many entries as `tags`. Only
     * the positive button reports back, with its label.
     */
    public static void showAlertWithLinks(final String title, final String msg, final String[] tags, final String[] urls, final String positiveButtonLabel)
    {
        Log.d("SelvevikExt","called showAlert");
        Activity activity = UnityPlayer.currentActivity;
        if(activity == null)
        {
            Log.e("SelvevikExt","showAlert : Activity is null..");
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SpannableString ss = new SpannableString(msg);
                    for(int i = 0; i < tags.length; i++)
                    {
                        String tag = tags[i];
                        String url = urls[i];

                        // Only the first occurrence of each tag is linked. If a tag is absent,
                        // `indexOf` returns -1, `setSpan` throws, and the catch below logs it, so
                        // no dialog appears.
                        int indexOfTag = msg.indexOf(tag);
                        int tagLength = tag.length();
                        ss.setSpan(new URLSpan(url), indexOfTag, indexOfTag + tagLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    
                    builder.setTitle(title)
                            .setCancelable(false) 
                            .setMessage(ss)
                            .setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    niListener.alertButtonClicked(positiveButtonLabel);
                                    dialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new AlertDialog.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) 
                                {
                                    niListener.alertButtonCanceled();
                                }
                            })
                            ;

                    AlertDialog alert = builder.create();
                    alert.show();
                    // The message view is looked up after `show()`, because the dialog's content
                    // views do not exist before then. A movement method must be set for a
                    // `URLSpan` to respond to taps.
                    TextView textView = alert.findViewById(android.R.id.message);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                catch(Exception e)
                {
                    Log.e("bitmangoext", "showShare failed: " + e.getMessage());
                }
            }
        });
    }

    /** dp단위 호환: 구분자 "/", 양쪽 여백 포함 */
    private static TextView slashSeparator(Activity activity) {
        TextView tv = new TextView(activity);
        tv.setText("/");
        tv.setTextSize(20);
        tv.setGravity(Gravity.CENTER);
        // Converts 4 dp to pixels; at a density of 2.0 that is 8 px of padding on each side of the
        // slash.
        int padPx = (int) (4 * activity.getResources().getDisplayMetrics().density);
        tv.setPadding(padPx, 0, padPx, 0);
        return tv;
    }

    /**
     * Shows a non-cancellable dialog with a digits-only field of at most three characters. When
     * the button is pressed, `numberInputClicked` receives the parsed number, or -1 if the field
     * is empty or unparseable.
     */
    public static void showAlertWithNumberInput(final String title, final String body, final String positiveTitle) {

        Log.d("SelvevikExt", "called showAlertWithNumberInput");
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("SelvevikExt", "showAlertWithNumberInput : Activity is null..");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final EditText ageInput = new EditText(UnityPlayer.currentActivity);
                    ageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The three-character limit caps the value at 999, so `parseInt` cannot
                    // overflow.
                    ageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

                    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    builder.setTitle(title)
                            .setMessage(body)
                            .setView(ageInput)
                            .setCancelable(false)
                            .setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int age = -1;
                                    try {
                                        String input = ageInput.getText().toString().trim();
                                        if (!input.isEmpty()) {
                                            age = Integer.parseInt(input);
                                        }
                                    } catch (NumberFormatException e) {
                                        // age remains -1
                                    }
                                    if (niListener != null) {
                                        niListener.numberInputClicked(age);
                                    }
                                    dialog.dismiss();
                                }
                            });

                    Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } catch (Exception e) {
                    Log.e("bitmangoext", "showAlertWithNumberInput failed: " + e.getMessage());
                    // If building the dialog fails, -1 is still reported so the caller is not left
                    // waiting for an answer.
                    if (niListener != null) {
                        niListener.numberInputClicked(-1);
                    }
                }
            }
        });
    }

    /**
     * Shows month, day and year pickers in a non-cancellable dialog and reports
     * `dateOfBirthSelected(year, month, day)`, or (-1, -1, -1) on failure or incomplete input.
     * Every exit path reports exactly once whenever a listener is set. Day and month are each
     * checked only against their placeholder, not against each other.
     */
    public static void showDateOfBirthPicker(final String title, final String body, final String positiveTitle) {
        Log.d("SelvevikExt", "called showDateOfBirthPicker");
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("SelvevikExt", "showDateOfBirthPicker : Activity is null..");
            // Without an activity no dialog can be shown, so a failure result is sent at once
            // instead of never.
            if (niListener != null) {
                niListener.dateOfBirthSelected(-1, -1, -1);
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The current activity is read again on the UI thread, because it may have
                    // changed since the outer check.
                    Activity activity = UnityPlayer.currentActivity;
                    float density = activity.getResources().getDisplayMetrics().density;
                    int dp = (int)(16 * density);
                    final Calendar today = Calendar.getInstance();
                    final int currentYear = today.get(Calendar.YEAR);

                    LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setPadding(dp, dp, dp, 0);

                    // 상단 안내 문구
                    TextView titleLabel = new TextView(activity);
                    titleLabel.setText(body);
                    titleLabel.setTextSize(16);
                    titleLabel.setPadding(0, 0, 0, dp);
                    root.addView(titleLabel);

                    // 에러 메시지 영역
                    final TextView errorText = new TextView(activity);
                    errorText.setTextSize(14);
                    errorText.setPadding(0, 0, 0, (int)(8 * density));
                    root.addView(errorText);

                    // Month Picker — index 0 = placeholder ("Month"), 1-12 = 월
                    final String[] monthValues = new String[13];
                    // Picker index 0 holds a text placeholder, and index i holds month i, so the
                    // picker value is the month number itself.
                    monthValues[0] = "Month";
                    for (int i = 1; i <= 12; i++) monthValues[i] = String.valueOf(i);
                    final NumberPicker monthPicker = new NumberPicker(activity);
                    monthPicker.setMinValue(0);
                    monthPicker.setMaxValue(12);
                    monthPicker.setDisplayedValues(monthValues);
                    monthPicker.setValue(0);
                    monthPicker.setWrapSelectorWheel(false);

                    // Day Picker — index 0 = placeholder ("Day"), 1-31 = 일
                    final String[] dayValues = new String[32];
                    dayValues[0] = "Day";
                    for (int i = 1; i <= 31; i++) dayValues[i] = String.valueOf(i);
                    final NumberPicker dayPicker = new NumberPicker(activity);
                    dayPicker.setMinValue(0);
                    dayPicker.setMaxValue(31);
                    dayPicker.setDisplayedValues(dayValues);
                    dayPicker.setValue(0);
                    dayPicker.setWrapSelectorWheel(false);

                    // Year Picker — index 0 = placeholder ("Year"), 1-101 = 현재 연도부터 100년 전
                    final String[] yearValues = new String[102];
                    yearValues[0] = "Year";
                    // Index i shows `currentYear - (i - 1)`: index 1 is the current year, index 3
                    // is two years earlier, and index 101 is 100 years earlier.
                    for (int i = 1; i <= 101; i++) yearValues[i] = String.valueOf(currentYear - (i - 1));
                    final NumberPicker yearPicker = new NumberPicker(activity);
                    yearPicker.setMinValue(0);
                    yearPicker.setMaxValue(101);
                    yearPicker.setDisplayedValues(yearValues);
                    yearPicker.setValue(0);
                    yearPicker.setWrapSelectorWheel(false);

                    // 월/일/년 나란히 — dp 단위 + weight로 화면 폭에 맞게 분배
                    LinearLayout pickerRow = new LinearLayout(activity);
                    pickerRow.setOrientation(LinearLayout.HORIZONTAL);
                    pickerRow.setGravity(Gravity.CENTER);
                    // Width 0 with weight 1 gives the three pickers equal shares of the row,
                    // whatever the screen width.
                    LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    monthPicker.setLayoutParams(pickerParams);
                    dayPicker.setLayoutParams(pickerParams);
                    yearPicker.setLayoutParams(pickerParams);
                    pickerRow.addView(monthPicker);
                    pickerRow.addView(slashSeparator(activity));
                    pickerRow.addView(dayPicker);
                    pickerRow.addView(slashSeparator(activity));
                    pickerRow.addView(yearPicker);
                    root.addView(pickerRow);

                    // The `OnShowListener` below keeps the button disabled until all three pickers
                    // leave their placeholder. The placeholder check in this click handler remains
                    // as a second guard.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setView(root)
                        .setCancelable(false) // 백버튼, 바깥 터치로 닫힘 방지
                        .setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int month = monthPicker.getValue();
                                int day = dayPicker.getValue();
                                int yearPos = yearPicker.getValue();

                                if (month == 0 || day == 0 || yearPos == 0) {
                                    Log.w("bitmangoext", "showDateOfBirthPicker: incomplete selection at confirm");
                                    if (niListener != null) {
                                        niListener.dateOfBirthSelected(-1, -1, -1);
                                    }
                                } else {
                                    // This turns the picker index back into a year using the
                                    // mapping above; for example, `yearPos` 3 gives `currentYear -
                                    // 2`.
                                    int year = currentYear - (yearPos - 1);
                                    Log.d("bitmangoext", "showDateOfBirthPicker: confirmed " + year + "/" + month + "/" + day);
                                    if (niListener != null) {
                                        niListener.dateOfBirthSelected(year, month, day);
                                    }
                                }
                                dialog.dismiss();
                            }
                        });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false); // 바깥 터치로도 닫힘 방지

                    // The positive button is only available after the dialog is shown, so
                    // disabling it and wiring the pickers happens here rather than on the builder.
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            final Button okBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                            // The button starts disabled because all pickers open on their
                            // placeholders.
                            okBtn.setEnabled(false);

                            NumberPicker.OnValueChangeListener scrollListener = new NumberPicker.OnValueChangeListener() {
                                @Override
                                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                    // MMDDYYYY 각 선택이 placeholder가 아니면 버튼 활성화
                                    boolean allSelected = monthPicker.getValue() != 0
                                                       && dayPicker.getValue()   != 0
                                                       && yearPicker.getValue()  != 0;
                                    okBtn.setEnabled(allSelected);
                                }
                            };

                            monthPicker.setOnValueChangedListener(scrollListener);
                            dayPicker.setOnValueChangedListener(scrollListener);
                            yearPicker.setOnValueChangedListener(scrollListener);
                        }
                    });

                    alert.show();
                } catch (Exception e) {
                    Log.e("bitmangoext", "showDateOfBirthPicker failed: " + e.getMessage());
                    if (niListener != null) {
                        niListener.dateOfBirthSelected(-1, -1, -1);
                    }
                }
            }
        });
    }

    /**
     * Copies every entry from the `.v2.playerprefs` preferences file into the `.rollback` file,
     * keeping entries already there. It returns "success", an error message, `"unity5Prefempty"`
     * when the source lacks `"InstallVersion"`, or "" on failure.
     */
    public static String MergeGameData()
    {
        try
        {
            Context ctx = UnityPlayer.currentActivity.getApplicationContext();
            SharedPreferences gameDataPref = ctx.getSharedPreferences(ctx.getPackageName() + ".rollback", Context.MODE_PRIVATE);
            SharedPreferences playerPref = ctx.getSharedPreferences(ctx.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

            // The `"InstallVersion"` key serves as the marker that the source file holds data;
            // without it nothing is copied.
            if(!playerPref.contains("InstallVersion"))
            {
                return "unity5Prefempty";
            }

            // Passing `false` merges the entries: keys in the target that the source lacks are
            // kept, and shared keys are overwritten.
            return copySharedPreferences(playerPref,gameDataPref,false);
        }
        catch(Exception e)
        {
            Log.e("bitmangoext", "MergeGameData failed: " + e.getMessage());
        }
        // This empty result is reached only when an exception occurs before or during the copy.
        return "";
    }

    /**
     * Wraps the editor-based copy with optional clearing and a synchronous `commit()`. `commit()`
     * still runs when the inner copy stops with an error, so entries put before the error are
     * saved.
     */
    public static String copySharedPreferences(SharedPreferences fr, SharedPreferences to, boolean clear)
    {
        try
        {
            SharedPreferences.Editor editor = to.edit();

            // `clear()` on the editor takes effect at commit before the new puts, so `clear =
            // true` replaces the target's contents instead of merging into them.
            if(clear)
                editor.clear();

            String result = copySharedPreferences(fr,editor);
            editor.commit();

            return result;
        }
        catch(Exception e)
        {
        }
        return "";
    }

    /**
     * Puts each entry of `fr` into `editor` without committing, so the caller must commit. It
     * returns "success", or the exception message from the first failure, in which case later
     * entries are not put.
     */
    public static String copySharedPreferences(SharedPreferences fr, SharedPreferences.Editor editor)
    {
        try
        {
            Map<String, ?> prefsMap = fr.getAll();
            for (Map.Entry<String, ?> entry : prefsMap.entrySet())
            {
                Object pref = entry.getValue();
                String key = entry.getKey();

                if (pref instanceof String)
                {
                    // String values are URL-decoded on the way: "a%20b" and "a+b" are both stored
                    // as "a b". A malformed escape such as "%zz" throws
                    // `IllegalArgumentException`, which the general catch turns into the returned
                    // message.
                    editor.putString(key, URLDecoder.decode((String)pref, "utf-8"));
                }
                else if (pref instanceof Set)
                {
                    // Values of any type not matched by this chain are skipped silently.
                    editor.putStringSet(key, (Set<String>) pref);
                }
                else if (pref instanceof Integer)
                {
                    editor.putInt(key, (Integer) pref);
                }
                else if (pref instanceof Long)
                {
                    editor.putLong(key, (Long) pref);
                }
                else if (pref instanceof Float)
                {
                    editor.putFloat(key, (Float) pref);
                }
                else if (pref instanceof Boolean)
                {
                    editor.putBoolean(key,(Boolean)pref);
                }
            }
        }
        catch(UnsupportedEncodingException ue)
        {
            return ue.getMessage();
        }
        catch(Exception e)
        {
            return e.getMessage();
        }

        return "success";
    }

    /**
     * Reads the `"userLevel"` entry from the application's manifest meta-data. If there is no
     * meta-data bundle, the exception is caught and "0" is returned. If the bundle lacks the key,
     * or holds it as a non-string value, `getString` returns null, and null is returned.
     */
    public static String GetUserLevel()
    {
        String num = "0";
        try {
            ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            num = ai.metaData.getString("userLevel");
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("bitmangoext", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("bitmangoext", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return num;
    }
}
