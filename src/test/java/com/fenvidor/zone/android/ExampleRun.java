package com.fenvidor.zone.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric as Android would: the Application is created and its
 * onCreate called before run() starts. Start it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @Test
    public void run() {
        // Runs what onCreate posted to the main looper. Robolectric has already created the
        // Application and called onCreate.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
