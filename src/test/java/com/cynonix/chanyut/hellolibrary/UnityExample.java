/*
 * Replays a text file of calls against HelloLib and Zipper on Robolectric, printing each line and
 * what followed from it. Each line is either a call, resolved by name through reflection with its
 * words converted to the method's parameter types, or "wait N", which fires each alarm due within
 * the total seconds waited so far. Toasts, logs, vibration and audio state are printed as they
 * occur, with mToastsShown counting how many toasts were already printed.
 */
package com.cynonix.chanyut.hellolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Unity game that loads this plug-in (Unity itself is not rebuilt), run on Robolectric,
 * which stands in for the Android device. It does Unity's part and no more: it creates the player's
 * activity, hands it to HelloLib, and makes the C# calls by name, one line of the -Dcalls file each.
 * "wait N" lets N seconds pass on the device; the folder of -Dsdcard (default: the calls file's) is /sdcard.
 * Run it with: mvn -q test -Dtest=UnityExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private Activity mActivity;
    private File mSdcard;
    /**
     * Total simulated wait in ms, added to the real clock when deciding which alarms are due;
     * nothing here moves the clock itself.
     */
    private long mWaitedMs;
    private int mToastsShown;
    /**
     * Set by the MediaPlayer create listener, so it holds the player made while the last alarm was
     * handled.
     */
    private MediaPlayer mPlayer;

    @Test
    public void run() throws Exception {
        File calls = new File(System.getProperty("calls", "example/calls.txt"));
        // The calls file's folder acts as /sdcard unless -Dsdcard names another.
        mSdcard = new File(System.getProperty("sdcard", calls.getAbsoluteFile().getParent()));
        // Sends Log output to standard out, so library and receiver log lines appear between the
        // printed calls.
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);

        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        HelloLib helloLib = HelloLib.getInstance();
        helloLib.setContext(mActivity);

        for (String line : Files.readAllLines(calls.toPath())) {
            String[] words = line.trim().split("\\s+");
            // A blank or all-space line trims to "" and splits to one empty word, so it is
            // skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("wait")) {
                waitSeconds(Integer.parseInt(words[1]));
            } else if (words[0].startsWith("Zipper.")) {
                // Zipper's methods are invoked with a null target, as static methods.
                call(Zipper.class, null, words[0].substring("Zipper.".length()), words);
            } else {
                call(HelloLib.class, helloLib, words[0], words);
            }
            printToasts();
        }
    }

    /** Calls the method of that name as AndroidJavaObject.Call does, converting the words that follow. */
    private void call(Class<?> type, Object target, String name, String[] words) {
        // When several public methods share the name, the last one in getMethods order wins; the
        // number of words is not checked against it.
        Method method = null;
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(name)) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println("no method " + name + " in " + type.getSimpleName());
            return;
        }
        Class<?>[] parameters = method.getParameterTypes();
        Object[] args = new Object[parameters.length];
        try {
            for (int i = 0; i < parameters.length; i++) {
                // A line with fewer words than parameters throws here, and the general catch below
                // prints it.
                String word = words[i + 1];
                if (parameters[i] == int.class) {
                    args[i] = Integer.parseInt(word);
                } else if (parameters[i] == boolean.class) {
                    // Any word other than true, in any letter case, gives false.
                    args[i] = Boolean.parseBoolean(word);
                } else if (parameters[i] == String[].class) {
                    // A String[] parameter takes every remaining word, e.g. "Zipper.zip out.zip
                    // a.txt b.txt" passes "out.zip" and {"a.txt", "b.txt"}.
                    args[i] = Arrays.copyOfRange(words, i + 1, words.length);
                } else {
                    args[i] = word;
                }
            }
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Prints the exception the called method itself threw, not the reflection wrapper.
            System.out.println("exception: " + e.getCause());
        } catch (Exception e) {
            System.out.println("exception: " + e);
        }
    }

    /** Delivers each alarm that is due within the next seconds, as the device's AlarmManager does. */
    private void waitSeconds(int seconds) {
        mWaitedMs += seconds * 1000L;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        ShadowVibrator vibrator = shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE));
        List<ScheduledAlarm> due = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Overdue alarms count as due too, since their trigger is at or before now plus the
            // total wait.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + mWaitedMs) {
                due.add(alarm);
            }
        }
        // Due alarms are gathered first and fired after, since firing can cancel alarms and change
        // the scheduled list.
        for (ScheduledAlarm alarm : due) {
            String path = shadowOf(alarm.operation).getSavedIntent().getStringExtra("audioFilePath");
            DataSource source = DataSource.toDataSource(path);
            // Maps the /sdcard path onto the chosen folder, e.g. /sdcard/alarm.mp3 is looked up as
            // alarm.mp3 in it; a present file is registered as playable and anything else fails as
            // missing.
            if (path != null && new File(mSdcard, path.replaceFirst("^/sdcard/", "")).isFile()) {
                ShadowMediaPlayer.addMediaInfo(source, new MediaInfo());
            } else {
                ShadowMediaPlayer.addException(source, new FileNotFoundException(path));
            }
            // Clears recorded vibration and the captured player, so the output below describes
            // this alarm alone.
            ShadowVibrator.reset();
            mPlayer = null;
            alarms.fireAlarm(alarm);
            ShadowLooper.idleMainLooper();
            printToasts();
            System.out.println("vibrated: " + (vibrator.getMilliseconds() > 0 ? vibrator.getMilliseconds() + " ms" : "no"));
            boolean playing = mPlayer != null && mPlayer.isPlaying();
            System.out.println("audio playing: " + (playing ? path : "none"));
        }
    }

    /**
     * Prints only toasts shown since the last call, advancing mToastsShown past them.
     */
    private void printToasts() {
        List<String> toasts = HelloLibTest.toasts();
        for (; mToastsShown < toasts.size(); mToastsShown++) {
            System.out.println("toast: " + toasts.get(mToastsShown));
        }
    }
}
