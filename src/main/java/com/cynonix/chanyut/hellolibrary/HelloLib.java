/*
 * Android helper reached through a shared instance: once setContext supplies a Context, it shows
 * toasts, logs, and schedules or cancels AlarmManager broadcasts to UnityAlarmReceiver. Each alarm
 * is a PendingIntent whose request code is the alarm id and whose extras carry the audio path, a
 * one-time flag and the id. cancelAlarm and the receiver rebuild a matching PendingIntent from the
 * same id to cancel it. setContext must come before any method that uses mContext.
 */
package com.cynonix.chanyut.hellolibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class HelloLib {
    /**
     * Holds whichever instance was constructed last, since the constructor overwrites it;
     * getInstance creates one only when none exists yet.
     */
    private static HelloLib mInstance;
    private Context mContext;

    private PendingIntent mPendingIntent;
    private Intent mAlarmReceiveIntent;

    public HelloLib() {
        mInstance = this;
    }

    public static HelloLib getInstance() {
        if (mInstance == null) {
            mInstance = new HelloLib();
        }

        return mInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void helloAndroid() {
        Log.i("HelloLib", "Hey, this is Hello from Android plugin");
    }

    public void showMessage(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    public void setAlarmInNextSeconds(int alarmId, int nextSeconds, String audioFileName) {

        mAlarmReceiveIntent = new Intent(mContext, UnityAlarmReceiver.class);

        // Prefixes the bare name, so "ring.mp3" becomes "/sdcard/ring.mp3", the path the receiver
        // hands to MediaPlayer.
        String audioFullPath = "/sdcard/" + audioFileName;
        mAlarmReceiveIntent.putExtra("audioFilePath", audioFullPath);
        mAlarmReceiveIntent.putExtra("isOneTime", true);
        mAlarmReceiveIntent.putExtra("alarmId", alarmId);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code and a
        // matching intent, so a reused id carries the new extras.
        mPendingIntent = PendingIntent.getBroadcast(mContext, alarmId, mAlarmReceiveIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long nowTimestamp = Calendar.getInstance().getTimeInMillis();
        // A one-time alarm: for 90 it is due 90,000 ms from now.
        am.set(AlarmManager.RTC_WAKEUP, nowTimestamp + nextSeconds * 1000L, mPendingIntent);
        Toast.makeText(mContext, "Alarm will set in next " + nextSeconds + " seconds", Toast.LENGTH_SHORT).show();
    }

    public void setAlarmAt(int alarmId, int dayOfWeek, int hour, int minute, int second, int millisecond, boolean isOneTime, String audioFileName) {

        mAlarmReceiveIntent = new Intent(mContext, UnityAlarmReceiver.class);

        String audioFullPath = "/sdcard/" + audioFileName;
        mAlarmReceiveIntent.putExtra("audioFilePath", audioFullPath);
        mAlarmReceiveIntent.putExtra("isOneTime", isOneTime);
        mAlarmReceiveIntent.putExtra("alarmId", alarmId);

        mPendingIntent = PendingIntent.getBroadcast(mContext, alarmId, mAlarmReceiveIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar alarmCal = Calendar.getInstance();
        // dayOfWeek uses Calendar's numbering, 1 = Sunday to 7 = Saturday, as dayOfWeekToString
        // does. The day is set within the current week; a time already past moves to next week.
        alarmCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);

        alarmCal.set(Calendar.HOUR_OF_DAY, hour);
        alarmCal.set(Calendar.MINUTE, minute);
        alarmCal.set(Calendar.SECOND, second);
        alarmCal.set(Calendar.MILLISECOND, millisecond);
        // Example: on a Wednesday at 10:00, dayOfWeek 2 at 08:00 lands on this week's Monday,
        // which is already past, so a week is added and the first alarm is next Monday.
        if (alarmCal.before(Calendar.getInstance())) {
            alarmCal.add(Calendar.WEEK_OF_YEAR, 1);
        }

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Repeats every seven days from the first time, and being inexact, delivery may be shifted
        // by the system. A one-time alarm is still scheduled as repeating here and is stopped by
        // the receiver after its first delivery when its id is positive.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, mPendingIntent);
        Toast.makeText(mContext, "Alarm set on " + dayOfWeekToString(dayOfWeek) + " - " + hour + ":" + minute + ":" + second + ":" + millisecond, Toast.LENGTH_SHORT).show();
    }

    public void cancelAlarm(int alarmId) {
        Intent intent = new Intent(mContext, UnityAlarmReceiver.class);

        // Extras play no part in matching, so this bare intent with the same component and request
        // code matches the one built when the alarm was set; AlarmManager.cancel then removes
        // alarms scheduled with it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Maps Calendar's day constants to lowercase names for the toast only; values outside 1 to 7
     * give "unknown".
     */
    private String dayOfWeekToString(int day) {

        String dayOfWeek = "unknown";
        if (day == Calendar.SUNDAY) {
            dayOfWeek = "sunday";
        } else if (day == Calendar.MONDAY) {
            dayOfWeek = "monday";
        } else if (day == Calendar.TUESDAY) {
            dayOfWeek = "tuesday";
        } else if (day == Calendar.WEDNESDAY) {
            dayOfWeek = "wednesday";
        } else if (day == Calendar.THURSDAY) {
            dayOfWeek = "thursday";
        } else if (day == Calendar.FRIDAY) {
            dayOfWeek = "friday";
        } else if (day == Calendar.SATURDAY) {
            dayOfWeek = "saturday";
        }

        return dayOfWeek;
    }

}
