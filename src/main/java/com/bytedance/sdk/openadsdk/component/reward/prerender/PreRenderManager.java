/*
 * Builds, renders and wires up the template express view of a reward ad page, and can hold back
 * the outcome of that render while a pre-render is in progress. initExpressAd creates the view,
 * installs interaction and render listeners, adds the view to the page's express container and
 * starts rendering. Render results then go to onTemplateRenderSuccess or onTemplateRenderFail,
 * which update video, loading and tracker state on the shared RewardPageContext. Between
 * startPreRender and completePreRender or cancelPreRender, results from either the wrapper
 * listener or the view's own pre-render listener are stored in cachedResult and reported only to
 * the PreRenderCallback. completePreRender then replays a stored result through the normal
 * handlers, while cancelPreRender drops it.
 */
package com.bytedance.sdk.openadsdk.component.reward.prerender;

import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.bytedance.sdk.component.adexpress.model.BannerInfo;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.api.PAGExpressAdWrapperListener;
import com.bytedance.sdk.openadsdk.component.reward.RewardAdHelper;
import com.bytedance.sdk.openadsdk.component.reward.RewardRenderLogger;
import com.bytedance.sdk.openadsdk.component.reward.view.RewardExpressView;
import com.bytedance.sdk.openadsdk.core.express.ExpressClickListener;
import com.bytedance.sdk.openadsdk.core.express.ExpressCreativeClickListener;
import com.bytedance.sdk.openadsdk.core.express.ExpressInteractionCallback;
import com.bytedance.sdk.openadsdk.core.interaction.area.ClickAreaInfo;
import com.bytedance.sdk.openadsdk.core.interaction.callback.OnClickEventListener;
import com.bytedance.sdk.openadsdk.core.model.AdMaterial;
import com.bytedance.sdk.openadsdk.core.model.CachedVideoAd;
import com.bytedance.sdk.openadsdk.core.render.RenderTypeHelper;
import com.bytedance.sdk.openadsdk.monitor.ExceptionReporter;
import com.bytedance.sdk.openadsdk.utils.AdTypeUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 激励视频模板广告的渲染与预渲染管理器。 */
public class PreRenderManager {
    /**
     * Shared page state that every handler below reads and mutates; setContext can swap it, and
     * the pre-render methods tolerate it being null while the render paths do not.
     */
    private RewardPageContext context;
    /**
     * Set by initExpressAd and never cleared in this class, so it records that initialisation was
     * attempted, not that it succeeded.
     */
    private boolean initialized;
    private boolean preRendering;
    /** 缓存的渲染结果，预渲染期间由回调填充，completePreRender 时消费 */
    private PreRenderResult cachedResult;
    /** 当前预渲染的 pageId，completePreRender/cancelPreRender 时清空 */
    private String pageId;
    /** 预渲染完成回调，completePreRender/cancelPreRender 时清空 */
    private PreRenderCallback callback;

    /** 缓存的渲染结果快照 */
    private static final class PreRenderResult {
        /**
         * Failure snapshots carry width and height 0; success snapshots carry an empty message and
         * code 0, matching what the live handlers would receive.
         */
        final boolean success;
        final View view;
        final float width;
        final float height;
        final String message;
        final int code;

        PreRenderResult(boolean success, View view, float width, float height, String message, int code) {
            this.success = success;
            this.view = view;
            this.width = width;
            this.height = height;
            this.message = message;
            this.code = code;
        }
    }

    /** 预渲染结果回调 */
    public interface PreRenderCallback {
        void onResult(boolean success, int code, String message);
    }

    /**
     * Gives a short identity such as "FrameLayout@1b2c3d" built from the identity hash, so an
     * overridden toString or hashCode on the object does not change the log text.
     */
    private static String describeObject(Object object) {
        if (object == null) {
            return "null";
        }
        return object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }

    public PreRenderManager(RewardPageContext context) {
        this.context = context;
    }

    public void setContext(RewardPageContext context) {
        this.context = context;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isPreRendering() {
        return preRendering;
    }

    /**
     * True only in the window after startPreRender and before the first render result arrives,
     * which is what completePreRender reports when nothing was cached.
     */
    public boolean isDeferred() {
        return preRendering && cachedResult == null;
    }

    /**
     * Moves the existing express view into the page's express container and pushes new material
     * into it without creating a new view; nothing happens when no expressManager exists.
     */
    public void updateMaterial(AdMaterial targetMaterial) {
        if (context.expressManager != null) {
            reportTemplateEvent("express_material_update_start",
                    "targetMaterial={" + RewardRenderLogger.describeMaterial(targetMaterial) + "}");
            RewardExpressView expressView = context.expressManager.getExpressView();
            ViewParent parent = expressView.getParent();
            // Android rejects addView for a child that already has a parent, so the view is
            // detached first; this also keeps repeated calls from failing when the view is already
            // in the container.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(expressView);
            }
            context.pageView.getExpressContainer().addView(expressView);
            // Native video mode is switched off only for template rendering; a backup render keeps
            // whatever mode the video manager is already in.
            if (!context.expressManager.isBackupRender()) {
                context.videoManager.setNativeMode(false);
            }
            context.expressManager.updateMaterial(targetMaterial);
            // The click listeners are rebuilt after the material changes so that they are created
            // with the current context material.
            bindInteractionListeners();
            reportTemplateEvent("express_material_update_done", "expressView=" + describeObject(context.expressManager.getExpressView()));
        }
    }

    /** 进入预渲染模式，存预渲染完成回调。
     * 预渲染失败/成功结果会缓存并通过 callback 通知，不触发原始业务回调。
     *
     * @param pageId   当前预渲染页标签
     * @param callback 预渲染完成回调 */
    public void startPreRender(String pageId, PreRenderCallback callback) {
        // State is set before the view is looked up, so a view created later by initExpressAd can
        // still pick up this pageId and pre-render flag.
        preRendering = true;
        cachedResult = null;
        this.callback = callback;
        this.pageId = pageId;
        RewardExpressView expressView =
                (context == null || context.expressManager == null) ? null : context.expressManager.getExpressView();
        if (expressView != null) {
            expressView.setPreRenderState(true, pageId);
            attachPreRenderListener(expressView);
        }
    }

    /**
     * desiredSize must hold at least two values, width then height, which become the accepted
     * express size of the ad slot; context.material, expressManager and pageView must already be
     * set because they are dereferenced without checks.
     */
    public void initExpressAd(float[] desiredSize) {
        initialized = true;
        reportTemplateEvent("express_init_start", "containerDp=" + Arrays.toString(desiredSize));
        int slotId = context.material.getCodeId();
        AdSlot expressAdSlot = new AdSlot.Builder().setCodeId(String.valueOf(slotId))
                .setExpressViewAcceptedSize(desiredSize[0], desiredSize[1]).build();
        context.expressManager.initExpressAd(expressAdSlot, context.pageView.cachedVideoAd);
        RewardExpressView expressView = context.expressManager.getExpressView();
        // Needed when startPreRender ran before the view existed: without this the new view would
        // render in normal mode and its results would skip the cache.
        if (expressView != null) {
            // 将当前预渲染状态同步到新建的 view
            expressView.setPreRenderState(preRendering, pageId);
            attachPreRenderListener(expressView);
        }
        reportTemplateEvent("express_view_created", "expressView=" + describeObject(context.expressManager.getExpressView()));
        if (context.topBar != null && context.expressManager != null) {
            context.topBar.bindExpressView(context.expressManager.getExpressView());
        }
        context.expressManager.setInteractionCallback(new ExpressInteractionCallback() {
            @Override
            public void onSkip() {
                context.topBar.onSkip();
            }

            @Override
            public void toggleMute() {
                context.muteController.toggle(context.videoManager);
            }

            // Checks run in priority order, so an end card outranks a playable, and both outrank
            // the video controller's state; anything not completed or paused falls through to 3.
            @Override
            public int getPlayState() {
                if (context.expressManager.isEndCardShown()) {
                    return 4;
                }
                if (context.expressManager.isPlayableShown()) {
                    return 5;
                }
                if (context.videoController.isCompleted()) {
                    return 1;
                }
                if (context.videoController.isPaused()) {
                    return 2;
                }
                context.videoController.isPlaying();
                return 3;
            }

            @Override
            public long getCurrentPosition() {
                return context.videoController.getCurrentPosition();
            }

            @Override
            public boolean handleVideoEvent(JSONObject extra) {
                return context != null && context.videoController != null && context.videoController.handleEvent(extra);
            }

            @Override
            public long getTotalDuration() {
                return context.videoController.getTotalDuration();
            }

            @Override
            public void performSkipClick() {
                if (context.pageView != null && context.pageView.getSkipView() != null) {
                    context.pageView.getSkipView().performClick();
                }
            }

            @Override
            public boolean shouldIntercept(JSONObject extra) {
                return RewardAdHelper.shouldIntercept(context);
            }

            @Override
            public void setInteractionType(int type) {
                context.interactionType = type;
            }

            // Codes 1 and 5 start playback from position 0 only when the video is neither paused
            // nor playing, so a repeated start request does not restart a running video; unknown
            // codes are ignored.
            @Override
            public void onVideoControl(int eventType) {
                switch (eventType) {
                case 1:
                case 5:
                    if (!context.videoController.isPaused() && !context.videoController.isPlaying()) {
                        context.eventHandler.startPlay(0L, false);
                    }
                    break;
                case 2:
                    context.videoController.pause();
                    break;
                case 3:
                    context.videoController.resume(context.eventHandler);
                    break;
                case 4:
                    context.videoController.stop();
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onEvent(String event, JSONObject data) {
                if (context != null && context.eventHandler != null) {
                    context.eventHandler.reportEvent(event, data);
                }
            }

            // The warning is shown only when the requested flag differs from the page's current
            // useSkipWarn value.
            @Override
            public void onSkipWarn(boolean useSkipWarn, String skipWarnText) {
                if (context.useSkipWarn != useSkipWarn) {
                    context.topBar.showSkipWarn(skipWarnText);
                }
            }

            @Override
            public void onVideoError(int errorCode, String errorMsg) {
                context.videoController.onError(errorCode, errorMsg);
            }

            @Override
            public void onBannerUpdate(int widthPx, BannerInfo bannerInfo) {
                context.pageView.updateBanner(widthPx, bannerInfo);
            }
        });
        context.expressManager.setExpressAdListener(new PAGExpressAdWrapperListener() {
            @Override
            public void onAdShow(View adView, int type) {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdDismissed() {
            }

            // Both render callbacks check preRendering at the moment the result arrives, not when
            // the listener was installed, so a result arriving after completePreRender goes
            // straight to the normal handler.
            @Override
            public void onRenderFail(View adView, String message, int code) {
                if (preRendering) {
                    // 预渲染期间：缓存结果，不触发原始业务回调
                    cacheResult(new PreRenderResult(false, adView, 0, 0, message, code));
                    return;
                }
                onTemplateRenderFail(adView, message, code);
            }

            @Override
            public void onRenderSuccess(View adView, float presentedWidth, float presentedHeight) {
                if (preRendering) {
                    // 预渲染期间：缓存结果，不触发原始业务回调
                    cacheResult(new PreRenderResult(true, adView, presentedWidth, presentedHeight, "", 0));
                    return;
                }
                onTemplateRenderSuccess(adView, presentedWidth, presentedHeight);
            }
        });
        // Bound before the view is added and rendered, so clicks during or right after the first
        // render already reach the page's event handler.
        bindInteractionListeners();
        FrameLayout.LayoutParams expressAdParams;
        // Full-screen render types and materials using a cached video ad fill the container with
        // MATCH_PARENT. Other ads use WRAP_CONTENT, and Gravity.CENTER centres them.
        if (RenderTypeHelper.isFullScreen(context.material.getRenderType())) {
            expressAdParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (CachedVideoAd.isEnabled(context.material)) {
            expressAdParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            expressAdParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        expressAdParams.gravity = Gravity.CENTER;
        context.pageView.getExpressContainer().addView(context.expressManager.getExpressView(), expressAdParams);
        // Rendering starts only after the view has been added to the container with its layout
        // params, so the template measures against the real parent.
        if (!context.expressManager.isBackupRender()) {
            context.videoManager.setNativeMode(false);
        }
        reportTemplateEvent("template_render_requested", "parent=" + describeObject(context.pageView.getExpressContainer()) + ",expressView="
                + describeObject(context.expressManager.getExpressView()) + ",layoutWidth=" + expressAdParams.width + ",layoutHeight="
                + expressAdParams.height);
        context.expressManager.render();
    }

    /** 完成预渲染。
     * 先退出预渲染模式；若缓存了渲染结果，再重新调用原始业务回调。
     * @return 有缓存结果时为 true，否则返回退出前是否仍在等待结果 */
    public boolean completePreRender() {
        // pageId, the cached result and the deferred flag are captured before the fields are
        // cleared, because the view still needs the old pageId and the return value depends on the
        // state before exit.
        String completedPageId = pageId;
        PreRenderResult cached = cachedResult;
        // Example: startPreRender was called but no result has arrived, so wasDeferred is true and
        // the method returns true with nothing replayed; if startPreRender was never called it
        // returns false.
        boolean wasDeferred = isDeferred();
        preRendering = false;
        cachedResult = null;
        callback = null;
        RewardExpressView expressView =
                (context == null || context.expressManager == null) ? null : context.expressManager.getExpressView();
        if (expressView != null) {
            expressView.setPreRenderState(false, completedPageId);
            // Detaching the pre-render listener stops the view from feeding later results into
            // cacheResult, which would ignore them anyway once preRendering is false.
            expressView.setPreRenderResultListener(null);
        }
        if (cached == null) {
            pageId = null;
            return wasDeferred;
        }
        // When the view has switched to backup rendering, the stored result is dropped instead of
        // replayed, yet the call still reports true because a result did exist.
        boolean backupRender = expressView != null && expressView.isBackupRender();
        if (backupRender) {
            pageId = null;
            return true;
        }
        // Replay happens after preRendering is cleared, so the normal success or failure handler
        // runs exactly as if the render had just finished.
        if (cached.success) {
            onTemplateRenderSuccess(cached.view, cached.width, cached.height);
        } else {
            onTemplateRenderFail(cached.view, cached.message, cached.code);
        }
        pageId = null;
        return true;
    }

    public boolean hasCachedResult() {
        return cachedResult != null;
    }

    /** 取消预渲染并清理状态，缓存的渲染结果会被丢弃而不重播。 */
    public void cancelPreRender() {
        preRendering = false;
        cachedResult = null;
        callback = null;
        RewardExpressView expressView =
                (context == null || context.expressManager == null) ? null : context.expressManager.getExpressView();
        if (expressView != null) {
            // pageId is passed before it is cleared below, so the view receives the same tag it
            // was given when the pre-render started.
            expressView.setPreRenderState(false, pageId);
            expressView.setPreRenderResultListener(null);
            expressView.resetPreRender();
        }
        pageId = null;
    }

    // 缓存渲染结果并通知回调
    private void cacheResult(PreRenderResult result) {
        // Guards against late results arriving after completion or cancellation; while
        // pre-rendering, a second result overwrites the first and the callback fires again.
        if (!preRendering) {
            return;
        }
        cachedResult = result;
        if (callback != null) {
            callback.onResult(result.success, result.code, result.message);
        }
    }

    // 挂载预渲染监听到 expressView
    private void attachPreRenderListener(RewardExpressView expressView) {
        if (expressView == null) {
            return;
        }
        // Outside pre-render mode a null listener is set, so calling this from initExpressAd also
        // removes any listener left from an earlier pre-render.
        expressView
                .setPreRenderResultListener(preRendering
                        ? new RewardExpressView.PreRenderResultListener() {
                            @Override
                            public void onRenderSuccess(View view, float width, float height) {
                                cacheResult(new PreRenderResult(true, view, width, height, "", 0));
                            }

                            @Override
                            public void onRenderFail(View view, String message, int code) {
                                cacheResult(new PreRenderResult(false, view, 0, 0, message, code));
                            }
                        }
                        : null);
    }

    private void onTemplateRenderSuccess(View view, float width, float height) {
        // A backup render hands playback to the native video path, so the controller is told the
        // express template did not render; otherwise it is marked as express-rendered.
        boolean backupRender = context.expressManager.isBackupRender();
        boolean fullVideo = context.videoManager != null && context.videoManager.isFullVideo();
        reportTemplateEvent("template_render_success", "width=" + width + ",height=" + height + ",backup=" + backupRender
                + ",fullVideo=" + fullVideo + ",hasVideo=" + (context.material.getVideo() != null) + ",next=bindVideoAd");
        if (backupRender) {
            context.videoManager.setNativeMode(true);
            context.videoController.setExpressRendered(false);
        } else {
            context.videoController.setExpressRendered(true);
        }
        // Loading is hidden and the render tracker stopped before the video is bound, so tracking
        // ends at render completion rather than after video setup.
        context.pageView.setLoadingVisibility(View.GONE);
        context.renderTracker.setRenderFinished(true);
        context.renderTracker.stop();
        if (backupRender) {
            // In backup mode the video is attached straight to the express container over a black
            // background; fullVideoReady is set only for template renders that have video and use
            // a full video.
            context.expressManager.getBackgroundView().setBackgroundColor(Color.BLACK);
            context.videoManager.attachTo(context.pageView.getExpressContainer());
        } else if (context.material.getVideo() != null && context.videoManager.isFullVideo()) {
            context.fullVideoReady = true;
        }
        context.videoManager.bindVideoAd();
        if (CachedVideoAd.isEnabled(context.material)) {
            CachedVideoAd cachedVideoAd = context.pageView.cachedVideoAd;
            if (cachedVideoAd != null) {
                cachedVideoAd.onRendered();
            }
        }
        context.pageView.onRenderFinished();
        reportDynamicEvent("dynamic_render_success", 0, "", width, height);
    }

    private void onTemplateRenderFail(View view, String errorMessage, int errorCode) {
        reportTemplateEvent("template_render_fail",
                "code=" + errorCode + ",message=" + errorMessage + ",view=" + describeObject(view));
        // Error code -1024 is the only value treated as a timeout; it turns the reason passed to
        // onRenderFail into 1002 instead of 1001.
        boolean renderTimedOut = false;
        if (-1024 == errorCode) {
            renderTimedOut = true;
        }
        context.onRenderFail(errorCode, errorMessage, renderTimedOut ? 1002 : 1001);
        reportDynamicEvent("dynamic_render_fail", errorCode, errorMessage, 0, 0);
        context.renderFailHandler.handle();
        // On a timeout the method returns after the fail handler, leaving the render tracker
        // running and showing no native fallback here.
        if (renderTimedOut) {
            return;
        }
        context.renderTracker.setRenderFinished(true);
        context.renderTracker.stop();
        // The native fallback is posted to the express manager's UI handler rather than run
        // inline, so it executes after the current render callback has returned.
        context.expressManager.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                context.videoManager.showNativeFallback(false, false, false, 90);
            }
        });
        context.pageView.onRenderFinished();
    }

    /**
     * Creates two new click listeners on every call and hands the pair to expressManager; both
     * route their click events to eventHandler.onAdClicked.
     */
    private void bindInteractionListeners() {
        ExpressClickListener nativeExpressClickListener =
                new ExpressClickListener(context.activity, context.material,
                context.adTag, AdTypeUtils.getAdType(context.adTag));
        nativeExpressClickListener.setOnClickEventListener(new OnClickEventListener() {
            @Override
            public void onClickEvent(View view, int mode) {
                context.eventHandler.onAdClicked();
            }
        });
        // This extra data is computed once at bind time, so it does not include values that change
        // later, such as play duration.
        Map<String, Object> extraClickTracking = new HashMap<>();
        extraClickTracking.put("click_scence", 1);
        context.appendClickExtra(extraClickTracking);
        nativeExpressClickListener.setExtraData(extraClickTracking);
        ExpressCreativeClickListener nativeExpressShakeListener =
                new ExpressCreativeClickListener(context.activity,
                context.material, context.adTag, AdTypeUtils.getAdType(context.adTag)) {
            // Unlike the first listener, this one rebuilds its tracking data on every click,
            // adding the current play duration and, for legacy templates, the click position,
            // before the base click handling runs.
            @Override
            public void onClick(View view, float x, float y, float xa, float ya, SparseArray<ClickAreaInfo> clickArea,
                    boolean forceClick) {
                Map<String, Object> clickTracking = new HashMap<>();
                clickTracking.put("click_scence", 1);
                clickTracking.put("duration", context.videoController.getPlayDuration());
                if (context.legacyTemplate != null) {
                    context.legacyTemplate.appendClickPosition(clickTracking, x, y);
                }
                context.appendClickExtra(clickTracking);
                setExtraData(clickTracking);
                super.onClick(view, x, y, xa, ya, clickArea,
                        forceClick);
                // The video controller is notified only after the base click handling has finished
                // with the fresh tracking data.
                context.videoController.onClicked();
            }
        };
        nativeExpressShakeListener.setOnClickEventListener(new OnClickEventListener() {
            @Override
            public void onClickEvent(View view, int mode) {
                context.eventHandler.onAdClicked();
            }
        });
        Map<String, Object> extraShakeTracking = new HashMap<>();
        extraShakeTracking.put("click_scence", 1);
        context.appendClickExtra(extraShakeTracking);
        nativeExpressShakeListener.setExtraData(extraShakeTracking);
        context.expressManager.setClickListeners(nativeExpressClickListener, nativeExpressShakeListener);
    }

    /**
     * Silently skips reporting when there is no context or event handler; failures while building
     * or sending the JSON are caught and reported instead of propagating into the render
     * callbacks.
     */
    private void reportDynamicEvent(String eventName, int errorCode, String errorMessage, float width, float height) {
        if (context == null || context.eventHandler == null) {
            return;
        }
        try {
            JSONObject extra = new JSONObject();
            extra.put("code", errorCode);
            extra.put("message", errorMessage);
            // org.json rejects NaN or infinite numbers, so an invalid width or height ends in the
            // catch block and no event is sent.
            extra.put("width", width);
            extra.put("height", height);
            extra.put("backup", context.expressManager != null && context.expressManager.isBackupRender());
            context.eventHandler.reportEvent(eventName, extra);
        } catch (Throwable throwable) {
            ExceptionReporter.report(
                    throwable,
                    "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE48erThU4CibF/J7wpdLxVnCHKEmWukohw==",
                    "aes6lBG4T9KMRvJFnAOlO0jDLJsCu2zV",
                    "VeE5nAWlTd6OS9pUjz2pJlDcKJsHuXs=",
                    448,
                    "37151fcebb4a45758389150f4754a79e");
        }
    }

    private void reportTemplateEvent(String step, String detail) {
        // The template flavour is "legacy" whenever a legacy template is present and "dynamic"
        // otherwise; the null checks let this logging run even without a context.
        String templateFlavor = context != null && context.legacyTemplate != null ? "legacy" : "dynamic";
        String logTag = RewardRenderLogger.buildLogTag(context);
        AdMaterial creative = context == null ? null : context.material;
        RewardRenderLogger.logStep(templateFlavor, step, logTag, creative, context, context == null ? null : context.videoManager, detail);
    }
}
