/*
 * Exposes the SDK's ads, analytics, billing, consent, personalization, rating, update and version
 * features to a Capacitor web layer. Most @PluginMethod entry points pass a lambda to one of the
 * resolve helpers, which run the work on the main looper and answer the JS call. The lambda calls
 * a public static *Call method, which forwards to a private *Impl that reads the call's options
 * and calls the SDK singleton. Value results come back as {"result": value} and void work resolves
 * empty. Dialog, reward and consent methods resolve only from the SDK's callback, and purchase
 * methods also resolve from a purchase callback. Listener calls kept alive in
 * purchaseStateChangeCalls get billing state changes from a listener registered in load(), and
 * close() releases them.
 */
package net.melvovia.sdk.v2.ionic;

import a.AdFormat;
import a.BundleConverter;
import a.CallTask;
import a.ConsentChangeTask;
import a.CurrencyConverter;
import a.GooglePlayRatingProvider;
import a.HdataInfo;
import a.PersonalizationStore;
import a.PersonalizationValue;
import a.PurchaseIdUtil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.melvovia.sdk.v2.ads.AdSource;
import net.melvovia.sdk.v2.billing.PurchaseCallback;
import net.melvovia.sdk.v2.billing.PurchaseStateChangeCallback;
import net.melvovia.sdk.v2.billing.pub.Purchase;
import net.melvovia.sdk.v2.core.IMelvoviaSDK;
import net.melvovia.sdk.v2.core.MelvoviaSDK;
import net.melvovia.sdk.v2.personalization.PersonalizationProvider;
import net.melvovia.sdk.v2.shared.Logger;

import org.json.JSONArray;

/**
 * Mobile SDK Capacitor plugin.
 */
@CapacitorPlugin(name = "MelvoviaSDK")
public class MelvoviaSDKPlugin extends Plugin implements Closeable
				 {
	/**
	 * Common handler to execute code on main application thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * All registered purchase state change calls.
	 */
	public final Map<String, PluginCall> purchaseStateChangeCalls = new LinkedHashMap<>();
	/**
	 * Purchase state change listener.
	 */
	private final PurchaseStateChangeCallback purchaseStateChangeCallback = new PurchaseStateChangeCallback() {
		// The SDK may call these callbacks on any thread, so each one posts to the main looper.
		// The map is then walked on the same thread that registers calls, and no call is added
		// during the walk. Each kept call in the map, in registration order, gets "initialized",
		// "complete" or "updated" as its state.
		@Override public void onPurchasesInitialized() {
			handler.post(() -> purchaseStateChangeCalls.forEach((key, value) -> notifyPurchaseStateChange(value, "initialized")));
		}

		@Override public void onPurchaseComplete() {
			handler.post(() -> purchaseStateChangeCalls.forEach((key, value) -> notifyPurchaseStateChange(value, "complete")));
		}

		@Override public void onPurchasesUpdated() {
			handler.post(() -> purchaseStateChangeCalls.forEach((key, value) -> notifyPurchaseStateChange(value, "updated")));
		}
	};

	/**
	 * Capacitor call in function and resolve it functional interface.
	 */
	@SuppressWarnings("WeakerAccess")
	@FunctionalInterface
	public interface ResultSupplier<T> {
		/**
		 * The value is read only inside the try blocks of the helpers below, so a runtime
		 * exception thrown here rejects the JS call with the exception's message.
		 */
		T get();
	}

	/**
	 * Common resolve implementation.
	 */
	private void resolve(
		Object result,
		PluginCall call
	) {
		// Unlike the other overloads, this resolves at once on the current thread. For example,
		// passing a JSObject {"canceled": true} resolves the call with {"result": {"canceled":
		// true}}. A JSObject is neither a Runnable nor a ResultSupplier, so it always lands in
		// this overload.
		JSObject res = new JSObject();
		res.put("result", result);
		call.resolve(res);
	}

	/**
	 * Common resolve implementation.
	 */
	private void resolve(
		ResultSupplier<Object> result,
		PluginCall call
	) {
		// The supplier is not run here. It runs later on the main thread, inside resolveResult,
		// and resolveJsonCallback then wraps its value under "result". An exception thrown by the
		// supplier therefore turns into a rejection instead of escaping this method.
		resolveJson(() -> resolveResultCall(result), call);
	}

	/**
	 * Run the runnable on the main thread and resolve the call.
	 */
	private void resolve(
		Runnable runnable,
		PluginCall call
	) {
		// For work that has no result. If the runnable returns normally, the call resolves with no
		// data. If it throws, the call is rejected. Purchase entry points also use this overload,
		// so their call is resolved once here and then again from the purchase callback.
		handler.post(() -> runRunnableCall(runnable, call));
	}


	/**
	 * JSON response resolving.
	 */
	private void resolveJson(
		ResultSupplier<JSObject> result,
		PluginCall call
	) {
		// Posting keeps every resolution of the call on the main looper, whatever thread the
		// plugin method was called on.
		handler.post(() -> resolveJsonCallbackCall(call, result));
	}

	/**
	 * Public static forwarder to resolveJsonCallback so that lambdas and other classes can reach
	 * the private helper.
	 */
	public static void resolveJsonCallbackCall(PluginCall call, ResultSupplier<JSObject> result) {
		resolveJsonCallback(call, result);
	}

	/**
	 * JSON response resolving.
	 */
	private static void resolveJsonCallback(
		PluginCall call,
		ResultSupplier<JSObject> result
	) {
		// The call is resolved or rejected exactly once: resolve with the supplier's object, or
		// reject with the exception's message after logging it.
		try {
			call.resolve(result.get());
		} catch (Exception e) {
			call.reject(e.getMessage());
			Logger.ex(e);
		}
	}

	/**
	 * Public static forwarder to the private runRunnable helper.
	 */
	public static void runRunnableCall(Runnable runnable, PluginCall call) {
		runRunnable(runnable, call);
	}

	/**
	 * Run Runnable and resolve it.
	 */
	private static void runRunnable(
		Runnable runnable,
		PluginCall call
	) {
		// call.resolve() is reached only when the runnable finishes without an exception. A
		// failure in the runnable rejects the call, so the JS side never sees success for work
		// that threw.
		try {
			runnable.run();
			call.resolve();
		} catch (Exception e) {
			call.reject(e.getMessage());
			Logger.ex(e);
		}
	}

	/**
	 * Public static forwarder to resolveResult. It is used inside the posted supplier, so its
	 * exceptions reach the reject path.
	 */
	public static JSObject resolveResultCall(ResultSupplier<Object> result) {
		return resolveResult(result);
	}

	/**
	 * JSON response resolving.
	 */
	private static JSObject resolveResult(ResultSupplier<Object> result) {
		// Calls the supplier and stores its value under "result". For example, a supplier
		// returning true yields {"result": true}.
		JSObject res = new JSObject();
		res.put("result", result.get());
		return res;
	}

	/**
	 * Get global SDK instance.
	 */
	private IMelvoviaSDK sdk() {
		// Looks up the global instance on every use instead of caching it, so each feature call
		// uses whatever MelvoviaSDK.get() returns at that moment.
		return MelvoviaSDK.get();
	}


    
    public static void adsInsertBannerAdIntoCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).adsInsertBannerAdIntoImpl(call);
    }
    private void adsInsertBannerAdIntoImpl(
        PluginCall call) {
        // The banner is inserted into the container found by resolveView. The "viewId" option is
        // matched against a view tag, not an Android id.
        sdk().ads().insertBannerAdInto(
	        this.getActivity(),
	        AdFormat.BANNER,
            call.getString("placement"),
            resolveView(call.getString("viewId"))
        );
        
        }
    
    public static Object adsNoAdsInternalCall(MelvoviaSDKPlugin plugin){
        return ((MelvoviaSDKPlugin) plugin).adsNoAdsInternalImpl();
    }
    /**
     * Returns the SDK's noAds() value. The entry point wraps it as {"result": value}.
     */
    private Object adsNoAdsInternalImpl() {
        return sdk().ads().noAds();
    }
    
    public static void adsRegisterAdViewCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).adsRegisterAdViewImpl(call);
    }
    private void adsRegisterAdViewImpl(
        PluginCall call) {
        // Registers the container whose tag equals "viewId". resolveView gives null when no view
        // has that tag.
        sdk().ads().registerAdView(
            resolveView(call.getString("viewId"))
        );
        }
    
    public static void adsShowExitAdDialogCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).adsShowExitAdDialogImpl(call);
    }
    private void adsShowExitAdDialogImpl(
        PluginCall call) {
        // This runs from a plain handler.post, not from a resolve helper, so the call stays
        // pending until one of the two dialog buttons fires. A failure while showing the dialog
        // rejects it here.
        try {
            sdk().ads().showExitAdDialog(
	        this.getActivity(),
                call.getString("placement"),
                (dialog, which) -> {
                    // Resolves {"result": {"canceled": false}} before finishing the activity, so
                    // the JS side gets its answer even if finish() throws. Such an error is only
                    // logged.
                    final JSObject result = new JSObject();
                    result.put("canceled", false);
                    this.resolve(result, call);
                    try {
                        this.getActivity().finish();
                    } catch (Exception e) {
                        Logger.ex(e);
                    }
                },
                (dialog, which) -> {
                    // The cancel button resolves {"result": {"canceled": true}} and leaves the
                    // activity running.
                    final JSObject result = new JSObject();
                    result.put("canceled", true);
                    this.resolve(result, call);
                }
            );
        } catch (Exception e) {
            call.reject(e.getMessage());
            Logger.ex(e);
        }
        }
    
    public static void adsShowInterstitialCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).adsShowInterstitialImpl(call);
    }
    private void adsShowInterstitialImpl(
        PluginCall call) {
        // Reads the "adSource" option as an integer. When AdSource.fromValue yields null, the
        // overload without a source is called. Otherwise the given source is passed on.
        final String placement = call.getString("placement");
        final AdSource adSource = AdSource.fromValue(call.getInt("adSource"));
        if (adSource == null) {
            sdk().ads().showInterstitial(
	        this.getActivity(),
                placement
            );
        } else {
            sdk().ads().showInterstitial(
	        this.getActivity(),
                placement,
                adSource
            );
        }
        }
    
    public static void adsShowInterstitialIfNoPremiumCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).adsShowInterstitialIfNoPremiumImpl(call);
    }
    private void adsShowInterstitialIfNoPremiumImpl(
        PluginCall call) {
        final String placement = call.getString("placement");
        // Same source selection as adsShowInterstitialImpl, but calls the variant that the SDK
        // names for users without premium.
        final AdSource adSource = AdSource.fromValue(call.getInt("adSource"));
        if (adSource == null) {
            sdk().ads().showInterstitialIfNoPremium(
	        this.getActivity(),
                placement
            );
        } else {
            sdk().ads().showInterstitialIfNoPremium(
	        this.getActivity(),
                placement,
                adSource
            );
        }
        }
    
    public static void adsShowRewardedVideoCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).adsShowRewardedVideoImpl(call);
    }
    private void adsShowRewardedVideoImpl(
        PluginCall call) {
        // Like the exit dialog, this is posted directly. The call resolves only when the reward
        // callback fires, with {"result": {"type": type, "amount": amount}}. If the callback never
        // fires, the call stays pending.
        try {
            sdk().ads().showRewardedVideo(
	        this.getActivity(),
                call.getString("placement"),
                (type, amount) -> {
                    final JSObject result = new JSObject();
                    result.put("type", type);
                    result.put("amount", amount);
                    this.resolve(result, call);
                }
            );
        } catch (Exception e) {
            call.reject(e.getMessage());
            Logger.ex(e);
        }
        }
    
    public static void analyticsLogEventCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).analyticsLogEventImpl(call);
    }
    private void analyticsLogEventImpl(
        PluginCall call) {
        // A missing "bundle" option becomes an empty JSObject, so BundleConverter always gets a
        // non-null object.
        sdk().analytics().logEvent(
            call.getString("event"),
            BundleConverter.toBundle(call.getObject("bundle", new JSObject()))
        );
        }
    
    public static void analyticsLogRevenueCall(MelvoviaSDKPlugin plugin, Float amount, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).analyticsLogRevenueImpl(amount, call);
    }
    private void analyticsLogRevenueImpl(
        Float amount,
        PluginCall call) {
        // The amount was already defaulted to 0 in analyticsLogRevenue. This second null check
        // keeps the unboxing from throwing if a null ever reaches it.
        sdk().analytics().logRevenue(
	        this.getActivity(),
            amount != null ? amount : 0,
            call.getString("currency"),
            call.getString("name"),
            call.getString("productId")
        );
        }
    
    public static void analyticsLogScreenCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).analyticsLogScreenImpl(call);
    }
    private void analyticsLogScreenImpl(
        PluginCall call) {
        sdk().analytics().logScreen(
	        this.getActivity(),
            call.getString("screen")
        );
        }
    
    public static void analyticsSetUserIdCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).analyticsSetUserIdImpl(call);
    }
    private void analyticsSetUserIdImpl(
        PluginCall call) {
        sdk().analytics().setUserId(
            call.getString("userId")
        );
        }
    
    public static Object billingGetDefaultProductPriceCall(MelvoviaSDKPlugin plugin, PluginCall call){
        return ((MelvoviaSDKPlugin) plugin).billingGetDefaultProductPriceImpl(call);
    }
    
    @SuppressWarnings("deprecation")
    private Object billingGetDefaultProductPriceImpl(
        PluginCall call) {
        // "convertPrice" defaults to null. What CurrencyConverter.parse returns for null decides
        // whether any conversion is done.
        final CurrencyConverter convertPriceTo = CurrencyConverter.parse(
            call.getString("convertPrice", null)
        );
        // Deprecated variant: it passes a null offer id. The Optional becomes null when the SDK
        // has no price, so JS receives {"result": null}.
        return sdk().billing().getProductPrice(
	        this.getActivity(),
            call.getString("productName"),
	        null,
	        convertPriceTo
        ).orElse(null);
    }
    
    public static Object billingGetProductPriceCall(MelvoviaSDKPlugin plugin, PluginCall call){
        return ((MelvoviaSDKPlugin) plugin).billingGetProductPriceImpl(call);
    }
    private Object billingGetProductPriceImpl(
        PluginCall call) {
        final CurrencyConverter convertPriceTo = CurrencyConverter.parse(
            call.getString("convertPrice", null)
        );
        // Same as the deprecated variant but forwards the "offerId" option. An empty Optional
        // becomes {"result": null}.
        return sdk().billing().getProductPrice(
	        this.getActivity(),
            call.getString("productName"),
            call.getString("offerId"),
	        convertPriceTo
        ).orElse(null);
    }
    
    public static JSObject billingGetPurchasesCall(MelvoviaSDKPlugin plugin){
        return ((MelvoviaSDKPlugin) plugin).billingGetPurchasesImpl();
    }
    /**
     * Resolved through resolveJson without the "result" wrapper, so the response is {"purchases":
     * [...]}.
     */
    private JSObject billingGetPurchasesImpl() {
        final JSONArray purchases = new JSONArray();
        for (Purchase p : sdk().billing().getPurchases()) {
            // A purchase whose toJson() throws is logged and skipped. For example, three purchases
            // with one failure yield an array of two, in the order getPurchases() returned them.
            try {
                purchases.put(p.toJson());
            } catch (Exception e) {
                Logger.ex(e);
            }
        }
        final JSObject result = new JSObject();
        result.put("purchases", purchases);
        return result;
    }
    
    public static void billingPurchaseConsumableCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).billingPurchaseConsumableImpl(call);
    }
    private void billingPurchaseConsumableImpl(
        PluginCall call) {
        // Copies the JSON array of product names into a list, keeping their order. If the array is
        // absent, the failure happens inside the runnable and rejects the call.
        final String purchaseId = call.getString("purchaseId");
        final ArrayList<String> productNames = new ArrayList<>();
        final JSONArray productNamesList = call.getArray("productNames");
        for (int i = 0; i < productNamesList.length(); i++) {
            productNames.add(productNamesList.optString(i));
        }
        // Starts the purchase. The final state comes back through createPurchaseCallback on the
        // same call.
        sdk().billing().purchaseConsumable(
	        this.getActivity(),
            purchaseId,
            productNames,
            createPurchaseCallback(call)
        );
        }
    
    public static void billingPurchaseSubscriptionCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).billingPurchaseSubscriptionImpl(call);
    }
    private void billingPurchaseSubscriptionImpl(
        PluginCall call) {
        final String purchaseId = call.getString("purchaseId");
        final String productName = call.getString("productName");
        final String offerId = call.getString("offerId");
        // The subscription purchase takes one product name plus an offer id and reports its
        // outcome through the same purchase callback.
        sdk().billing().purchaseSubscription(
	        this.getActivity(),
            purchaseId,
            productName,
            offerId,
            createPurchaseCallback(call)
        );
        }
    
    public static void billingRegisterPurchaseStateChangeCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).billingRegisterPurchaseStateChangeImpl(call);
    }
    private void billingRegisterPurchaseStateChangeImpl(
        PluginCall call) {
        // Entries are keyed by the call's own callback id, so the same call cannot be registered
        // twice. A duplicate is rejected with "Already registered" and the existing entry is kept.
        try {
            if (purchaseStateChangeCalls.containsKey(call.getCallbackId())) {
                call.reject("Already registered");
            } else {
                // Keep-alive lets the call be resolved many times, once for each state
                // notification. It must be set before the call is stored and before the first
                // notification.
                call.setKeepAlive(true);
                purchaseStateChangeCalls.put(call.getCallbackId(), call);
            }
        } catch (Exception e) {
            call.reject(e.getMessage());
            Logger.ex(e);
        }
        }
    
    public static Object billingUnregisterPurchaseStateChangeCall(MelvoviaSDKPlugin plugin, PluginCall call){
        return ((MelvoviaSDKPlugin) plugin).billingUnregisterPurchaseStateChangeImpl(call);
    }
    private Object billingUnregisterPurchaseStateChangeImpl(
        PluginCall call) {
        // The key is the "callbackId" option supplied by JS and must equal the id of the
        // registering call. Null is returned when nothing matched. A removed call is released to
        // the bridge, as in close().
        final PluginCall removed = purchaseStateChangeCalls.remove(
            call.getString("callbackId")
        );
        // Releasing the removed call lets the bridge drop a call that was kept alive.
        if (removed != null) {
            removed.release(this.getBridge());
        }
        return removed;
    }
    
    public static void changeConsentCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin)
            .changeConsentImpl(call);
    }
    private void changeConsentImpl(
        PluginCall call) {
        // ConsentChangeTask gets both the plugin and the call, so the consent result can be
        // delivered back to this call later. Only a failure thrown while starting the request is
        // rejected here.
        try {sdk().consent().changeConsent(
	        this.getActivity(),
	        new ConsentChangeTask(this, call)
        );} catch (Exception e) {
            call.reject(e.getMessage());
            Logger.ex(e);
        }
        }
    
    public static void nativeRatingDialogCall(MelvoviaSDKPlugin plugin){
        ((MelvoviaSDKPlugin) plugin).nativeRatingDialogImpl();
    }
    private void nativeRatingDialogImpl() {
        // Runs through the Runnable overload, so the call resolves as soon as the dialog request
        // returns, not when the user responds.
        sdk().rating().nativeRatingDialog(this.getActivity());
        }
    
    public static Object personalizationGetBooleanCall(MelvoviaSDKPlugin plugin, PluginCall call){
        return ((MelvoviaSDKPlugin) plugin).personalizationGetBooleanImpl(call);
    }
    private Object personalizationGetBooleanImpl(
        PluginCall call) {
        // A missing "value" option is read as false. For example, {"key": "k"} asks the provider
        // for "k" with a default of false.
        final Boolean defaultValueTemp = call.getBoolean("value");
        final String key = call.getString("key");
        final boolean defaultValue = defaultValueTemp != null && defaultValueTemp;
        return PersonalizationProvider.getBoolean(
            key,
            defaultValue
        );
    }
    
    public static Object personalizationGetDoubleCall(MelvoviaSDKPlugin plugin, PluginCall call){
        return ((MelvoviaSDKPlugin) plugin).personalizationGetDoubleImpl(call);
    }
    private Object personalizationGetDoubleImpl(
        PluginCall call) {
        final Double defaultValueTemp = call.getDouble("value");
        final String key = call.getString("key");
        // A missing "value" option defaults to 0.0. Any exception below, including the one raised
        // for unparsable text, ends in the outer catch, which returns the default.
        final double defaultValue = (defaultValueTemp == null ? 0 : defaultValueTemp);
        double value = 0.0;
        try {
            final PersonalizationStore store = PersonalizationProvider.getStore();
            if (store != null) {
                final PersonalizationValue remoteValue = store.getValue(key);
                // A source of 0 keeps the default value.
                if (remoteValue.source != 0) {
                    // The remote text is trimmed before parsing. For example, " 1.5 " yields 1.5,
                    // while "abc" throws, is wrapped, is caught below, and yields the default.
                    final String text = remoteValue.asString().trim();
                    try {
                        value = Double.valueOf(text);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(String.format("[Value: %s] cannot be converted to a %s.",
                                text, "double"), e);
                    }
                } else {
                    value = defaultValue;
                }
            } else {
                value = defaultValue;
            }
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }
    
    public static Object personalizationGetIntCall(MelvoviaSDKPlugin plugin, PluginCall call){
        return ((MelvoviaSDKPlugin) plugin).personalizationGetIntImpl(call);
    }
    private Object personalizationGetIntImpl(
        PluginCall call) {
        final Integer defaultValueTemp = call.getInt("value");
        final String key = call.getString("key");
        // The default is held in a long, so the result is boxed as a Long even for this int
        // getter. With a default of 5 and no store or a source of 0, the result is 5.
        long value = (defaultValueTemp == null ? 0L : defaultValueTemp);
        try {
            final PersonalizationStore store = PersonalizationProvider.getStore();
            if (store != null) {
                final PersonalizationValue remoteValue = store.getValue(key);
                if (remoteValue.source != 0) {
                    // If asLong() throws, the empty catch keeps the earlier value, so a bad remote
                    // value silently falls back to the default.
                    value = remoteValue.asLong();
                }
            }
        } catch (Exception e) {}
        return value;
    }
    
    public static Object personalizationGetLongCall(MelvoviaSDKPlugin plugin, PluginCall call){
        return ((MelvoviaSDKPlugin) plugin).personalizationGetLongImpl(call);
    }
    private Object personalizationGetLongImpl(
        PluginCall call) {
        final Long defaultValueTemp = call.getLong("value");
        final String key = call.getString("key");
        // Same flow as the int getter: a missing default becomes 0, a source of 0 keeps the
        // default, and any exception keeps whatever value was set last.
        long value = (defaultValueTemp == null ? 0 : defaultValueTemp);
        try {
            final PersonalizationStore store = PersonalizationProvider.getStore();
            if (store != null) {
                final PersonalizationValue remoteValue = store.getValue(key);
                if (remoteValue.source != 0) {
                    value = remoteValue.asLong();
                }
            }
        } catch (Exception e) {}
        return value;
    }
    
    public static Object personalizationGetStringCall(MelvoviaSDKPlugin plugin, PluginCall call){
        return ((MelvoviaSDKPlugin) plugin).personalizationGetStringImpl(call);
    }
    private Object personalizationGetStringImpl(
        PluginCall call) {
        final String key = call.getString("key");
        // The caller's "value" doubles as the default and may be null, in which case JS receives
        // {"result": null} unless the store supplies a value.
        String value = call.getString("value");
        try {
            final PersonalizationStore store = PersonalizationProvider.getStore();
            if (store != null) {
                final PersonalizationValue remoteValue = store.getValue(key);
                if (remoteValue.source != 0) {
                    value = remoteValue.asString();
                }
            }
        } catch (Exception e) {}
        return value;
    }
    
    public static Object ratingDialogCall(MelvoviaSDKPlugin plugin, PluginCall call){
        return ((MelvoviaSDKPlugin) plugin).ratingDialogImpl(call);
    }
    private Object ratingDialogImpl(
        PluginCall call) {
        final AppCompatActivity activity = this.getActivity();
        // Boolean.TRUE.equals makes a null or missing "showAlways" count as false.
        final boolean showAlways = Boolean.TRUE.equals(call.getBoolean("showAlways", false));
        final Boolean useDefaultCallback = call.getBoolean("useDefaultCallback", true);
        // This cast throws ClassCastException when rating() returns another type. Since the code
        // runs inside the supplier, that exception rejects the call.
        GooglePlayRatingProvider gpRating = (GooglePlayRatingProvider) sdk().rating();
        final Supplier<Boolean> callback =
            useDefaultCallback != null && useDefaultCallback
                ? () -> {
                    // 86400000 ms is 24 hours. With lastShownTime 1000 ms ago, this returns false.
                    // A lastShownTime of 0 skips the time check.
                    if (gpRating.lastShownTime > 0 && System.currentTimeMillis() - gpRating.lastShownTime < 86400000L) {
                        Logger.d("GooglePlayRatingProvider", "Can't show rating interstitial, because it was shown less than 24 hours ago.");
                        return false;
                    }
                    // Without an activity, the start count is taken as 0, so the default callback
                    // returns false.
                    final int appStartCount = activity == null
                        ? 0
                        : PreferenceManager.getDefaultSharedPreferences(activity).getInt(
                            "melvovia_appStartCount",
                            0
                        );
                    // Only positive even start counts pass. For example, 4 gives true, while 3 and
                    // 0 give false.
                    return appStartCount > 0 && appStartCount % 2 == 0;
                }
                : () -> true;
        // The rating provider's own result is returned, and the entry point wraps it as {"result":
        // value}.
        return sdk().rating().show(
            activity,
            showAlways,
            callback,
            null
        );
    }
    
    public static void requestConsentCall(MelvoviaSDKPlugin plugin, PluginCall call){
        ((MelvoviaSDKPlugin) plugin).requestConsentImpl(call);
    }
    private void requestConsentImpl(
        PluginCall call) {
        // Like changeConsent, but it hands a CallTask to requestConsent. Only a failure thrown
        // while starting is rejected here.
        try {sdk().consent().requestConsent(
	        this.getActivity(),
	        new CallTask(this, call)
        );} catch (Exception e) {
            call.reject(e.getMessage());
            Logger.ex(e);
        }
        }
    
    
    
    public static void updateRequestCall(MelvoviaSDKPlugin plugin){
        ((MelvoviaSDKPlugin) plugin).updateRequestImpl();
    }
    private void updateRequestImpl() {
        // Resolves as soon as startUpdate returns, not when the update finishes.
        sdk().updates().startUpdate(this.getActivity());
        }
    
    public static JSObject versionCall(MelvoviaSDKPlugin plugin){
        return ((MelvoviaSDKPlugin) plugin).versionImpl();
    }
    private JSObject versionImpl() {
        // If the activity is null, the first block throws inside its own try and is logged. The
        // second block then calls HdataInfo.load with that null context.
        final Context ctx = this.getActivity();
        final JSObject result = new JSObject();
        // App version
        try {
            final PackageInfo info = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0);
            if (info != null) {
                // versionCode is the deprecated int field of PackageInfo. Both keys are omitted if
                // the package lookup fails.
                result.put("versionCode", info.versionCode);
                result.put("versionName", info.versionName);
            }
        } catch (final Exception e) {
            Logger.ex(e);
        }
        // SDK version
        try {
            ((MelvoviaSDK) sdk()).hardenedUpdates();
            // If hardenedUpdates or loading throws, the hdata keys and melvoviaSdkVersion are all
            // omitted. A null result omits only the two hdata keys.
            final HdataInfo.Data hdataVersion =
                HdataInfo.load(ctx);
            if (hdataVersion != null) {
                result.put("hdataVersion", hdataVersion.version);
                result.put("hdataHash", hdataVersion.hash);
            }
            result.put("melvoviaSdkVersion", "2.0.0b5");
        } catch (final Exception e) {
            Logger.ex(e);
        }
        return result;
    }
    
    public static void changeConsentResult(MelvoviaSDKPlugin plugin, PluginCall call, Activity activity, boolean success){
        ((MelvoviaSDKPlugin) plugin).changeConsentResultImpl(call, activity, success);
    }
    private void changeConsentResultImpl(
        PluginCall call,
        Activity activity,
        boolean success) {
        // The consent outcome resolves as {"result": {"hasConsent": success}} through the
        // synchronous Object overload, on whatever thread this is called from.
        final JSObject result = new JSObject();
        result.put("hasConsent", success);
        this.resolve(result, call);
        }
    
    public static void requestConsentResult(MelvoviaSDKPlugin plugin, PluginCall call, Activity activity, boolean success){
        ((MelvoviaSDKPlugin) plugin).requestConsentResultImpl(call, activity, success);
    }
    private void requestConsentResultImpl(
        PluginCall call,
        Activity activity,
        boolean success) {
        // Same response shape as the consent-change result: {"result": {"hasConsent": success}}.
        final JSObject result = new JSObject();
        result.put("hasConsent", success);
        this.resolve(result, call);
        }

	/**
	 * Each purchase call gets its own callback object tied to that call. Every outcome resolves it
	 * through the synchronous Object overload, with a "state" value of "complete", "canceled",
	 * "already_owned" or "failed".
	 */
	private PurchaseCallback createPurchaseCallback(final PluginCall call) {
        return new PurchaseCallback() {
            @Override
            public void onPurchaseComplete(final String purchaseId) {
                final JSObject data = new JSObject();
                data.put("state", "complete");
                // The purchase id is added only when PurchaseIdUtil does not consider it empty.
                // For example, a completed purchase with id "p1" resolves {"result": {"state":
                // "complete", "purchaseId": "p1"}}.
                if (!PurchaseIdUtil.isEmpty(purchaseId)) {
                    data.put("purchaseId", purchaseId);
                }
                MelvoviaSDKPlugin.this.resolve(data, call);
            }

            @Override
            public void onPurchaseCanceledByUser() {
                // These non-complete outcomes pass a null id, so whether a "purchaseId" key
                // appears depends only on how PurchaseIdUtil.isEmpty treats null.
                final JSObject data = new JSObject();
                data.put("state", "canceled");
                if (!PurchaseIdUtil.isEmpty(null)) {
                    data.put("purchaseId", (String) null);
                }
                MelvoviaSDKPlugin.this.resolve(data, call);
            }

            @Override
            public void onItemAlreadyOwned() {
                final JSObject data = new JSObject();
                data.put("state", "already_owned");
                if (!PurchaseIdUtil.isEmpty(null)) {
                    data.put("purchaseId", (String) null);
                }
                MelvoviaSDKPlugin.this.resolve(data, call);
            }

            @Override
            public void onPurchaseFailed(final Exception e) {
                // The failure is logged and still resolves the call with state "failed" rather
                // than rejecting it, so JS has to check the state to detect errors.
                Logger.ex(e);
                final JSObject data = new JSObject();
                data.put("state", "failed");
                if (!PurchaseIdUtil.isEmpty(null)) {
                    data.put("purchaseId", (String) null);
                }
                MelvoviaSDKPlugin.this.resolve(data, call);
            }
        };
    }

	private void notifyPurchaseStateChange(PluginCall call, String state) {
		// Notifications go through resolveJson, which posts again to the main looper, and they
		// skip the "result" wrapper. JS receives {"state": "updated"}, for example.
		final JSObject data = new JSObject();
		data.put("state", state);
		MelvoviaSDKPlugin.this.resolveJson(new ResultSupplier<>() { public JSObject get() {
                    return data;
                } }, call);
	}

	@PluginMethod
	@Keep
	public void adsInsertBannerAdInto(PluginCall call) {
		// The lambda runs a void method, so it only fits the Runnable overload. The call resolves
		// empty once the work finishes on the main thread.
		resolve(() -> adsInsertBannerAdIntoCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void adsNoAdsInternal(PluginCall call) {
		// A lambda that returns a value fits both functional overloads, and Java picks the
		// non-void ResultSupplier. That gives {"result": value}.
		resolve(() -> adsNoAdsInternalCall(this), call);
	}

	@PluginMethod
	@Keep
	public void adsRegisterAdView(PluginCall call) {
		resolve(() -> adsRegisterAdViewCall(this, call), call);
	}

	@PluginMethod(returnType = "callback")
	@Keep
	public void adsShowExitAdDialog(PluginCall call) {
		// Posted directly with no resolve helper, so the dialog's button callbacks are the only
		// place this call is resolved.
		handler.post(() -> adsShowExitAdDialogCall(this, call));
	}

	@PluginMethod
	@Keep
	public void adsShowInterstitial(PluginCall call) {
		resolve(() -> adsShowInterstitialCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void adsShowInterstitialIfNoPremium(PluginCall call) {
		resolve(() -> adsShowInterstitialIfNoPremiumCall(this, call), call);
	}

	@PluginMethod(returnType = "callback")
	@Keep
	public void adsShowRewardedVideo(PluginCall call) {
		handler.post(() -> adsShowRewardedVideoCall(this, call));
	}

	@PluginMethod
	@Keep
	public void analyticsLogEvent(PluginCall call) {
		resolve(() -> analyticsLogEventCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void analyticsLogRevenue(PluginCall call) {
		// The amount is read here, before posting. A missing "amount" becomes 0.0F.
		final Float amount = call.getFloat("amount", Float.valueOf(0.0F));
		resolve(() -> analyticsLogRevenueCall(this, amount, call), call);
	}

	@PluginMethod
	@Keep
	public void analyticsLogScreen(PluginCall call) {
		resolve(() -> analyticsLogScreenCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void analyticsSetUserId(PluginCall call) {
		resolve(() -> analyticsSetUserIdCall(this, call), call);
	}

	@PluginMethod
	@Deprecated
	@Keep
	public void billingGetDefaultProductPrice(PluginCall call) {
		resolve(() -> billingGetDefaultProductPriceCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void billingGetProductPrice(PluginCall call) {
		resolve(() -> billingGetProductPriceCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void billingGetPurchases(PluginCall call) {
		// resolveJson sends the purchases object as is, without wrapping it under "result".
		resolveJson(() -> billingGetPurchasesCall(this), call);
	}

	@PluginMethod(returnType = "callback")
	@Keep
	public void billingPurchaseConsumable(PluginCall call) {
		resolve(() -> billingPurchaseConsumableCall(this, call), call);
	}

	@PluginMethod(returnType = "callback")
	@Keep
	public void billingPurchaseSubscription(PluginCall call) {
		resolve(() -> billingPurchaseSubscriptionCall(this, call), call);
	}

	@PluginMethod(returnType = "callback")
	@Keep
	public void billingRegisterPurchaseStateChange(PluginCall call) {
		// Registration is posted so the map is changed on the main looper, the same thread that
		// walks it for notifications.
		handler.post(() -> billingRegisterPurchaseStateChangeCall(this, call));
	}

	@PluginMethod
	@Keep
	public void billingUnregisterPurchaseStateChange(PluginCall call) {
		// The unregister runs in the posted supplier, on the main looper like registration.
		resolve(() -> billingUnregisterPurchaseStateChangeCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void changeConsent(PluginCall call) {
		// No resolve helper here: the consent flow started in changeConsentImpl settles the call
		// itself.
		handler.post(() -> changeConsentCall(this, call));
	}

	@PluginMethod
	@Keep
	public void nativeRatingDialog(PluginCall call) {
		resolve(() -> nativeRatingDialogCall(this), call);
	}

	@PluginMethod
	@Keep
	public void personalizationGetBoolean(PluginCall call) {
		resolve(() -> personalizationGetBooleanCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void personalizationGetDouble(PluginCall call) {
		resolve(() -> personalizationGetDoubleCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void personalizationGetInt(PluginCall call) {
		resolve(() -> personalizationGetIntCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void personalizationGetLong(PluginCall call) {
		resolve(() -> personalizationGetLongCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void personalizationGetString(PluginCall call) {
		resolve(() -> personalizationGetStringCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void ratingDialog(PluginCall call) {
		resolve(() -> ratingDialogCall(this, call), call);
	}

	@PluginMethod
	@Keep
	public void requestConsent(PluginCall call) {
		handler.post(() -> requestConsentCall(this, call));
	}

	@PluginMethod
	@Keep
	public void updateRequest(PluginCall call) {
		resolve(() -> updateRequestCall(this), call);
	}

	@PluginMethod
	@Keep
	public void version(PluginCall call) {
		// The version data is returned as its own object, with no "result" key.
		resolveJson(() -> versionCall(this), call);
	}

	@Override
	public void load() {
		// The state listener is registered after the base load. Registered calls only start
		// getting notifications from this point.
		super.load();
		// Start listen purchase state changes.
		sdk().billing().registerPurchaseStateChangeCallback(
				purchaseStateChangeCallback);
	}



	@Override
	public void close() {
		// Each kept-alive call is released to the bridge, null entries are skipped, and the map is
		// then emptied, so a later notification reaches no call.
		for (PluginCall purchaseStateChangeCall : purchaseStateChangeCalls.values()) {
			if (purchaseStateChangeCall != null) {
				purchaseStateChangeCall.release(MelvoviaSDKPlugin.this.getBridge());
			}
		}
		purchaseStateChangeCalls.clear();
	}

	/**
	 * Resolve view.
	 */
	private ViewGroup resolveView(
		String viewId) {
		// Searches the window's whole view tree by tag. A missing tag gives null, and a tagged
		// view that is not a ViewGroup throws ClassCastException.
		return (ViewGroup)this.getActivity().getWindow().getDecorView().findViewWithTag(viewId);
	}
}
