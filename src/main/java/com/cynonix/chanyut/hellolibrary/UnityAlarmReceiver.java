/*
 * Handles the alarm broadcasts scheduled by HelloLib: it reads the audio path, one-time flag and
 * id from the extras, shows a toast, plays the file and vibrates for two seconds. For a one-time
 * alarm with a positive id it then cancels the matching PendingIntent so that a weekly repeat does
 * not fire again.
 */
package com.cynonix.chanyut.hellolibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public class UnityAlarmReceiver extends BroadcastReceiver {

    public UnityAlarmReceiver(){}

    @Override
    public void onReceive(Context context, Intent intent){
        Log.i("UnityAlarmReceiver", "receive alarm");

        String audioFilePath = intent.getStringExtra("audioFilePath");
        // Missing extras default to not one-time and id -1, which never passes the cancel check
        // below.
        boolean isOneTime = intent.getBooleanExtra("isOneTime", false);

        int alarmId = intent.getIntExtra("alarmId", -1);

        Toast.makeText(context, "Time up!... Vibrating, and play audio: " + audioFilePath, Toast.LENGTH_SHORT).show();

        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepare();
            // The player releases itself when playback ends; prepare is synchronous, so start can
            // follow directly.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        } catch (IOException e) {
            // On a missing or unreadable file the player is released at once, and the alarm still
            // vibrates below.
            mediaPlayer.release();
            Toast.makeText(context, "Audio file is missing: " + audioFilePath, Toast.LENGTH_LONG).show();
        }

        vibrator.vibrate(2000);

        if (isOneTime && alarmId > 0) {
            Intent alarmIntent = new Intent(context, UnityAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                Toast.makeText(context, "UnityAlarmReceiver cancel alarmId: " + alarmId, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
