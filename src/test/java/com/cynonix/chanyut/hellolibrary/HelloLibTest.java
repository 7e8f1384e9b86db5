/*
 * Checks the HelloLib calls a host app makes: the logged greeting, toasts, and the alarms it hands
 * to AlarmManager, all read back through Robolectric shadows. Each test gets a fresh activity set
 * as HelloLib's context, then inspects the shown toasts and the shadow AlarmManager's scheduled
 * list, turning each alarm's PendingIntent back into the Intent that targets UnityAlarmReceiver.
 * The toast helpers are static and package-visible so other test classes reuse them.
 */
package com.cynonix.chanyut.hellolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelloLibTest {
    private HelloLib mHelloLib;
    private AlarmManager mAlarmManager;

    @Before
    public void setUp() {
        // setup() drives the activity through its lifecycle to resumed, and setContext runs before
        // any test call so HelloLib works against this test's activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mHelloLib = HelloLib.getInstance();
        mHelloLib.setContext(activity);
        mAlarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Reads each shown toast's text field from its shadow by reflection, in the order the toasts
     * were shown.
     */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add((String) ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }

    static String lastToast() {
        List<String> texts = toasts();
        // With no toast shown the index is -1 and get throws, so callers must expect at least one
        // toast.
        return texts.get(texts.size() - 1);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(mAlarmManager).getScheduledAlarms();
    }

    @Test
    public void helloAndroidLogsItsGreeting() {
        mHelloLib.helloAndroid();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HelloLib");
        assertEquals(1, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("Hey, this is Hello from Android plugin", logs.get(0).msg);
    }

    @Test
    public void showMessageShowsAToast() {
        mHelloLib.showMessage("hi there");
        assertEquals("hi there", lastToast());
    }

    @Test
    public void setAlarmInNextSecondsSchedulesOneAlarmThatFar() {
        // before and after bracket both calls, so the trigger time is checked against a window
        // instead of an exact clock value.
        long before = System.currentTimeMillis();
        mHelloLib.setAlarmInNextSeconds(3, 90, "old.mp3");
        // Reuses id 3, and the single alarm left shows the earlier 90-second alarm was replaced,
        // not added.
        mHelloLib.setAlarmInNextSeconds(3, 2592000, "alarm.mp3");
        long after = System.currentTimeMillis();

        assertEquals("Alarm will set in next 2592000 seconds", lastToast());
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 2592000 seconds is 30 days; times 1000 gives 2592000000 ms, above the int maximum of
        // 2147483647, so this also checks the delay is not computed in int arithmetic.
        assertTrue(alarm.getTriggerAtMs() >= before + 2592000000L && alarm.getTriggerAtMs() <= after + 2592000000L);
        // Not repeating: a day-long interval would let the device put the alarm off by hours.
        assertEquals(0, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UnityAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        // The bare file name passed in comes back prefixed with /sdcard/.
        assertEquals("/sdcard/alarm.mp3", intent.getStringExtra("audioFilePath"));
        assertTrue(intent.getBooleanExtra("isOneTime", false));
        assertEquals(3, intent.getIntExtra("alarmId", -1));
    }

    @Test
    public void setAlarmAtSchedulesAWeeklyAlarmOnTheNextSuchDay() {
        // Day 2 is Calendar.MONDAY, and the toast spells the time as 7:30:0:0 from the four
        // numbers passed.
        mHelloLib.setAlarmAt(4, 2, 7, 30, 0, 0, false, "alarm.mp3");
        assertEquals("Alarm set on monday - 7:30:0:0", lastToast());

        ScheduledAlarm alarm = alarms().get(0);
        // INTERVAL_DAY * 7 is 604800000 ms, one week.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, due.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
        assertEquals(0, due.get(Calendar.SECOND));

        // Midnight today is past, so the alarm is due on this day next week.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Reuses id 4 with today's weekday and midnight, so the earlier alarm is replaced and
        // get(0) is the new one.
        mHelloLib.setAlarmAt(4, midnight.get(Calendar.DAY_OF_WEEK), 0, 0, 0, 0, false, "alarm.mp3");
        // Adding to DAY_OF_MONTH rolls over month ends, e.g. the 28th of a 30-day month becomes
        // the 5th of the next.
        midnight.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(midnight.getTimeInMillis(), alarms().get(0).getTriggerAtMs());

        // Calendar numbers weekdays 1 to 7, so day 9 has no name and the toast says unknown.
        mHelloLib.setAlarmAt(5, 9, 8, 0, 0, 0, false, "alarm.mp3");
        assertEquals("Alarm set on unknown - 8:0:0:0", lastToast());
    }

    @Test
    public void cancelAlarmRemovesOnlyThatId() {
        mHelloLib.setAlarmInNextSeconds(1, 60, "a.mp3");
        mHelloLib.setAlarmInNextSeconds(2, 60, "b.mp3");
        // Both alarms share a delay and differ only by id, so the survivor's alarmId extra shows
        // which one cancelAlarm removed.
        mHelloLib.cancelAlarm(1);

        assertEquals(1, alarms().size());
        Intent left = shadowOf(alarms().get(0).operation).getSavedIntent();
        assertEquals(2, left.getIntExtra("alarmId", -1));
    }
}
