/*
 * Drives the bridge end to end under Robolectric: each test loads through the bridge, idles the
 * main looper so the ad SDK's posted callbacks run, and reads the JSON events the bridge hands to
 * the callback. The callback only queues raw strings; awaitEvent parses them into events in
 * arrival order, and eventNames filters that list by generation, so order assertions see every
 * event awaited so far. Because the bridge keeps generations and attempts for the whole process,
 * each test draws fresh ids from sNextId, and setUp resets the bridge's lifecycle statics and
 * debug faults before initializing both formats on a new activity.
 */
package com.hw.sdkbundle.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmberFullscreenBridgeTest {

    private static final int INTERSTITIAL = AmberFullscreenBridge.FORMAT_INTERSTITIAL;
    private static final int REWARDED = AmberFullscreenBridge.FORMAT_REWARDED;
    /**
     * Force-abandon window given to every reconcile; tests move the looper clock by this amount,
     * or by halves of it, to cross it.
     */
    private static final long WINDOW = 1000L;

    /**
     * The bridge keeps generations and attempts for the whole process, so each test takes fresh
     * ids.
     */
    private static long sNextId = 1000L;

    /**
     * Filled by the callback and drained only by awaitEvent; the blocking queue lets awaitEvent
     * wait with a timeout.
     */
    private final BlockingQueue<String> incoming = new LinkedBlockingQueue<String>();
    /**
     * Every event parsed so far, across all generations and in arrival order; an event that
     * arrives while another is awaited stays here for later calls.
     */
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final AmberFullscreenBridge.EventCallback callback =
            new AmberFullscreenBridge.EventCallback() {
                public void onEvent(String json) {
                    incoming.add(json);
                }
            };
    /**
     * Stands for the Unity activity whose resumed, focused and foreground state the bridge judges.
     */
    private ActivityController<Activity> unity;

    /**
     * A distinct activity class that a test starts in front of the Unity activity.
     */
    public static class ForeignActivity extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        // The bridge registers its lifecycle callbacks once per process, on the first activity's
        // Application, and Robolectric makes a new Application for every test.
        setBridgeStatic("sIsLifecycleRegistered", false);
        // Reset as well, so a count left from an earlier test's foreign activity does not carry
        // into this one.
        setBridgeStatic("sForeignResumedCount", 0);
        // Clears any dropped forwards, suppressed callbacks or skipped show that an earlier test
        // set.
        AmberFullscreenBridge.setDebugFaults(null, null, false);
        unity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("OK", AmberFullscreenBridge.initialize(unity.get(), INTERSTITIAL, callback));
        assertEquals("OK", AmberFullscreenBridge.initialize(unity.get(), REWARDED, callback));
        shadowOf(Looper.getMainLooper()).idle();
        // Focus is given only after the looper is idle, so the Unity activity starts each test
        // resumed, focused and with nothing in front.
        unity.windowFocusChanged(true);
    }

    @Test
    public void initializeRefusesMissingActivityAndUnknownFormat() {
        // A null activity is refused first; 7 is not a known format, and the error echoes the
        // number back.
        assertEquals("ERROR:missing_activity_or_callback",
                AmberFullscreenBridge.initialize(null, REWARDED, callback));
        assertEquals("ERROR:unknown_format:7",
                AmberFullscreenBridge.initialize(unity.get(), 7, callback));
    }

    @Test
    public void loadForwardsLoadedWithAFreshTokenForEitherFormat() throws Exception {
        JSONObject interstitial = loaded(INTERSTITIAL);
        JSONObject rewarded = loaded(REWARDED);
        long generation = rewarded.getLong("generation");
        // The token has the form g<generation>-a<n>, so generation 1003 gives a token starting
        // g1003-a; the two loads' tokens differ even across formats.
        assertTrue(rewarded.getString("adToken").startsWith("g" + generation + "-a"));
        assertFalse(rewarded.getString("adToken").equals(interstitial.getString("adToken")));
        // The request id and unit id given to load come back unchanged, and loaded() builds both
        // from the generation.
        assertEquals("req-" + generation, rewarded.getString("requestId"));
        assertEquals("unit-" + generation, rewarded.getJSONObject("adInfo").getString("adUnitId"));
        // adFormat carries the ad SDK's format label, so an interstitial reads INTER.
        assertEquals("REWARDED", rewarded.getJSONObject("adInfo").getString("adFormat"));
        assertEquals("INTER", interstitial.getJSONObject("adInfo").getString("adFormat"));
    }

    @Test
    public void loadRefusesEmptyUnitAndTakenGeneration() throws Exception {
        long generation = loaded(INTERSTITIAL).getLong("generation");
        // A unit of only spaces counts as empty; reusing a loaded generation is refused even under
        // the other format.
        assertEquals("ERROR:empty_unit",
                AmberFullscreenBridge.load(INTERSTITIAL, "  ", sNextId++, "req"));
        assertEquals("ERROR:duplicate_generation",
                AmberFullscreenBridge.load(REWARDED, "unit", generation, "req"));
    }

    @Test
    public void isReadyHoldsOnlyForTheLatestTokenUntilShown() throws Exception {
        JSONObject event = loaded(REWARDED);
        long generation = event.getLong("generation");
        String token = event.getString("adToken");
        assertTrue(AmberFullscreenBridge.isReady(generation, token));
        // No test generation is 0, since ids start at 1000, so g0-a0 serves as a wrong token.
        assertFalse(AmberFullscreenBridge.isReady(generation, "g0-a0"));
        assertEquals("DISPATCHED", AmberFullscreenBridge.tryShow(generation, token, sNextId++));
        // Showing uses up the ad, so the same token stops being ready as soon as tryShow returns.
        assertFalse(AmberFullscreenBridge.isReady(generation, token));
    }

    @Test
    public void tryShowDispatchesAndForwardsDisplayedThenHidden() throws Exception {
        JSONObject event = loaded(INTERSTITIAL);
        long generation = event.getLong("generation");
        long attempt = sNextId++;
        assertEquals("DISPATCHED",
                AmberFullscreenBridge.tryShow(generation, event.getString("adToken"), attempt));
        // tryShow returns before any callback; awaitEvent idles the looper, and the Hidden event
        // carries the attempt id given to tryShow.
        assertEquals(attempt, awaitEvent(generation, "Hidden").getLong("attemptId"));
        assertEquals(Arrays.asList("Loaded", "Displayed", "Hidden"), eventNames(generation));
    }

    @Test
    public void tryShowRejectsWrongTokenRepeatedAttemptAndRetiredSlot() throws Exception {
        JSONObject first = loaded(INTERSTITIAL);
        JSONObject second = loaded(INTERSTITIAL);
        long generation = first.getLong("generation");
        long otherGeneration = second.getLong("generation");
        long attempt = sNextId++;
        // A wrong token is refused without using up the attempt id, since the same id is then
        // dispatched.
        assertEquals("REJECTED:token_mismatch",
                AmberFullscreenBridge.tryShow(generation, "g0-a0", attempt));
        assertEquals("DISPATCHED",
                AmberFullscreenBridge.tryShow(generation, first.getString("adToken"), attempt));
        // A loaded ad takes one attempt: a new attempt id on the same token is refused.
        assertEquals("REJECTED:instance_already_attempted",
                AmberFullscreenBridge.tryShow(generation, first.getString("adToken"), sNextId++));
        // Attempt ids are unique across generations, so reusing one on the second ad is refused
        // even with that ad's own token.
        assertEquals("REJECTED:duplicate_attempt",
                AmberFullscreenBridge.tryShow(otherGeneration, second.getString("adToken"), attempt));
        assertEquals("ACK", AmberFullscreenBridge.retire(otherGeneration));
        // After retire the generation has no instance, so even its right token finds nothing.
        assertEquals("REJECTED:no_instance",
                AmberFullscreenBridge.tryShow(otherGeneration, second.getString("adToken"), sNextId++));
    }

    @Test
    public void reconcileReportsHiddenAfterDisplayWithTheReward() throws Exception {
        JSONObject event = loaded(REWARDED);
        long generation = event.getLong("generation");
        long attempt = sNextId++;
        AmberFullscreenBridge.tryShow(generation, event.getString("adToken"), attempt);
        awaitEvent(generation, "Hidden");
        assertEquals(Arrays.asList("Loaded", "Displayed", "Rewarded", "Hidden"),
                eventNames(generation));
        JSONObject result = reconcile(generation, attempt);
        assertEquals("HIDDEN_AFTER_DISPLAY", result.getString("state"));
        // The rewarded ad grants its reward between Displayed and Hidden, and reconcile carries
        // it, amount 1, in its rewarded object.
        assertEquals(1L, result.getJSONObject("rewarded").getLong("rewardAmount"));
    }

    @Test
    public void reconcileCancelsAnUnknownAttemptAndRetiresTheUnshownSlot() throws Exception {
        long generation = loaded(INTERSTITIAL).getLong("generation");
        // An attempt id never given to tryShow is cancelled, and the unshown generation is retired
        // with it, so a later retire finds nothing.
        JSONObject result = reconcile(generation, sNextId++);
        assertEquals("NOT_PRESENTED_CANCELLED", result.getString("state"));
        assertEquals("ACK:not_found", AmberFullscreenBridge.retire(generation));
    }

    @Test
    public void reconcileTurnsALostHiddenIntoHiddenMissingOnceCleanForTheWindow() throws Exception {
        // The second argument keeps the Hidden callback itself from the bridge, so only Displayed
        // is ever recorded.
        AmberFullscreenBridge.setDebugFaults("", "Hidden", false);
        JSONObject event = loaded(INTERSTITIAL);
        long generation = event.getLong("generation");
        long attempt = sNextId++;
        AmberFullscreenBridge.tryShow(generation, event.getString("adToken"), attempt);
        awaitEvent(generation, "Displayed");
        // Right after Displayed the activity has not yet been clean for WINDOW since the display,
        // so the attempt still reads DISPLAYED.
        assertEquals("DISPLAYED", reconcile(generation, attempt).getString("state"));
        idleFor(WINDOW);
        // One window later, now minus the later of the display time and the clean start reaches
        // 1000, so the display counts as gone.
        assertEquals("HIDDEN_MISSING", reconcile(generation, attempt).getString("state"));
    }

    @Test
    public void reconcileKeepsASkippedShowPendingUntilTheActivityIsCleanForTheWindow()
            throws Exception {
        // The third argument has the show skipped, so no callback follows the dispatch and only
        // the clean-period rule can end the attempt.
        AmberFullscreenBridge.setDebugFaults("", "", true);
        JSONObject event = loaded(REWARDED);
        long generation = event.getLong("generation");
        long attempt = sNextId++;
        assertEquals("DISPATCHED",
                AmberFullscreenBridge.tryShow(generation, event.getString("adToken"), attempt));
        ActivityController<ForeignActivity> foreign =
                Robolectric.buildActivity(ForeignActivity.class).setup();
        // With the foreign activity in front the evidence is not clean, so even a full window
        // leaves the attempt DISPATCHED.
        idleFor(WINDOW);
        assertEquals("DISPATCHED", reconcile(generation, attempt).getString("state"));
        foreign.pause();
        unity.pause();
        // Pausing both removes the foreign activity but leaves Unity paused, which is still not
        // clean.
        idleFor(WINDOW);
        assertEquals("DISPATCHED", reconcile(generation, attempt).getString("state"));
        unity.resume();
        unity.windowFocusChanged(false);
        // Resumed but unfocused is still not clean.
        idleFor(WINDOW);
        assertEquals("DISPATCHED", reconcile(generation, attempt).getString("state"));
        unity.windowFocusChanged(true);
        // The clean period starts here, after the dispatch, so the window counts from it: half a
        // window is 500 ms, short of 1000.
        idleFor(WINDOW / 2);
        assertEquals("DISPATCHED", reconcile(generation, attempt).getString("state"));
        idleFor(WINDOW / 2);
        // The second half brings the clean period to 1000 ms, which meets the window.
        JSONObject result = reconcile(generation, attempt);
        assertEquals("ABANDONED_UNCONFIRMED", result.getString("state"));
        // The foreign activity and the focus changes came after the dispatch, so the last
        // disturbance is later than it.
        assertEquals("clean_after_disturbance_since_dispatch", result.getString("reason"));
        // Abandoning the attempt retires its generation too.
        assertEquals("ACK:not_found", AmberFullscreenBridge.retire(generation));
    }

    @Test
    public void reconcileReportsADisplayIntoAFinishingActivityAsNotPresented() throws Exception {
        JSONObject event = loaded(INTERSTITIAL);
        long generation = event.getLong("generation");
        long attempt = sNextId++;
        // Finishing the activity before the show makes the ad SDK's posted show fail instead of
        // display, though tryShow still dispatches.
        unity.get().finish();
        assertEquals("DISPATCHED",
                AmberFullscreenBridge.tryShow(generation, event.getString("adToken"), attempt));
        awaitEvent(generation, "DisplayFailed");
        JSONObject result = reconcile(generation, attempt);
        // The failure arrives as DisplayFailed, and reconcile reports NOT_PRESENTED with the
        // failure attached.
        assertEquals("NOT_PRESENTED", result.getString("state"));
        assertTrue(result.has("failed"));
    }

    @Test
    public void debugFaultsDropForwardsThatReconcileStillReports() throws Exception {
        // The first argument lists forwards to drop, separated by a comma and a space; the bridge
        // still records those callbacks, so reconcile sees them.
        AmberFullscreenBridge.setDebugFaults("Displayed, Hidden", "", false);
        JSONObject event = loaded(INTERSTITIAL);
        long generation = event.getLong("generation");
        long attempt = sNextId++;
        AmberFullscreenBridge.tryShow(generation, event.getString("adToken"), attempt);
        // Only the looper is idled, since awaiting a dropped event would time out.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject result = reconcile(generation, attempt);
        assertEquals("HIDDEN_AFTER_DISPLAY", result.getString("state"));
        assertTrue(result.has("displayed"));
        // Events are forwarded in order, so once a later Loaded arrives a dropped one never will.
        loaded(INTERSTITIAL);
        // Only Loaded was forwarded for this generation; Displayed and Hidden stay absent for
        // good.
        assertEquals(Arrays.asList("Loaded"), eventNames(generation));
    }

    @Test
    public void retireAcksOnceAndDropsTheRetiredSlotsLateCallbacks() throws Exception {
        long generation = sNextId++;
        // load returns before the ad SDK's posted load callback runs, so retire comes first.
        assertEquals("OK", AmberFullscreenBridge.load(REWARDED, "unit", generation, "req"));
        assertEquals("ACK", AmberFullscreenBridge.retire(generation));
        assertEquals("ACK:not_found", AmberFullscreenBridge.retire(generation));
        // Idling here runs the retired slot's pending load; its Loaded is dropped, and the new
        // Loaded arriving proves the old one never will.
        loaded(REWARDED);
        assertTrue(eventNames(generation).isEmpty());
    }

    private static void setBridgeStatic(String name, Object value) throws Exception {
        // The name must match a declared static of the bridge exactly, or getDeclaredField throws.
        Field field = AmberFullscreenBridge.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idleFor(long millis) {
        // Runs tasks that fall due within the span and moves the looper clock forward by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JSONObject reconcile(long generation, long attempt) throws Exception {
        // Always passes WINDOW and parses the bridge's JSON answer.
        return new JSONObject(AmberFullscreenBridge.reconcile(generation, attempt, WINDOW));
    }

    /**
     * Loads an ad under a fresh generation and returns its Loaded event.
     */
    private JSONObject loaded(int format) throws Exception {
        // Unit and request ids embed the generation, so the Loaded event's fields can be checked
        // against it.
        long generation = sNextId++;
        assertEquals("OK", AmberFullscreenBridge.load(format, "unit-" + generation, generation,
                "req-" + generation));
        return awaitEvent(generation, "Loaded");
    }

    /**
     * Runs the main looper, then waits on the forwarder for the event.
     */
    private JSONObject awaitEvent(long generation, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Scans events from the start each time; only on reaching the end does it take one more
        // from incoming, waiting up to 5 seconds, and a timeout fails the test naming the event
        // and generation.
        for (int i = 0; ; i++) {
            if (i == events.size()) {
                String json = incoming.poll(5, TimeUnit.SECONDS);
                assertNotNull("no " + name + " event for generation " + generation, json);
                events.add(new JSONObject(json));
            }
            JSONObject event = events.get(i);
            // Events for other generations or names stay in the list for later calls.
            if (event.getLong("generation") == generation && name.equals(event.getString("event"))) {
                return event;
            }
        }
    }

    /**
     * Counts only events already parsed by awaitEvent; strings still queued in incoming are
     * missed, so call it after awaiting the last expected event.
     */
    private List<String> eventNames(long generation) throws Exception {
        List<String> names = new ArrayList<String>();
        for (JSONObject event : events) {
            if (event.getLong("generation") == generation) {
                names.add(event.getString("event"));
            }
        }
        return names;
    }
}
