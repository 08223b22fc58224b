/*
 * Connects AppLovin MAX interstitial and rewarded ads to a Unity caller, keeping one ad instance
 * per caller-chosen generation number. initialize must run first for each format: it caches the
 * plugin's getAdManager method, the rewarded constructor and that format's callback, and load
 * fails while the method is not cached. load builds a Slot that listens to its ad and stores it in
 * SLOTS. The SDK callbacks become JSON events that one daemon thread delivers to the callback.
 * tryShow binds a caller attempt id and an AttemptRecord to a slot, and reconcile later classifies
 * that attempt from the record and from foreground evidence gathered through activity lifecycle
 * and window focus callbacks. All shared maps and activity state are read and written under LOCK.
 */
package com.hw.sdkbundle.amber;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so every caller in the process shares one slot registry, one attempt
 * log and one evidence tracker.
 */
public final class AmberFullscreenBridge {

    /**
     * Format codes from the caller; isKnownFormat rejects any other value, while formatName labels
     * every non-rewarded code as interstitial.
     */
    public static final int FORMAT_INTERSTITIAL = 0;
    public static final int FORMAT_REWARDED = 1;

    private static final String TAG = "HWAmberAds";
    private static final int VERSION = 2;

    /**
     * AttemptRecord states. DISPATCHED is the initial state. onAdDisplayed sets DISPLAYED unless
     * the record is already HIDDEN. onAdHidden sets HIDDEN from any state. DISPLAY_FAILED is
     * reached only from DISPATCHED. reconcile sets CLOSED_NO_HIDDEN and ABANDONED.
     */
    private static final String STATE_DISPATCHED = "DISPATCHED";
    private static final String STATE_DISPLAYED = "DISPLAYED";

    private static final String STATE_HIDDEN = "HIDDEN";
    private static final String STATE_CLOSED_NO_HIDDEN = "CLOSED_NO_HIDDEN";

    private static final String STATE_DISPLAY_FAILED = "DISPLAY_FAILED";

    private static final String STATE_ABANDONED = "ABANDONED";

    /**
     * describeEvidenceLocked treats a clean-since time equal to this value as "no clean period"
     * and reports -1 for it.
     */
    private static final long INVALID_SINCE = Long.MAX_VALUE;

    /**
     * Once ATTEMPTS holds more than this many records, putAttemptLocked drops the oldest one, so
     * reconcile for an old attempt can find no record.
     */
    private static final int MAX_ATTEMPT_RECORDS = 64;

    /**
     * Guards SLOTS, ATTEMPTS, the mutable Slot and AttemptRecord fields, and the activity, focus
     * and evidence fields below.
     */
    private static final Object LOCK = new Object();

    /**
     * Keyed by generation, so a generation has at most one live slot; retireLocked removes the
     * entry.
     */
    private static final Map<Long, Slot> SLOTS = new HashMap<Long, Slot>();

    /**
     * Insertion order lets putAttemptLocked evict the oldest attempt by taking the first key.
     */
    private static final LinkedHashMap<Long, AttemptRecord> ATTEMPTS =
            new LinkedHashMap<Long, AttemptRecord>();
    /**
     * Process-wide counter behind the "seq" field of every event from both formats, giving the
     * receiver a total order.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * Counter behind ad tokens of the form "g<generation>-a<n>"; it is shared across slots, so no
     * two tokens repeat while the process lives.
     */
    private static final AtomicLong TOKENS = new AtomicLong();

    /**
     * Ad destruction and focus-observer setup are posted here, which runs them on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs one task at a time, so callbacks receive events in the order forward queued them and
     * off the SDK's calling thread. Daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService FORWARDER = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "HWAmberForwarder");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * Written by initialize and read by load and createRewarded without LOCK; volatile makes the
     * writes visible across threads.
     */
    private static volatile Method sGetAdManager;
    private static volatile Constructor<MaxRewardedAd> sRewardedConstructor;
    /**
     * One callback per format; a later initialize for the same format replaces it, and forward
     * reads it only when its task runs.
     */
    private static volatile EventCallback sInterstitialCallback;
    private static volatile EventCallback sRewardedCallback;

    /**
     * Weak, so a destroyed activity can be collected; the class name below lets
     * isUnityActivityLocked adopt a recreated instance of the same class.
     */
    private static WeakReference<Activity> sUnityActivity = new WeakReference<Activity>(null);
    private static String sUnityActivityClass;
    /**
     * Ensures at most one EvidenceLifecycle is registered, however many times initialize runs.
     */
    private static boolean sIsLifecycleRegistered;

    private static final AmberEvidencePolicy.Tracker EVIDENCE =
            new AmberEvidencePolicy.Tracker();
    /**
     * Evidence inputs: the foreground counts as clean only while the Unity activity is resumed and
     * focused and no other activity is resumed. The flags start true, and initialize assumes its
     * activity is resumed.
     */
    private static boolean sIsUnityResumed = true;
    private static boolean sIsUnityFocused = true;
    private static int sForeignResumedCount;

    /**
     * Only the focus listener bound to this activity updates sIsUnityFocused; listeners left on
     * older activities return early.
     */
    private static WeakReference<Activity> sFocusObservedActivity = new WeakReference<Activity>(null);

    /**
     * Fault switches set by setDebugFaults. The strings are comma-separated event names, matched
     * exactly by containsToken.
     */
    private static volatile boolean sIsVerbose;
    private static volatile String sDebugDropForward = "";
    private static volatile String sDebugLose = "";
    private static volatile boolean sIsDebugSkipShow;

    private AmberFullscreenBridge() {
    }

    /**
     * Receives one serialized event object per call on the forwarder thread.
     */
    public interface EventCallback {
        void onEvent(String json);
    }

    /**
     * Gives Slot, load, tryShow and retire one interface over the two MAX ad classes, which share
     * no common type for these calls.
     */
    private interface AdHandle {
        void attach(Slot slot, MaxAdRevenueListener revenueListener);

        boolean isReady();

        void load();

        void show(Activity activity);

        void release();
    }

    /**
     * One ad instance per generation, acting as its listener and expiration listener. Every
     * callback takes LOCK, drops the event when the slot is retired or the debug lose list names
     * it, updates the bound AttemptRecord where relevant, and forwards a JSON event.
     */
    private static final class Slot implements MaxRewardedAdListener, MaxAdExpirationListener {
        final int format;
        final long generation;
        final String requestId;
        final String unitId;
        final AdHandle handle;

        /**
         * Null until the first Loaded; callers must present the current value to isReady and
         * tryShow.
         */
        String adToken;
        /**
         * 0 means no attempt is bound. tryShow sets it once, after which the slot can no longer be
         * shown.
         */
        long attemptId;
        /**
         * Set under LOCK when the slot leaves SLOTS; callbacks that arrive later are then ignored.
         */
        boolean isRetired;

        Slot(int format, long generation, String requestId, String unitId, AdHandle handle) {
            this.format = format;
            this.generation = generation;
            this.requestId = requestId;
            this.unitId = unitId;
            this.handle = handle;
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost("Loaded")) {
                    return;
                }
                // A fresh token on each load, so a token from an earlier load no longer matches.
                // Example: generation 7 and counter value 12 give "g7-a12".
                adToken = "g" + generation + "-a" + TOKENS.incrementAndGet();
                JSONObject event = buildEventLocked("Loaded", this, ad);
                forward(format, event);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost("LoadFailed")) {
                    return;
                }
                JSONObject event = buildEventLocked("LoadFailed", this, null);
                putError(event, error);
                forward(format, event);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost("Displayed")) {
                    return;
                }
                JSONObject event = buildEventLocked("Displayed", this, ad);
                // Only the first Displayed is stored. A Hidden that arrived first keeps the state
                // HIDDEN, so the late Displayed does not move it back.
                AttemptRecord record = ATTEMPTS.get(attemptId);
                if (record != null && record.displayed == null) {
                    record.displayed = event;
                    record.displayedAt = SystemClock.elapsedRealtime();
                    if (!STATE_HIDDEN.equals(record.state)) {
                        record.state = STATE_DISPLAYED;
                    }
                }
                forward(format, event);
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost("DisplayFailed")) {
                    return;
                }
                JSONObject event = buildEventLocked("DisplayFailed", this, ad);
                putError(event, error);
                AttemptRecord record = ATTEMPTS.get(attemptId);
                // The failure event is stored once, but the state changes only from DISPATCHED; an
                // attempt already displayed or hidden keeps that state.
                if (record != null && record.failed == null) {
                    record.failed = event;
                    if (STATE_DISPATCHED.equals(record.state)) {
                        record.state = STATE_DISPLAY_FAILED;
                    }
                }
                forward(format, event);
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost("Clicked")) {
                    return;
                }
                JSONObject event = buildEventLocked("Clicked", this, ad);
                forward(format, event);
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost("Hidden")) {
                    return;
                }
                JSONObject event = buildEventLocked("Hidden", this, ad);
                AttemptRecord record = ATTEMPTS.get(attemptId);
                // Hidden overwrites any state, including DISPLAY_FAILED or ABANDONED, but only on
                // its first arrival for the attempt.
                if (record != null && record.hidden == null) {
                    record.hidden = event;
                    record.state = STATE_HIDDEN;
                }
                forward(format, event);
            }
        }

        @Override
        public void onExpiredAdReloaded(MaxAd oldAd, MaxAd newAd) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost("ExpiredReloaded")) {
                    return;
                }
                // The SDK swapped in a new ad, so a new token is issued and the old one is sent as
                // oldAdToken ("" if none) for the receiver to map. The old token stops matching in
                // isReady and tryShow.
                String oldToken = adToken;
                adToken = "g" + generation + "-a" + TOKENS.incrementAndGet();
                JSONObject event = buildEventLocked("ExpiredReloaded", this, newAd);
                put(event, "oldAdToken", oldToken == null ? "" : oldToken);
                forward(format, event);
            }
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            synchronized (LOCK) {
                if (isRetired || isDebugLost("Rewarded")) {
                    return;
                }
                JSONObject event = buildEventLocked("Rewarded", this, ad);
                // A null reward is reported as label "" and amount 0.
                put(event, "rewardLabel", reward == null ? "" : emptyIfNull(reward.getLabel()));
                put(event, "rewardAmount", reward == null ? 0L : reward.getAmount());
                AttemptRecord record = ATTEMPTS.get(attemptId);
                // Only the first reward per attempt is kept; reconcile returns it under
                // "rewarded".
                if (record != null && record.rewarded == null) {
                    record.rewarded = event;
                }
                forward(format, event);
            }
        }
    }

    /**
     * Wraps a MaxInterstitialAd built with its public constructor in loadInternal.
     */
    private static final class InterstitialHandle implements AdHandle {
        final MaxInterstitialAd ad;

        InterstitialHandle(MaxInterstitialAd ad) {
            this.ad = ad;
        }

        /**
         * The revenue listener is the Unity plugin's ad manager, so revenue callbacks for this ad
         * reach the plugin. The plugin's ad-review callbacks are also wired when the manager
         * implements that interface.
         */
        public void attach(Slot slot, MaxAdRevenueListener revenueListener) {
            ad.setListener(slot);
            ad.setExpirationListener(slot);
            ad.setRevenueListener(revenueListener);
            if (revenueListener instanceof MaxAdReviewListener) {
                ad.setAdReviewListener((MaxAdReviewListener) revenueListener);
            }
        }

        public boolean isReady() {
            return ad.isReady();
        }

        public void load() {
            ad.loadAd();
        }

        public void show(Activity activity) {
            // Null placement and custom data; the ad is shown over the given activity.
            ad.showAd((String) null, (String) null, activity);
        }

        /**
         * Can be called from any thread because destroy is posted to the main looper and runs
         * after release returns. A destroy failure is only logged.
         */
        public void release() {
            MAIN.post(new Runnable() {
                public void run() {
                    try {
                        ad.destroy();
                    } catch (Throwable t) {
                        Log.w(TAG, "destroy failed: " + t);
                    }
                }
            });
        }
    }

    /**
     * Same as InterstitialHandle, except the MaxRewardedAd comes from the reflective constructor
     * in createRewarded.
     */
    private static final class RewardedHandle implements AdHandle {
        final MaxRewardedAd ad;

        RewardedHandle(MaxRewardedAd ad) {
            this.ad = ad;
        }

        public void attach(Slot slot, MaxAdRevenueListener revenueListener) {
            ad.setListener(slot);
            ad.setExpirationListener(slot);
            ad.setRevenueListener(revenueListener);
            if (revenueListener instanceof MaxAdReviewListener) {
                ad.setAdReviewListener((MaxAdReviewListener) revenueListener);
            }
        }

        public boolean isReady() {
            return ad.isReady();
        }

        public void load() {
            ad.loadAd();
        }

        public void show(Activity activity) {
            // Null placement and custom data, as for interstitials.
            ad.showAd((String) null, (String) null, activity);
        }

        public void release() {
            MAIN.post(new Runnable() {
                public void run() {
                    try {
                        ad.destroy();
                    } catch (Throwable t) {
                        Log.w(TAG, "destroy failed: " + t);
                    }
                }
            });
        }
    }

    /**
     * The outcome log for one tryShow. It keeps the first event of each kind and the times on the
     * elapsedRealtime clock, and reconcile reads it even after the slot is retired.
     */
    private static final class AttemptRecord {
        final long attemptId;
        final long generation;
        /**
         * Taken just before showAd is called; reconcile passes it to the policy as the start of
         * the wait for a display.
         */
        final long dispatchedAt;

        String state = STATE_DISPATCHED;

        JSONObject displayed;
        JSONObject failed;
        JSONObject hidden;
        JSONObject rewarded;
        /**
         * Time of the first Displayed; reconcile measures from it when deciding whether a shown ad
         * is gone.
         */
        long displayedAt;
        /**
         * Set on a show exception or on abandonment; buildResult reports it when reconcile
         * supplies no reason of its own.
         */
        String reason;

        AttemptRecord(long attemptId, long generation, long dispatchedAt) {
            this.attemptId = attemptId;
            this.generation = generation;
            this.dispatchedAt = dispatchedAt;
        }
    }

    public static int getVersion() {
        return VERSION;
    }

    /**
     * Returns "OK" or an "ERROR:..." code. Checks run in an order that leaves the cached method
     * and the callbacks unchanged if any step fails. A repeat call resets the stored activity and
     * the resumed flag, and replaces that format's callback.
     */
    public static String initialize(final Activity activity, int format, EventCallback callback) {
        if (activity == null || callback == null) {
            return "ERROR:missing_activity_or_callback";
        }
        if (!isKnownFormat(format)) {
            return "ERROR:unknown_format:" + format;
        }
        final Method getAdManager;
        try {
            // Looked up by name, so any failure, such as a missing class, becomes
            // "ERROR:plugin_manager_unavailable:" plus the exception's simple name.
            Class<?> pluginClass = Class.forName("com.applovin.mediation.unity.MaxUnityPlugin");
            getAdManager = pluginClass.getMethod("getAdManager");
            Class<?> managerType = getAdManager.getReturnType();
            // Checking the declared return type here lets loadInternal cast the manager instance
            // to MaxAdRevenueListener.
            if (!MaxAdRevenueListener.class.isAssignableFrom(managerType)) {
                return "ERROR:plugin_manager_not_revenue_listener";
            }
        } catch (Throwable t) {
            return "ERROR:plugin_manager_unavailable:" + t.getClass().getSimpleName();
        }
        if (format == FORMAT_REWARDED) {
            String constructorError = prepareRewardedConstructor();
            if (constructorError != null) {
                return constructorError;
            }
        }
        // Done before any cached value is stored; on failure the flag is reset, so a later
        // initialize tries to register again.
        String registerError = registerLifecycleOnce(activity);
        if (registerError != null) {
            return registerError;
        }
        sGetAdManager = getAdManager;
        if (format == FORMAT_REWARDED) {
            sRewardedCallback = callback;
        } else {
            sInterstitialCallback = callback;
        }

        // The passed activity is taken as the Unity activity and as resumed.
        // updateEvidenceLocked(false) recomputes cleanliness without recording a disturbance.
        synchronized (LOCK) {
            sUnityActivity = new WeakReference<Activity>(activity);
            sUnityActivityClass = activity.getClass().getName();
            sIsUnityResumed = true;
            updateEvidenceLocked(false);
        }
        // Posted to the main thread because it reads window focus and adds a listener to the decor
        // view's tree.
        MAIN.post(new Runnable() {
            public void run() {
                attachFocusObserver(activity);
            }
        });
        return "OK";
    }

    /**
     * Returns "OK" or an "ERROR:..." code from loadInternal, and logs the outcome with the way the
     * ad was instantiated.
     */
    public static String load(int format, String unitId, long generation, String requestId) {
        String result = loadInternal(format, unitId, generation, requestId);
        verbose("load " + formatName(format) + " unit=" + unitId + " gen=" + generation
                + " req=" + requestId
                + " instance=" + (format == FORMAT_REWARDED ? "private_constructor" : "new")
                + " result=" + result);
        return result;
    }

    /**
     * Order matters. The generation is checked once before the SDK object is built, and again
     * under LOCK just before insertion, because another thread may have claimed it meanwhile; the
     * losing handle is released. A null or all-whitespace unit id gives "ERROR:empty_unit".
     */
    private static String loadInternal(int format, String unitId, long generation, String requestId) {
        String trimmedUnit = unitId == null ? "" : unitId.trim();
        if (trimmedUnit.isEmpty()) {
            return "ERROR:empty_unit";
        }
        if (!isKnownFormat(format)) {
            return "ERROR:unknown_format:" + format;
        }
        synchronized (LOCK) {
            if (SLOTS.containsKey(generation)) {
                return "ERROR:duplicate_generation";
            }
        }
        Object adManager = null;
        try {
            Method getAdManager = sGetAdManager;
            if (getAdManager != null) {
                // getAdManager is static, so it is invoked with no target; any exception leaves
                // adManager null and is reported as plugin_manager_unavailable.
                adManager = getAdManager.invoke(null);
            }
        } catch (Throwable ignored) {
        }
        if (!(adManager instanceof MaxAdRevenueListener)) {
            return "ERROR:plugin_manager_unavailable";
        }

        final AdHandle handle;
        try {
            // A rewarded ad needs a resolvable activity and the cached constructor. createRewarded
            // reports a missing one as "ERROR:create:IllegalStateException".
            handle = format == FORMAT_REWARDED
                    ? createRewarded(trimmedUnit)
                    : new InterstitialHandle(new MaxInterstitialAd(trimmedUnit));
        } catch (Throwable t) {
            return "ERROR:create:" + t.getClass().getSimpleName();
        }

        final Slot slot = new Slot(format, generation, requestId, trimmedUnit, handle);
        try {
            // If wiring the listeners fails, the fresh ad is destroyed and never reaches SLOTS.
            handle.attach(slot, (MaxAdRevenueListener) adManager);
        } catch (Throwable t) {
            handle.release();
            return "ERROR:listener:" + t.getClass().getSimpleName();
        }
        synchronized (LOCK) {
            if (SLOTS.containsKey(generation)) {
                handle.release();
                return "ERROR:duplicate_generation";
            }
            // Registered before loadAd so retire and reconcile can reach the slot while the load
            // is in flight.
            SLOTS.put(generation, slot);
        }
        try {
            handle.load();
        } catch (Throwable t) {
            // loadAd threw, so the slot is removed and marked retired, which makes any callback it
            // already raised a no-op.
            synchronized (LOCK) {
                SLOTS.remove(generation);
                slot.isRetired = true;
            }
            handle.release();
            return "ERROR:load:" + t.getClass().getSimpleName();
        }
        return "OK";
    }

    /**
     * True only for a live, unattempted slot whose latest token equals adToken and whose ad the
     * SDK reports ready. The SDK call runs outside LOCK, and an exception from it counts as not
     * ready.
     */
    public static boolean isReady(long generation, String adToken) {
        final Slot slot;
        synchronized (LOCK) {
            slot = SLOTS.get(generation);
            if (slot == null || slot.isRetired || slot.attemptId != 0L || slot.adToken == null
                    || !slot.adToken.equals(adToken)) {
                return false;
            }
        }
        try {
            return slot.handle.isReady();
        } catch (Throwable t) {
            return false;
        }
    }

    public static String tryShow(long generation, String adToken, long attemptId) {
        String result = tryShowInternal(generation, adToken, attemptId);
        verbose("tryShow gen=" + generation + " token=" + adToken + " attempt=" + attemptId
                + " result=" + result);
        return result;
    }

    /**
     * Returns "DISPATCHED", "REJECTED:<cause>" or "INDETERMINATE:show_exception:<type>".
     * resolveActivity runs before LOCK is taken because it may fall back to reflection. The checks
     * run in the order of their REJECTED codes, so an unknown slot reports no_instance even
     * without an activity.
     */
    private static String tryShowInternal(long generation, String adToken, long attemptId) {
        final Slot slot;
        final AttemptRecord record;
        final Activity activity = resolveActivity();
        synchronized (LOCK) {
            slot = SLOTS.get(generation);
            if (slot == null || slot.isRetired) {
                return "REJECTED:no_instance";
            }
            if (slot.adToken == null || !slot.adToken.equals(adToken)) {
                return "REJECTED:token_mismatch";
            }
            if (slot.attemptId != 0L) {
                return "REJECTED:instance_already_attempted";
            }
            if (ATTEMPTS.containsKey(attemptId)) {
                return "REJECTED:duplicate_attempt";
            }
            if (activity == null) {
                return "REJECTED:no_activity";
            }
        }

        final boolean ready;
        try {
            ready = slot.handle.isReady();
        } catch (Throwable t) {
            return "REJECTED:ready_check_exception";
        }
        if (!ready) {
            return "REJECTED:not_ready";
        }

        // The slot may have changed while the ready check ran outside the lock.
        synchronized (LOCK) {
            if (slot.isRetired || slot.attemptId != 0L || slot.adToken == null
                    || !slot.adToken.equals(adToken)) {
                return "REJECTED:state_changed";
            }
            // The attempt is bound before showAd, so callbacks raised during or after the show
            // find the record through slot.attemptId. From here on, isReady returns false for the
            // slot.
            record = new AttemptRecord(attemptId, generation, SystemClock.elapsedRealtime());
            putAttemptLocked(record);
            slot.attemptId = attemptId;
        }

        // Skip-show fault: the attempt is recorded and reported as dispatched without calling
        // showAd, so reconcile finds it still DISPATCHED.
        if (sIsDebugSkipShow) {
            return "DISPATCHED";
        }
        try {
            slot.handle.show(activity);
            return "DISPATCHED";
        } catch (Throwable t) {
            // The attempt stays bound in the DISPATCHED state with this reason, leaving reconcile
            // to decide what happened.
            synchronized (LOCK) {
                record.reason = "show_exception:" + t.getClass().getSimpleName();
            }
            return "INDETERMINATE:show_exception:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Returns a JSON object with "state", "evidence", any recorded events and an optional
     * "reason".
     */
    public static String reconcile(long generation, long attemptId, long forceAbandonAfterMillis) {
        String result = reconcileInternal(generation, attemptId, forceAbandonAfterMillis);
        verbose("reconcile gen=" + generation + " attempt=" + attemptId + " result=" + result);
        return result;
    }

    /**
     * A record that is missing or belongs to another generation is treated as evicted only while
     * the slot still owns the attempt; otherwise the result is NOT_PRESENTED_CANCELLED. Example:
     * attempt 5 is evicted by 64 newer attempts, but generation 3 still has attemptId 5, so it is
     * classified like a dispatched attempt with an unknown dispatch time.
     */
    private static String reconcileInternal(long generation, long attemptId,
            long forceAbandonAfterMillis) {
        Slot toRelease = null;
        String resultToReturn;
        synchronized (LOCK) {
            AttemptRecord record = ATTEMPTS.get(attemptId);
            Slot slot = SLOTS.get(generation);
            long now = SystemClock.elapsedRealtime();
            String anchorInfo = describeEvidenceLocked(now);
            if (record == null || record.generation != generation) {
                if (slot != null && slot.attemptId == attemptId) {
                    // The record was evicted but the slot still owns this attempt.
                    record = null;
                } else {
                    // Only a slot with no bound attempt is retired here; a slot bound to a
                    // different attempt is left for that attempt's reconcile.
                    if (slot != null && slot.attemptId == 0L) {
                        toRelease = retireLocked(generation);
                    }
                    resultToReturn = buildResult("NOT_PRESENTED_CANCELLED",
                            "no_attempt_record;" + anchorInfo, null, null);
                    // Jump out to release the handle.
                    return doRelease(toRelease, resultToReturn);
                }
            }
            if (record == null || STATE_DISPATCHED.equals(record.state)) {
                // 0 is passed as the dispatch time when the record was evicted.
                long sinceForDispatched = record == null ? 0L : record.dispatchedAt;
                String state = AmberEvidencePolicy.classifyDispatched(now, sinceForDispatched,
                        EVIDENCE.getCleanSince(), forceAbandonAfterMillis);
                String reason = null;
                // Only ABANDONED_UNCONFIRMED retires the slot; any other classification leaves the
                // attempt open for a later reconcile.
                if ("ABANDONED_UNCONFIRMED".equals(state)) {
                    reason = AmberEvidencePolicy.describeSinceDispatch(
                            sinceForDispatched, EVIDENCE.getLastDisturbAt());
                    if (record != null) {
                        record.state = STATE_ABANDONED;
                        record.reason = reason;
                    }
                    toRelease = retireLocked(generation);
                }
                String recordInfo = record == null ? "record_evicted;" : "";
                resultToReturn = buildResult(state, recordInfo + anchorInfo, record, reason);
            } else if (STATE_HIDDEN.equals(record.state)) {
                resultToReturn = buildResult("HIDDEN_AFTER_DISPLAY",
                        anchorInfo, record, null);
            } else if (STATE_DISPLAYED.equals(record.state) || STATE_CLOSED_NO_HIDDEN.equals(record.state)) {
                // Once recorded as CLOSED_NO_HIDDEN, the attempt is reported as HIDDEN_MISSING on
                // later calls without asking the policy again. A late Hidden still moves it to
                // HIDDEN.
                boolean goneEnough = STATE_CLOSED_NO_HIDDEN.equals(record.state)
                        || AmberEvidencePolicy.isDisplayGone(now, record.displayedAt,
                        EVIDENCE.getCleanSince(), forceAbandonAfterMillis);
                String state = goneEnough
                        ? "HIDDEN_MISSING" : "DISPLAYED";
                if (goneEnough) {
                    record.state = STATE_CLOSED_NO_HIDDEN;
                }
                resultToReturn = buildResult(state, anchorInfo, record, null);
            } else if (STATE_DISPLAY_FAILED.equals(record.state)) {
                resultToReturn = buildResult("NOT_PRESENTED",
                        anchorInfo, record, null);
            } else {
                // The remaining case is ABANDONED, set by an earlier reconcile, so repeat calls
                // keep returning ABANDONED_UNCONFIRMED.
                resultToReturn = buildResult("ABANDONED_UNCONFIRMED",
                        anchorInfo, record, null);
            }
        }
        // Destroys the ad of a slot retired during this call, after LOCK has been released.
        return doRelease(toRelease, resultToReturn);
    }

    /**
     * Returns "ACK", or "ACK:not_found" when the generation is unknown or already retired. Attempt
     * records stay in ATTEMPTS, so reconcile still works after retire.
     */
    public static String retire(long generation) {
        String result = retireInternal(generation);
        verbose("retire gen=" + generation + " result=" + result);
        return result;
    }

    private static String retireInternal(long generation) {
        final Slot slot;
        synchronized (LOCK) {
            slot = retireLocked(generation);
            if (slot == null) {
                return "ACK:not_found";
            }
        }
        slot.handle.release();
        return "ACK";
    }

    /**
     * Caller must hold LOCK and release the returned slot's handle once outside it.
     */
    private static Slot retireLocked(long generation) {
        Slot slot = SLOTS.remove(generation);
        if (slot != null) {
            slot.isRetired = true;
        }
        return slot;
    }

    private static boolean isKnownFormat(int format) {
        return format == FORMAT_INTERSTITIAL || format == FORMAT_REWARDED;
    }

    /**
     * Caches the (String, AppLovinSdk, Context) declared constructor after making it accessible,
     * so each rewarded load gets its own instance; the lookup runs only until it first succeeds.
     * It returns null on success or an "ERROR:..." code.
     */
    private static String prepareRewardedConstructor() {
        if (sRewardedConstructor != null) {
            return null;
        }
        try {
            Constructor<MaxRewardedAd> constructor = MaxRewardedAd.class.getDeclaredConstructor(
                    String.class, AppLovinSdk.class, Context.class);
            constructor.setAccessible(true);
            sRewardedConstructor = constructor;
            Log.i(TAG, "rewarded private constructor ready: " + constructor);
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "rewarded private constructor unavailable: " + t);
            return "ERROR:rewarded_constructor_unavailable:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Throws IllegalStateException("no_activity" or "no_constructor") when a prerequisite is
     * missing, and loadInternal maps that to an ERROR:create code.
     */
    private static AdHandle createRewarded(String unitId) throws Exception {
        final Activity activity = resolveActivity();
        final Constructor<MaxRewardedAd> constructor = sRewardedConstructor;
        if (activity == null || constructor == null) {
            throw new IllegalStateException(activity == null ? "no_activity" : "no_constructor");
        }
        MaxRewardedAd ad = constructor.newInstance(unitId, AppLovinSdk.getInstance(activity), activity);
        return new RewardedHandle(ad);
    }

    /**
     * Prefers the stored Unity activity, then reads UnityPlayer.currentActivity by reflection, and
     * returns null if neither yields an activity. The fallback result is not stored.
     */
    private static Activity resolveActivity() {
        synchronized (LOCK) {
            Activity activity = sUnityActivity.get();
            if (activity != null) {
                return activity;
            }
        }
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = unityPlayer.getField("currentActivity");
            Object value = field.get(null);
            if (value instanceof Activity) {
                return (Activity) value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Caller holds LOCK. A different instance of the stored class also counts, and it replaces the
     * stored reference, so later identity checks match the recreated activity.
     */
    private static boolean isUnityActivityLocked(Activity activity) {
        if (sUnityActivity.get() == activity) {
            return true;
        }
        // A recreated Unity activity is recognised by its class name.
        if (sUnityActivityClass != null
                && sUnityActivityClass.equals(activity.getClass().getName())) {
            sUnityActivity = new WeakReference<Activity>(activity);
            return true;
        }
        return false;
    }

    /**
     * Does nothing for the activity already observed. Otherwise it seeds the focus flag from
     * hasWindowFocus, recording a disturbance if the window lacks focus, then listens for changes.
     * Listeners on earlier activities stay registered but return early.
     */
    private static void attachFocusObserver(final Activity activity) {
        synchronized (LOCK) {
            if (sFocusObservedActivity.get() == activity) {
                return;
            }
            sFocusObservedActivity = new WeakReference<Activity>(activity);
            sIsUnityFocused = activity.hasWindowFocus();
            updateEvidenceLocked(!sIsUnityFocused);
        }
        try {
            Window window = activity.getWindow();
            View decor = window == null ? null : window.getDecorView();
            if (decor == null) {
                return;
            }
            decor.getViewTreeObserver().addOnWindowFocusChangeListener(
                    new ViewTreeObserver.OnWindowFocusChangeListener() {
                        public void onWindowFocusChanged(boolean hasFocus) {
                            synchronized (LOCK) {
                                if (sFocusObservedActivity.get() != activity) {
                                    return;
                                }
                                sIsUnityFocused = hasFocus;
                                updateEvidenceLocked(!hasFocus);
                            }
                        }
                    });
        } catch (Throwable t) {
            Log.w(TAG, "focus observer unavailable: " + t);
        }
    }

    /**
     * Feeds resume, pause and focus into EVIDENCE. Any foreign resume or Unity pause records a
     * disturbance. Example: an ad activity resuming makes foreign=1 and the state unclean; its
     * pause brings the count back to 0, never below.
     */
    private static final class EvidenceLifecycle implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivityDestroyed(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
            boolean unityActivity;
            synchronized (LOCK) {
                unityActivity = isUnityActivityLocked(activity);
                if (unityActivity) {
                    sIsUnityResumed = true;
                    updateEvidenceLocked(false);
                } else {
                    sForeignResumedCount++;
                    updateEvidenceLocked(true);
                }
            }
            // Lifecycle callbacks run on the main thread, as the view-tree listener requires, so a
            // recreated Unity activity gets its focus observer here.
            if (unityActivity) {
                attachFocusObserver(activity);
            }
        }

        public void onActivityPaused(Activity activity) {
            synchronized (LOCK) {
                if (isUnityActivityLocked(activity)) {
                    sIsUnityResumed = false;
                    updateEvidenceLocked(true);
                } else {
                    if (sForeignResumedCount > 0) {
                        sForeignResumedCount--;
                    }
                    updateEvidenceLocked(false);
                }
            }
        }
    }

    /**
     * The flag is set under LOCK before registering, so concurrent calls register once. It is
     * cleared on failure so a later initialize can retry.
     */
    private static String registerLifecycleOnce(Activity activity) {
        synchronized (LOCK) {
            if (sIsLifecycleRegistered) {
                return null;
            }
            sIsLifecycleRegistered = true;
        }
        try {
            activity.getApplication().registerActivityLifecycleCallbacks(new EvidenceLifecycle());
            return null;
        } catch (Throwable t) {
            synchronized (LOCK) {
                sIsLifecycleRegistered = false;
            }
            return "ERROR:lifecycle_unavailable:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Caller holds LOCK. Recomputes cleanliness from the three inputs and tells the tracker
     * whether this change counts as a disturbance, timed with elapsedRealtime.
     */
    private static void updateEvidenceLocked(boolean disturbed) {
        boolean clean = sIsUnityResumed && sIsUnityFocused && sForeignResumedCount == 0;
        EVIDENCE.update(SystemClock.elapsedRealtime(), clean, disturbed);
    }

    /**
     * Example: cleanSince 1500 ms ago and no disturbance recorded (0) give
     * "cleanFor=1500,sinceDisturb=-1"; -1 also marks an invalid clean-since.
     */
    private static String describeEvidenceLocked(long now) {
        long cleanSince = EVIDENCE.getCleanSince();
        long lastDisturb = EVIDENCE.getLastDisturbAt();
        return "resumed=" + sIsUnityResumed
                + ",focused=" + sIsUnityFocused
                + ",foreign=" + sForeignResumedCount
                + ",cleanFor=" + (cleanSince == INVALID_SINCE ? -1L : now - cleanSince)
                + ",sinceDisturb=" + (lastDisturb == 0L ? -1L : now - lastDisturb);
    }

    /**
     * Builds the fields shared by every event; each call takes the next seq, even for events that
     * forward later drops. Before the first Loaded, adToken is "".
     */
    private static JSONObject buildEventLocked(String event, Slot slot, MaxAd ad) {
        JSONObject object = new JSONObject();
        put(object, "event", event);
        put(object, "generation", slot.generation);
        put(object, "requestId", slot.requestId);
        put(object, "adToken", slot.adToken == null ? "" : slot.adToken);
        put(object, "attemptId", slot.attemptId);
        put(object, "seq", SEQUENCE.incrementAndGet());
        if (ad != null) {
            put(object, "adInfo", buildAdInfo(ad));
        }
        return object;
    }

    /**
     * Revenue and latency go in as strings from String.valueOf, e.g. a revenue of 0.0123 becomes
     * "0.0123". A missing format label becomes "".
     */
    private static JSONObject buildAdInfo(MaxAd ad) {
        JSONObject object = new JSONObject();
        put(object, "adUnitId", ad.getAdUnitId());
        put(object, "adFormat", ad.getFormat() != null ? ad.getFormat().getLabel() : "");
        put(object, "networkName", ad.getNetworkName());
        put(object, "networkPlacement", ad.getNetworkPlacement());
        put(object, "creativeId", emptyIfNull(ad.getCreativeId()));
        put(object, "placement", emptyIfNull(ad.getPlacement()));
        put(object, "revenue", String.valueOf(ad.getRevenue()));
        put(object, "revenuePrecision", ad.getRevenuePrecision());
        put(object, "latencyMillis", String.valueOf(ad.getRequestLatencyMillis()));
        put(object, "dspName", emptyIfNull(ad.getDspName()));
        return object;
    }

    /**
     * A null error adds no fields, so the event carries no errorCode key; forward's verbose log
     * keys on that.
     */
    private static void putError(JSONObject object, MaxError error) {
        if (error == null) {
            return;
        }
        put(object, "errorCode", error.getCode());
        put(object, "errorMessage", emptyIfNull(error.getMessage()));
        put(object, "mediatedNetworkErrorCode", error.getMediatedNetworkErrorCode());
        put(object, "mediatedNetworkErrorMessage", emptyIfNull(error.getMediatedNetworkErrorMessage()));
    }

    /**
     * Example: the 65th insertion pushes the size to 65, so the first key in insertion order, the
     * oldest attempt, is removed.
     */
    private static void putAttemptLocked(AttemptRecord record) {
        ATTEMPTS.put(record.attemptId, record);
        if (ATTEMPTS.size() > MAX_ATTEMPT_RECORDS) {
            Iterator<Long> iterator = ATTEMPTS.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Nests each stored event under its kind. A reason passed in takes precedence over
     * record.reason, and with neither no "reason" key is written.
     */
    private static String buildResult(String state, String evidence, AttemptRecord record, String reason) {
        JSONObject object = new JSONObject();
        put(object, "state", state);
        put(object, "evidence", evidence);
        if (record != null) {
            if (record.displayed != null) {
                put(object, "displayed", record.displayed);
            }
            if (record.hidden != null) {
                put(object, "hidden", record.hidden);
            }
            if (record.failed != null) {
                put(object, "failed", record.failed);
            }
            if (record.rewarded != null) {
                put(object, "rewarded", record.rewarded);
            }
            if (reason == null) {
                reason = record.reason;
            }
        }
        if (reason != null) {
            put(object, "reason", reason);
        }
        return object.toString();
    }

    /**
     * The event is serialized on the calling thread, under LOCK for Slot callbacks, before being
     * queued. The callback is chosen when the task runs, and its exceptions are only logged.
     */
    private static void forward(final int format, final JSONObject event) {
        final String name = event.optString("event");
        if (sIsVerbose) {
            JSONObject info = event.optJSONObject("adInfo");
            verbose("event " + formatName(format) + " " + name + " gen=" + event.optLong("generation")
                    + " attempt=" + event.optLong("attemptId")
                    + " seq=" + event.optLong("seq")
                    + " token=" + event.optString("adToken")
                    + (info == null ? "" : " unit=" + info.optString("adUnitId")
                    + " network=" + info.optString("networkName")
                    + " revenue=" + info.optString("revenue"))
                    + (event.has("errorCode")
                    ? " errorCode=" + event.optInt("errorCode")
                    + " " + event.optString("errorMessage") : ""));
        }
        // Runs after the verbose log and after the record update, so a dropped event still shows
        // in logs and in reconcile results.
        if (containsToken(sDebugDropForward, name)) {
            Log.w(TAG, "debug drop forward: " + name);
            return;
        }
        final String json = event.toString();
        FORWARDER.execute(new Runnable() {
            public void run() {
                EventCallback callback = format == FORMAT_REWARDED
                        ? sRewardedCallback : sInterstitialCallback;
                if (callback == null) {
                    return;
                }
                try {
                    callback.onEvent(json);
                } catch (Throwable t) {
                    Log.e(TAG, "forward failed: " + t);
                }
            }
        });
    }

    /**
     * Checked before any state change, so a "lost" event leaves the slot and the record exactly as
     * if the SDK had never raised it.
     */
    private static boolean isDebugLost(String event) {
        return containsToken(sDebugLose, event);
    }

    /**
     * Splits on commas, trims each part and compares case-sensitively; "Hidden, Rewarded" matches
     * "Rewarded" but not "rewarded". An empty list matches nothing.
     */
    private static boolean containsToken(String list, String token) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (String part : list.split(",")) {
            if (part.trim().equals(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys the slot's ad when one was retired and passes the result through.
     */
    private static String doRelease(Slot slot, String result) {
        if (slot != null) {
            slot.handle.release();
        }
        return result;
    }

    public static void setVerbose(boolean enabled) {
        sIsVerbose = enabled;
        Log.i(TAG, "verbose=" + enabled);
    }

    /**
     * Null arguments become "", which disables those faults. Fields are volatile, so callback
     * threads see changes.
     */
    public static void setDebugFaults(String dropForward, String lose, boolean skipShow) {
        sDebugDropForward = dropForward == null ? "" : dropForward;
        sDebugLose = lose == null ? "" : lose;
        sIsDebugSkipShow = skipShow;
        Log.w(TAG, "debug faults drop=" + sDebugDropForward + " lose=" + sDebugLose
                + " skipShow=" + skipShow);
    }

    private static void verbose(String message) {
        if (sIsVerbose) {
            Log.i(TAG, message);
        }
    }

    private static String formatName(int format) {
        return format == FORMAT_REWARDED ? "rewarded" : "interstitial";
    }

    /**
     * A JSONException is logged and the key is left out, so event building never throws.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "json put failed: " + key);
        }
    }

    /**
     * Same as above for long values, which otherwise would be boxed to Long.
     */
    private static void put(JSONObject object, String key, long value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "json put failed: " + key);
        }
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
