/*
 * Drives UnityAlarmReceiver end to end: an alarm is scheduled through HelloLib, fired through the
 * shadow AlarmManager, and its effects read back as toasts, vibration time, MediaPlayer state and
 * what remains scheduled. The tests cover a one-time alarm, a missing audio file and a weekly
 * alarm.
 */
package com.cynonix.chanyut.hellolibrary;

import static com.cynonix.chanyut.hellolibrary.HelloLibTest.lastToast;
import static com.cynonix.chanyut.hellolibrary.HelloLibTest.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class UnityAlarmReceiverTest {
    private HelloLib mHelloLib;
    private ShadowAlarmManager mAlarms;
    private MediaPlayer mPlayer;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mHelloLib = HelloLib.getInstance();
        mHelloLib.setContext(activity);
        mAlarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Keeps the MediaPlayer created most recently, so tests can inspect the one the receiver
        // built.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
    }

    /**
     * Fires the single scheduled alarm and checks the receiver ran exactly once, by its one log
     * line under its tag.
     */
    private void fireOnlyAlarm() {
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        mAlarms.fireAlarm(mAlarms.getScheduledAlarms().get(0));
        // Runs what the fired alarm posted to the main looper, so the receiver's work is done
        // before the checks below.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("UnityAlarmReceiver").size());
    }

    private Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void oneTimeAlarmPlaysVibratesAndCancelsItself() {
        // Registers the path with ShadowMediaPlayer so the receiver can set it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/alarm.mp3"), new MediaInfo());
        mHelloLib.setAlarmInNextSeconds(7, 5, "alarm.mp3");
        fireOnlyAlarm();

        assertTrue(toasts().contains("Time up!... Vibrating, and play audio: /sdcard/alarm.mp3"));
        // 2000 ms is the vibration time the receiver asks for.
        assertEquals(2000, shadowOf(vibrator()).getMilliseconds());
        assertEquals(DataSource.toDataSource("/sdcard/alarm.mp3"), shadowOf(mPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mPlayer).getState());
        // setAlarmInNextSeconds marks the alarm one-time, so after the play toast the receiver
        // cancels it by id and the scheduled list ends empty.
        assertEquals("UnityAlarmReceiver cancel alarmId: 7", lastToast());
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void missingAudioIsToldAndTheDeviceStillVibrates() {
        // Makes setting this path as a data source throw FileNotFoundException, as a missing file
        // would.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp3"),
                new FileNotFoundException("/sdcard/gone.mp3"));
        mHelloLib.setAlarmInNextSeconds(8, 5, "gone.mp3");
        fireOnlyAlarm();

        assertTrue(toasts().contains("Audio file is missing: /sdcard/gone.mp3"));
        // Vibration still lasts 2000 ms when the audio fails.
        assertEquals(2000, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void repeatingAlarmStaysScheduled() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/alarm.mp3"), new MediaInfo());
        // setAlarmAt schedules a weekly repeating alarm, which the receiver leaves in place after
        // firing.
        mHelloLib.setAlarmAt(9, 2, 7, 30, 0, 0, false, "alarm.mp3");
        fireOnlyAlarm();

        assertEquals(1, mAlarms.getScheduledAlarms().size());
        assertFalse(toasts().contains("UnityAlarmReceiver cancel alarmId: 9"));
    }
}
