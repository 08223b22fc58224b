/*
 * Makes the calls a Unity script makes, in order: initialize, load, wait for Loaded, isReady,
 * tryShow, wait for Hidden, reconcile and retire, printing each answer and stopping at the first
 * that is not OK or DISPATCHED where one is expected. The callback prints every forwarded event
 * and queues it parsed, and await idles the main looper so the ad SDK's posted callbacks run
 * before it waits on that queue. Generation and attempt are fixed at 1, since a run does one load
 * and one show.
 */
package com.hw.sdkbundle.amber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the Unity scripts' part: one ad loaded, shown, reconciled and retired through the bridge,
 * on an activity that stands for the Unity activity. Run it as the README says:
 * mvn -q test -Dtest=UnityScriptExample -Damber.format=rewarded -Damber.unit=YOUR_UNIT_ID
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {

    private static final long GENERATION = 1L;
    private static final long ATTEMPT = 1L;
    /**
     * Given to reconcile after Hidden has already arrived.
     */
    private static final long FORCE_ABANDON_AFTER_MILLIS = 1000L;

    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<JSONObject>();

    @Test
    public void run() throws Exception {
        String formatName = System.getProperty("amber.format", "rewarded");
        // Any other name gives -1, which initialize refuses as an unknown format, ending the run.
        int format = "rewarded".equals(formatName) ? AmberFullscreenBridge.FORMAT_REWARDED
                : "interstitial".equals(formatName) ? AmberFullscreenBridge.FORMAT_INTERSTITIAL : -1;
        // With no unit given, load answers ERROR:empty_unit and the run stops.
        String unitId = System.getProperty("amber.unit", "");

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // Points UnityPlayer at this activity, as it would point at the Unity activity.
        UnityPlayer.currentActivity = activity;
        String result = AmberFullscreenBridge.initialize(activity, format,
                new AmberFullscreenBridge.EventCallback() {
                    public void onEvent(String json) {
                        System.out.println("event " + json);
                        try {
                            // A string that is not JSON is printed and skipped, so a wait for it
                            // would time out.
                            events.add(new JSONObject(json));
                        } catch (Exception e) {
                            System.out.println("bad event json: " + e);
                        }
                    }
                });
        if (!print("initialize", result).equals("OK")) {
            return;
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Focus is given after idling, so the activity is resumed and focused before the show.
        controller.windowFocusChanged(true);

        if (!print("load", AmberFullscreenBridge.load(format, unitId, GENERATION, "example"))
                .equals("OK")) {
            return;
        }
        String adToken = await("Loaded").getString("adToken");
        // Printed only; the run goes on to tryShow whatever the answer.
        print("isReady", String.valueOf(AmberFullscreenBridge.isReady(GENERATION, adToken)));
        if (!print("tryShow", AmberFullscreenBridge.tryShow(GENERATION, adToken, ATTEMPT))
                .equals("DISPATCHED")) {
            return;
        }
        // For a rewarded ad, Rewarded arrives first and await discards it on the way to Hidden.
        await("Hidden");
        print("reconcile",
                AmberFullscreenBridge.reconcile(GENERATION, ATTEMPT, FORCE_ABANDON_AFTER_MILLIS));
        print("retire", AmberFullscreenBridge.retire(GENERATION));
    }

    private static String print(String call, String result) {
        System.out.println(call + " -> " + result);
        return result;
    }

    /**
     * Lets the main looper run the ad SDK's callbacks, then waits for the bridge to forward the
     * event.
     */
    private JSONObject await(String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Events with other names are taken off the queue and discarded, and 5 seconds with no
        // event ends the run with an exception.
        while (true) {
            JSONObject event = events.poll(5, TimeUnit.SECONDS);
            if (event == null) {
                throw new IllegalStateException("no " + name + " event");
            }
            if (name.equals(event.getString("event"))) {
                return event;
            }
        }
    }
}
