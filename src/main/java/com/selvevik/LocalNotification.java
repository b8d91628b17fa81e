/*
 * Schedules and cancels the local notifications that AlarmReceiver shows. Each scheduling overload
 * packs texts and flags into an explicit broadcast intent to AlarmReceiver. It wraps that intent
 * in a PendingIntent whose request code is the push id, then sets a wall-clock wake-up alarm for
 * it. The date overloads parse a local MM/dd/yyyy HH:mm:ss string and refuse times already past.
 * Cancelling looks the same PendingIntent up again by push id alone. The activity that supplies
 * the context comes from UnityPlayer.currentActivity by reflection once instance() has run, or
 * else from _activity.
 */
package com.selvevik;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalNotification
{
    // UnityPlayer 없이 Activity 얻어오기
    public static Activity _activity = null;
    /**
     * These two are set only inside instance(); while the field stays null, getActivity returns
     * _activity.
     */
    private static Class<?> _unityPlayerClass = null;
    private static Field _unityPlayerActivityField = null;
	/**
	 * With UPDATE_CURRENT, a second registration under the same push id rewrites the extras of the
	 * existing PendingIntent. AlarmManager.set with that same PendingIntent then replaces its
	 * earlier alarm.
	 */
	private static int _pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private static Activity getActivity()
    {
		// The static field is read anew on each call, so a changed Unity activity is picked up;
		// Field.get ignores its argument for a static field. If the read throws, _activity is
		// used.
		if(_unityPlayerActivityField != null) {
	        try
	        {
	        	return (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
	        }
	        catch( Exception ex )
	        {
	            Log.i("Selvevik", "error getting currentActivity: " + ex.getMessage());
	        }
		}
		return _activity;
    }
    
    private static LocalNotification _instance = null;
    /**
     * The reflection lookup runs once, on the first call. Failures are only logged and the
     * singleton is still created, which leaves getActivity on its _activity fallback.
     */
    public static LocalNotification instance()
    {
        // 싱글톤으로 구성
        if( _instance == null )
        {
            // 원격 클래스를 통해서 얻어오기
            try
            {

                Activity currentActivity = UnityPlayer.currentActivity;
                _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            }
            catch( ClassNotFoundException ex )
            {
                Log.i("Selvevik", "could not find UnityPlayer class: " + ex.getMessage());
            }
            catch( NoSuchFieldException ex )
            {
                Log.i("Selvevik", "could not find currentActivity field: " + ex.getMessage());
            }
            catch( Exception ex )
            {
                Log.i("Selvevik", "unkown exception occurred locating getActivity(): " + ex.getMessage());
            }

            _instance = new LocalNotification();
        }

        return _instance;
    }

    public boolean registNotification(String strTickerText, String strContentTitle, String strAlaramDate, boolean isSoundEnable, int pushId, boolean isBigText,String imageURL,String background){
        // getActivity must yield an activity here, since its application context feeds the intent,
        // the alarm service and the PendingIntent.
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("tickerText", strTickerText);
        intent.putExtra("contentTitle", strContentTitle);
        // In this overload the ticker text also serves as the body text.
        intent.putExtra("contentText", strTickerText);
        intent.putExtra("sound",isSoundEnable);
        intent.putExtra("bigText",isBigText);

        // Null or empty names are left out entirely, because AlarmReceiver chooses these styles by
        // whether the extra exists at all.
        if (null != imageURL && !imageURL.isEmpty()){
            intent.putExtra("pictureName",imageURL);
        }

        if (null != background && !background.isEmpty()){
            intent.putExtra("background",background);
        }

        AlarmManager sender = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // updateCurrent 로 해야 여러개의 alram 이 들어가는 경우 맨 마지막 alram 만 갖게 됨.
        PendingIntent pending = PendingIntent.getBroadcast(context, pushId, intent, _pendingIntentFlags);

        // SimpleDateFormat uses the default time zone and is lenient, so 13/01/2030 10:00:00 rolls
        // over to 01/01/2031 instead of failing. Only unreadable text reaches the false return.
        SimpleDateFormat transFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date to = null;
        Log.i("P1SPlatform", "alarmTime string : " + strAlaramDate);

        try {
            to = transFormat.parse(strAlaramDate);
        } catch (ParseException ex) {
            Log.i("P1SPlatform", "error registNotification (date parse): " + ex.getMessage());
            return false;
        }

        long start = to.getTime();

        long now = System.currentTimeMillis();

        // A time equal to now still passes; an earlier one returns false and sets no alarm.
        if(start - now < 0) {
            Log.d("P1SPlatform", "It is already in the past.");
            return false;
        }

        // RTC_WAKEUP wakes the device at that wall-clock time. set() is inexact, so the broadcast
        // may arrive somewhat later.
        sender.set(AlarmManager.RTC_WAKEUP, to.getTime(), pending);

        return true;
    }

    public void unregistAllNotification(String pushIds){
        
        // Ids are separated by commas without spaces: "3,7,12" cancels 3, 7 and 12 in that order.
        // A piece that parseInt cannot read, such as " 7", throws and stops the loop before the
        // remaining ids.
        String[] arrPushId = pushIds.split(",");
        
        for(int i=0;i<arrPushId.length;i++){
            unregistNotification(Integer.parseInt(arrPushId[i]));   
        }   
    }

    public boolean unregistNotification(int pushId){
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE only looks the PendingIntent up, so an id never scheduled gives null.
        PendingIntent sender = PendingIntent.getBroadcast(context, pushId, new Intent(context, AlarmReceiver.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if( sender == null )
        {
            return false;
        }
        else
        {
            // 취소한다.
            sender = PendingIntent.getBroadcast(context, pushId, new Intent(context, AlarmReceiver.class),
					_pendingIntentFlags);
            // The plain intent matches the scheduled one because PendingIntent matching ignores
            // extras, so the push id alone selects the alarm.
            am.cancel(sender);

            // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null,
            // so a second unregister of the same id returns false.
            sender.cancel();
            return true;
        }
    }

    /*
     * contentTitle = Notification panel 상에 표시될 메시지 타이틀
     * contentText = status bar 및 Notification panel 상에 표시될 메시지 간략 설명
     * alarmTime = Notification 표시될 시간 (월/일/년 시:분:초)
     * imageURL = 큰 그림으로 표시될 drawable 리소스 이름
     * pushId = 작업 관리용 고유 ID (Notification 특정 시간 메시지 띄우기 / 작업 취소 시 사용)
     * sound = 사운드 사용 여부 (true / false)
     * */
    public boolean registNotification(String strContentTitle, String strContentText, String strAlaramDate,String imageURL, int pushId, boolean isSoundEnable){

        // Same flow as the first overload, but without big text or background, and with parse
        // failures left unlogged. The content text also becomes the ticker text.
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("tickerText", strContentText);
        intent.putExtra("contentTitle", strContentTitle);
        intent.putExtra("contentText", strContentText);
        intent.putExtra("sound",isSoundEnable);

        if (imageURL != null && !imageURL.isEmpty()){
            intent.putExtra("pictureName",imageURL);
        }

        AlarmManager sender = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // updateCurrent 로 해야 여러개의 alram 이 들어가는 경우 맨 마지막 alram 만 갖게 됨.
        PendingIntent pending = PendingIntent.getBroadcast(context, pushId, intent, _pendingIntentFlags);

        SimpleDateFormat transFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date to = null;

        try {
            to = transFormat.parse(strAlaramDate);
        } catch (ParseException ex) {
            return false;
        }

        long start = to.getTime();

        long now = System.currentTimeMillis();

        if(start - now < 0) {
            return false;
        }

        sender.set(AlarmManager.RTC_WAKEUP, to.getTime(), pending);
        return true;

    }
    
    /**
     * Minimal date-based variant: only the texts and the sound flag, with the ticker text reused
     * as the body.
     */
    public boolean registNotification(String strTickerText, String strContentTitle, String strAlaramDate, boolean isSoundEnable, int pushId){
        
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("tickerText", strTickerText);
        intent.putExtra("contentTitle", strContentTitle);
        intent.putExtra("contentText", strTickerText);
        intent.putExtra("sound",isSoundEnable);
        
        AlarmManager sender = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // updateCurrent 로 해야 여러개의 alram 이 들어가는 경우 맨 마지막 alram 만 갖게 됨.
        PendingIntent pending = PendingIntent.getBroadcast(context, pushId, intent, _pendingIntentFlags);
        
        SimpleDateFormat transFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date to = null;
        
        try {
            to = transFormat.parse(strAlaramDate);
        } catch (ParseException ex) {
            return false;
        }
        
        long start = to.getTime();
        
        long now = System.currentTimeMillis();
        
        if(start - now < 0) {
            return false;
        }
        
        sender.set(AlarmManager.RTC_WAKEUP, to.getTime(), pending);
        return true;
        
    }

    /**
     * Fires delay seconds from now under request code 0. Each call therefore replaces the previous
     * delayed alarm, and also any date-based alarm registered with push id 0. There is no past
     * check, so a zero or negative delay makes the alarm due at once.
     */
    public void registNotification(String strTickerText, String strContentTitle, String strContentText, int delay, boolean isSoundEnable) {
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("tickerText", strTickerText);
        intent.putExtra("contentTitle", strContentTitle);
        intent.putExtra("contentText", strContentText);
        intent.putExtra("sound",isSoundEnable);

        AlarmManager sender = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, delay);

        // updateCurrent 로 해야 여러개의 alram 이 들어가는 경우 맨 마지막 alram 만 갖게 됨.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, _pendingIntentFlags);
        sender.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
    }

}
