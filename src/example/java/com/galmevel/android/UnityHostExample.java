/*
 * Drives the plug-in the way the game would, on a Robolectric activity, and prints what each call
 * gives. UnityPlayer.currentActivity must be set first, since the token calls and startBiService
 * take the activity from it. Then it prints the three tokens and starts the BI service with the
 * URL and token from system properties. Robolectric creates the service that was asked for, each
 * line of the logs file is sent, and the activity pauses and resumes.
 */
package com.galmevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tortatix.carlife.ActivityProxy;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the game's part on Robolectric: reads the tokens, starts the BI service and sends each
 * line of a logs file, then pauses and resumes.
 * mvn -B test -Dtest=UnityHostExample -Dbi.url=URL -Dbi.token=TOKEN -Dbi.logs=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() throws Exception {
        // Routes the plug-in's Android log output to standard output, next to the printed results.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        System.out.println("getToken: " + TokenGenerator.getToken(UnityPlayer.currentActivity));
        System.out.println("getToken2: " + TokenGenerator.getToken2(UnityPlayer.currentActivity));
        byte[] payload = TokenGenerator.getTokenPayload(UnityPlayer.currentActivity);
        System.out.println("getTokenPayload: " + (payload == null ? "none" : payload.length + " bytes"));

        SRBiService.startBiService(System.getProperty("bi.url"), System.getProperty("bi.token"));
        // Android's part: create the service that the activity asked to start.
        Robolectric.buildService(SRBiService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);

        for (String log : Files.readAllLines(Paths.get(System.getProperty("bi.logs")))) {
            System.out.println("sendBiLog " + log + ": " + SRBiService.sendBiLog(log));
        }
        ActivityProxy.onPause();
        ActivityProxy.onResume();
        // Gives logs still being sent after the pause and resume time to reach the server before
        // the test returns.
        Thread.sleep(5000);
    }
}
