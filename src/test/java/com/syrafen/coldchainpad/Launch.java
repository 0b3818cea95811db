package com.syrafen.coldchainpad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=Launch -Dparams=FILE -Dseconds=N.
 * Reads the params file into the launch Intent's extras, taps each channel's start, runs the main
 * looper in step with real time for N seconds, then prints each channel and the broadcasts sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        Properties params = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("params")), StandardCharsets.UTF_8)) {
            params.load(in);
        }
        Intent intent = new Intent();
        for (String key : params.stringPropertyNames()) {
            intent.putExtra(key, params.getProperty(key));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        for (View button : activity.buttons) {
            button.performClick();
        }
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 40);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        for (int i = 0; i < activity.lines.length; i++) {
            System.out.println("== channel " + (i + 1) + ": start " + (activity.buttons[i].getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + ", mark " + activity.marks[i].getText());
            System.out.print(activity.lines[i].getText());
        }
        for (Intent broadcast : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        controller.destroy();
    }
}
