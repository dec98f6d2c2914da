/*
 * Connects the shared ad layer to the Google Mobile Ads SDK. It reads ad unit ids from JSON and
 * requests a consent-info update on a background executor. It shows a consent form only when one
 * is required and the stored status allows it, then initializes MobileAds. Every consent failure
 * still falls through to initializeAds. After initialization the listener is notified and one
 * interstitial and one rewarded ad are preloaded into fields. Each show reloads its ad type, while
 * banners and native ads are built on demand. Activity resume and pause are forwarded to
 * IronSource.
 */
package net.melvovia.monet.ads.admob;

import common.AdNetworkAdapter;
import common.AdLogUtils;
import common.AppComponent;
import common.ComponentLocator;
import common.ConsentActivityCallbacks;
import common.ConsentErrorInfo;
import common.ConsentFormBuilder;
import common.ConsentFormConfig;
import common.ConsentFormCallbacks;
import common.ConsentFormError;
import common.ConsentFormErrorHandler;
import common.ConsentFormHandle;
import common.ConsentFormListener;
import common.ConsentFormTimeoutTask;
import common.ConsentForm;
import common.ConsentInfo;
import common.ConsentInfoRequestTask;
import common.ConsentInformation;
import common.ConsentRequestHandler;
import common.ConsentRequestParams;
import common.ConsentShowResult;
import common.ConsentWebView;
import common.ConsentWebViewClient;
import common.MainThreadUtils;
import common.NativeAdWrapper;
import common.RewardedAdCallbackWrapper;
import common.RewardedAdListener;
import common.TextBuilder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdmobAdNetworkAdapter extends AdNetworkAdapter implements Application.ActivityLifecycleCallbacks {

    /**
     * An empty id turns off that format: the banner, interstitial and rewarded paths check it with
     * AdLogUtils.isEmpty before making any request.
     */
    public String bannerId;
    public String interstitialId;
    public String rewardedVideoId;
    public String nativeId;

    /**
     * Each field is null until its load callback succeeds and is cleared again when a new load
     * starts. The show methods treat null as "nothing ready".
     */
    public InterstitialAd interstitialAd;
    public RewardedAd rewardedAd;

    /**
     * Stored here because it is only notified later, from the MobileAds initialization callback,
     * not from initialize itself.
     */
    public InitListener listener;

    @Override
    public AdNetworkType type() {
        return AdNetworkType.Admob;
    }

    @Override
    public String tag() {
        return "AdmobAdNetworkAdapter";
    }

    @Override
    public void initialize(Activity context, JSONObject jsonObject, InitListener listener) throws Exception {
        // optString returns an empty string for a missing key instead of throwing.
        this.bannerId = jsonObject.optString("bannerId");
        this.interstitialId = jsonObject.optString("interstitialId");
        this.rewardedVideoId = jsonObject.optString("rewardedVideoId");
        this.nativeId = jsonObject.optString("nativeId");
        this.listener = listener;

        ConsentInfo consentInfo = ((AppComponent) ComponentLocator.locate(context)).consentInfoProvider.get();
        ConsentInformation consentInformation = consentInfo;
        ConsentRequestParams.ConsentRequestParamsBuilder paramsBuilder = new ConsentRequestParams.ConsentRequestParamsBuilder();
        paramsBuilder.tagForUnderAgeOfConsent = false;
        ConsentRequestParams params = new ConsentRequestParams(paramsBuilder, null);
        // Runs once the consent request task succeeds. It reads isConsentFormRequired from the
        // same ConsentInfo the request updated.
        ConsentInformation.ConsentInfoSuccessCallback successCallback = () -> {
            ConsentInfo currentInfo = (ConsentInfo) consentInformation;
            if (currentInfo.isConsentFormRequired()) {
                loadConsentForm(context, currentInfo);
            } else {
                initializeAds(context);
            }
        };
        // A failed consent update is logged and does not stop ad initialization.
        ConsentInformation.ConsentInfoFailureCallback failureCallback = formError -> onConsentInfoUpdateFailed(context, formError);
        ConsentRequestHandler requestHandler = consentInfo.requestHandler;
        // The request runs on the handler's executor, so initialize returns before consent is
        // known. Everything afterwards, including ad initialization, happens in the callbacks.
        requestHandler.executor.execute(new ConsentInfoRequestTask(requestHandler, context, params, successCallback, failureCallback));
    }

    /**
     * Must run on the main thread, which the assert checks before the form is built. With no form
     * config the error handler receives error code 3 and no web view is created.
     */
    public final void loadConsentForm(Activity context, ConsentInformation consentInformation) {
        ConsentFormListener consentFormListener = consentForm -> showConsentForm(consentInformation, context, consentForm);
        ConsentFormErrorHandler errorHandler = new ConsentFormErrorHandler(this, context);
        ConsentFormBuilder builder = ((AppComponent) ComponentLocator.locate(context)).formBuilderProvider.get();
        MainThreadUtils.assertMainThread();
        ConsentFormConfig config = builder.configRef.get();
        if (config == null) {
            errorHandler.handle(new ConsentFormError(3, "No available form can be built.").toErrorInfo());
            return;
        }
        // Builds a fresh form component for this config, so each call, including a retry, works on
        // a new ConsentForm and its own isShown flag.
        ConsentForm consentForm = builder.componentBuilderProvider.get().withConfig(config).build().consentFormProvider.get();
        ConsentWebView webView = consentForm.webViewProvider.get();
        consentForm.webView = webView;
        // The form is HTML rendered in this web view. JavaScript is enabled and the background
        // made transparent so only the page content shows over the activity.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ConsentWebViewClient(webView, null));
        // The listener here calls showConsentForm once the form is ready, and the error handler is
        // built with this adapter and the activity.
        consentForm.callbacksRef.set(new ConsentFormCallbacks(consentFormListener, errorHandler, null));
        // Loads the config's HTML under its base URL, so relative references in the page resolve
        // against that URL.
        consentForm.webView.loadDataWithBaseURL(consentForm.config.baseUrl, consentForm.config.htmlData, "text/html", "UTF-8", null);
        // Posts a ConsentFormTimeoutTask on the main handler, to run 10000 ms after loading
        // starts.
        MainThreadUtils.handler.postDelayed(new ConsentFormTimeoutTask(consentForm), 10000L);
    }

    public void onConsentInfoUpdateFailed(Activity context, ConsentErrorInfo errorInfo) {
        Log.e("AdmobAdNetworkAdapter", TextBuilder.text("Unable to retrieve consent info update: ").append(errorInfo.message).toString());
        // Unable to fetch new consent info, continue initializing anyway.
        initializeAds(context);
    }

    /**
     * The form is shown only when the stored "consent_status" equals 2. Any other value, including
     * 0 when the key is absent, skips the form and initializes ads directly.
     */
    public void showConsentForm(ConsentInformation consentInformation, Activity activity, ConsentFormHandle consentForm) {
        ConsentInfo consentInfo = (ConsentInfo) consentInformation;
        int consentStatus = consentInfo.storage.preferences.getInt("consent_status", 0);
        if (consentStatus == 2) {
            ConsentShowResult consentShowResult = new ConsentShowResult(this, activity, consentInformation);
            ConsentFormHandle consentFormHandle = consentForm;
            ConsentForm form = (ConsentForm) consentFormHandle;
            MainThreadUtils.assertMainThread();
            ConsentErrorInfo errorInfo = null;
            // compareAndSet lets each form be shown at most once. A second call gets error code 3
            // instead of opening another dialog.
            if (!form.isShown.compareAndSet(false, true)) {
                errorInfo = new ConsentFormError(3, "ConsentForm#show can only be invoked once.").toErrorInfo();
            } else {
                // Lifecycle callbacks are registered on the form's application and kept in a
                // reference. The activity is stored in the holder before the dialog is created.
                ConsentActivityCallbacks activityCallbacks = new ConsentActivityCallbacks(form, activity);
                form.application.registerActivityLifecycleCallbacks(activityCallbacks);
                form.activityCallbacksRef.set(activityCallbacks);
                form.activityHolder.activity = activity;
                // A translucent, non-cancelable dialog, so the back key cannot dismiss the form
                // without an answer.
                Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(form.webView);
                dialog.setCancelable(false);
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow == null) {
                    errorInfo = new ConsentFormError(3, "Activity with null windows is passed in.").toErrorInfo();
                } else {
                    // -1 is MATCH_PARENT, so the dialog fills the window in both directions. The
                    // transparent background keeps the theme's translucency.
                    dialogWindow.setLayout(-1, -1);
                    dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The show result is stored before dialog.show() so it is in place for
                    // anything the dialog triggers.
                    form.showResultRef.set(consentShowResult);
                    dialog.show();
                    form.dialog = dialog;
                }
            }
            // Both error cases go to retryConsentRequest with the adapter and activity kept in the
            // show result.
            if (errorInfo != null) {
                consentShowResult.adapter.retryConsentRequest(consentShowResult.activity, consentShowResult.consentInfo, errorInfo);
                return;
            }
        } else {
            initializeAds(activity);
        }
    }

    /**
     * The error info is not used; a new form is loaded and will go through showConsentForm again.
     */
    public void retryConsentRequest(Activity activity, ConsentInformation consentInformation, ConsentErrorInfo errorInfo) {
        // The form could not be shown, load it again.
        loadConsentForm(activity, consentInformation);
    }

    public void onConsentFormFailed(Activity activity, ConsentErrorInfo errorInfo) {
        Log.e("AdmobAdNetworkAdapter", TextBuilder.text("Unable to retrieve consent form: ").append(errorInfo.message).toString());
        // Unable to obtain a consent form, continue initializing anyway.
        initializeAds(activity);
    }

    public final void initializeAds(Activity context) {
        // The lambda runs when the SDK finishes initializing. It notifies the listener first, then
        // preloads both full-screen ads.
        MobileAds.initialize(context, initializationStatus -> {
            try {
                notifyInitialized(this, listener);

                loadInterstitial(context);
                loadRewardedAd(context);

                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                    AdapterStatus status = entry.getValue();
                    // Warns for each mediation adapter that is not READY; null statuses are
                    // skipped. A failed adapter does not undo the notification already sent.
                    if (status != null && status.getInitializationState() != AdapterStatus.State.READY) {
                        AdLogUtils.warn("AdmobAdNetworkAdapter", "Unable to initialize " + entry.getKey() + " with error: " + status.getDescription());
                    }
                }
            } catch (Exception e) {
                AdLogUtils.logException(e);
            }
        });
    }

    /**
     * Does nothing without an activity or an interstitial id.
     */
    public final void loadInterstitial(final Activity context) {
        if (context == null || AdLogUtils.isEmpty(interstitialId)) {
            return;
        }
        // Clearing first means showInterstitial reports false until the new ad arrives.
        interstitialAd = null;
        InterstitialAd.load(context, interstitialId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                AdmobAdNetworkAdapter.this.interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.e("AdmobAdNetworkAdapter", "Failed to load interstitial ad: " + loadAdError);
            }
        });
    }

    /**
     * Same pattern as loadInterstitial, using the rewarded id and the rewardedAd field.
     */
    public final void loadRewardedAd(final Activity context) {
        if (context == null || AdLogUtils.isEmpty(rewardedVideoId)) {
            return;
        }
        rewardedAd = null;
        RewardedAd.load(context, rewardedVideoId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                super.onAdLoaded(ad);
                AdmobAdNetworkAdapter.this.rewardedAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.e("AdmobAdNetworkAdapter", "Failed to load rewarded ad: " + loadAdError);
            }
        });
    }

    @Override
    public void setUser(String userId) {
    }

    @Override
    public View createBanner(Activity context) {
        if (AdLogUtils.isEmpty(bannerId)) {
            return null;
        }
        AdView adView = new AdView(context);
        adView.setAdUnitId(bannerId);
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The adaptive size takes the width in dp. For example, 1080 px at density 2.625 gives
        // 411.43, truncated to 411.
        int adWidth = (int) (widthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        adView.setAdSize(adSize);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    @Override
    public boolean showInterstitial(final Activity context) {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    AdmobAdNetworkAdapter.this.loadInterstitial(context);
                }
            });
            interstitialAd.show(context);
            return true;
        }
        return false;
    }

    @Override
    public void showRewardedVideo(final Activity context, RewardedAdListener callback) {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    AdmobAdNetworkAdapter.this.loadRewardedAd(context);
                }
            });
            rewardedAd.show(context, new RewardedAdCallbackWrapper(callback));
        }
    }

    @Override
    public void getNativeAdViews(final Activity context, NativeAdsListener callback, int count) {
        for (int i = 0; i < count; i++) {
            new AdLoader.Builder(context, nativeId).forNativeAd(nativeAd -> {
                // Ads that arrive after the activity is finishing, destroyed or being recreated
                // are destroyed instead of being attached to a dead context.
                if (context.isDestroyed() || context.isFinishing() || context.isChangingConfigurations()) {
                    nativeAd.destroy();
                    return;
                }
                NativeAdWrapper nativeAdWrapper = new NativeAdWrapper(context);
                nativeAdWrapper.setNativeAd(nativeAd);
                if (callback != null) {
                    callback.onLoaded(Collections.singletonList(nativeAdWrapper));
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build()).build()).build().loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void setTestMode(final Activity context, List<String> testDeviceIds) {
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    @Override
    public void test(Activity context) {
        try {
            MobileAds.openAdInspector(context, error -> {
                if (error != null) {
                    Log.i("AdmobAdNetworkAdapter", "openAdInspector error: " + String.valueOf(error));
                }
            });
        } catch (Exception e) {
            AdLogUtils.logException(e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            IronSource.onResume(activity);
        } catch (Exception e) {
            AdLogUtils.logException(e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            IronSource.onPause(activity);
        } catch (Exception e) {
            AdLogUtils.logException(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
