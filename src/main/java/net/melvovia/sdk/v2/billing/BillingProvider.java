/*
 * Fetches a per-package billing configuration over HTTP, opens a billing client with it, and runs
 * purchase flows for the products the configuration lists. initialize requests the configuration
 * and hands it to startBillingClient, which stores it in billingConfig and connects billingClient.
 * The price lookup, the two purchase methods and launchPurchase read product details from
 * billingConfig. While it is null they return empty, only log, or fail the callback, so the
 * asynchronous configuration fetch must complete first. purchaseConsumable and
 * purchaseSubscription build per-product parameters and pass them to launchPurchase, which checks
 * them, starts the buy flow and stores the callback in pendingPurchases under the purchase id.
 * Purchase updates pass through handlePurchasesUpdated to validatePurchases, which posts them for
 * server validation and maps the result back.
 */
package net.melvovia.sdk.v2.billing;

import a.BillingApiClient;
import a.BillingException;
import a.BillingProductPriceTask;
import a.ConfigErrorHandler;
import a.CurrencyConverter;
import a.ErrorLoggers;
import a.FirstOfferTokenSupplier;
import a.GetRequest;
import a.LineItemMappers;
import a.LineItemsLoader;
import a.OfferCurrencyFilter;
import a.OfferIdFilter;
import a.OfferTokenMapper;
import a.PostRequest;
import a.PriceFormatter;
import a.PurchaseDtoMappers;
import a.PurchaseIndexer;
import a.PurchaseStore;
import a.PurchaseUpdateConsumer;
import a.PurchaseUpdateListener;
import a.PurchasesLoader;
import a.UserIdProvider;
import a.ValidationResultMapper;
import a.a81;
import a.aw0;
import a.b13;
import a.bc1;
import a.cc1;
import a.d92;
import a.dc1;
import a.dh0;
import a.ea2;
import a.h21;
import a.hd2;
import a.lm3;
import a.oy2;
import a.pg;
import a.q01;
import a.qv0;
import a.r01;
import a.sv5;
import a.tg;
import a.tv0;
import a.ub1;
import a.uv0;
import a.v4;
import a.vg;
import a.wb1;
import a.wv0;
import a.yv0;
import a.yx2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;

import defpackage.ResponseTypes.ConfigResponseType;
import defpackage.ResponseTypes.ValidationResponseType;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.melvovia.sdk.v2.billing.api.BillingConfigDto;
import net.melvovia.sdk.v2.billing.api.LineItemDto;
import net.melvovia.sdk.v2.billing.api.ValidatePurchasesRequest;
import net.melvovia.sdk.v2.billing.pub.LineItem;
import net.melvovia.sdk.v2.billing.pub.Purchase;
import net.melvovia.sdk.v2.shared.Logger;

/**
 * Implements Closeable so close can end the client connection and drop the configuration; close
 * leaves pendingPurchases, purchaseStateCallbacks and billingClient as they are.
 */
public final class BillingProvider implements Closeable, IBillingProvider {

    /**
     * Shared by the configuration GET in initialize and the validation POST in validatePurchases.
     */
    public final BillingApiClient httpClient = new BillingApiClient();

    /**
     * Keyed by the caller's purchase id in insertion order. launchPurchase refuses an id already
     * present and adds an entry only when the launch result code is 0.
     */
    public final LinkedHashMap<String, PurchaseCallback> pendingPurchases = new LinkedHashMap<>();
    /**
     * A set, so registering the same callback twice keeps one entry, and iteration follows
     * registration order.
     */
    public final LinkedHashSet<PurchaseStateChangeCallback> purchaseStateCallbacks = new LinkedHashSet<>();
    /**
     * Passed as the second argument to the uv0 and wb1 wrappers in refreshPurchases, getLineItems
     * and validatePurchases, each of which null-checks it first.
     */
    public final pg<Boolean> subscriptionIndicator = new pg<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * getPurchases and hasPremium read the owned purchases from its purchases map.
     */
    public final PurchaseStore purchaseStore = new PurchaseStore();
    /**
     * When true, a callback registered later is told at once through onPurchasesInitialized, so it
     * does not miss that event.
     */
    public boolean purchasesInitialized;
    public int retryCount = 0;
    /**
     * Null until startBillingClient runs and again after close; most entry points test it before
     * touching product details.
     */
    public BillingConfigDto billingConfig;
    /**
     * Set in initialize. launchPurchase sends it as the flow's account id, and validatePurchases
     * sends it with every validation request.
     */
    public String userId = null;
    /**
     * Created in startBillingClient, so it is null until the configuration request has succeeded.
     */
    public tg billingClient;

    /**
     * Returns as soon as the request is issued. The configuration arrives later through the lm3
     * success handler, which calls startBillingClient, while failures go to ConfigErrorHandler.
     */
    @Override
    public final void initialize(Context context) {
        Logger.d("BillingProvider", "Initializing BillingProvider.");

        // Read up front so later purchase launches and validation requests have an id to send.
        userId = UserIdProvider.get(context);

        // The configuration is looked up per application, so the package name is appended as the
        // last path segment.
        String url = "https://billing.example/v1/purchases/config/" + context.getPackageName();

        httpClient.execute(new GetRequest(url), new ConfigResponseType())
                .d(a81.a_5)
                .a(v4.a())
                .b(new lm3<>((BillingConfigDto config) -> startBillingClient(context, config),
                        new ConfigErrorHandler()));
    }

    /**
     * Initializes billing client based on configuration received from the server
     */
    public final void startBillingClient(Context context, BillingConfigDto config) {
        Logger.d("BillingProvider", "BillingProvider initialized.");

        // Stored before the client exists; getProductPrice and both purchase methods look up
        // products in its purchase items.
        billingConfig = config;

        // The listener is given this provider so purchase updates reported by the client can reach
        // it.
        PurchaseUpdateListener purchaseUpdateListener = new PurchaseUpdateListener(this);

        // Throws IllegalArgumentException for a null context, which stops the client from being
        // created.
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }

        BillingProvider.this.billingClient = new tg(context, purchaseUpdateListener);

        try {
            // Any exception while starting the connection is only logged. The configuration stays
            // set, and launchPurchase then reports "not initialized" whenever billingClient.o()
            // returns false.
            BillingProvider.this.billingClient.r(new BillingConnectionListener(this));
        } catch (Exception e) {
            Logger.ex(e);
        }
    }

    /**
     * Releases all resources allocated by this billing provider.
     */
    @Override
    public final void close() {
        // A failure while ending the client connection is logged and not rethrown, so the
        // configuration below is still cleared.
        try {
            if (billingClient != null) {
                billingClient.n();
            }
        } catch (Exception e) {
            Logger.e("BillingProvider", "An exception occurred while destroying BillingProvider", e);
        }
        // Once cleared, getProductPrice returns empty, the purchase methods only log, and
        // launchPurchase fails its callback as not initialized.
        billingConfig = null;
    }

    @Override
    public final void registerPurchaseStateChangeCallback(final PurchaseStateChangeCallback callback) {
        // A null callback is ignored. A callback already registered is not added twice, but it is
        // told again if purchases are already initialized.
        if (callback != null) {
            purchaseStateCallbacks.add(callback);

            if (purchasesInitialized) {
                callback.onPurchasesInitialized();
            }
        }
    }

    @Override
    public final void unregisterPurchaseStateChangeCallback(final PurchaseStateChangeCallback callback) {
        // Null is ignored; removing a callback that was never registered changes nothing.
        if (callback != null) {
            purchaseStateCallbacks.remove(callback);
        }
    }

    /**
     * Initializes query to load product details available for purchase
     */
    public final void queryProductDetails(List<LineItemDto> items, r01 callback) {
        // An empty request never reaches the billing client. The callback gets a result with code
        // 0, an empty message and an empty list, so it works even before billingClient exists.
        if (items.isEmpty()) {
            com.android.billingclient.api.a_2 result = new com.android.billingclient.api.a_2();
            result.a_5 = 0;
            result.b = "";
            callback.b(result, Collections.emptyList());
            return;
        }

        h21.a_2 params = new h21.a_2();

        // Each line item is converted by LineItemMappers(3); the raw list is then treated as h21.b
        // entries.
        List list = (List) items.stream()
                .map(new LineItemMappers(3))
                .collect(Collectors.toList());

        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }

        // Collects the product types, leaving out "play_pass_subs" so that type may be mixed with
        // any other. For example, types ["subs", "play_pass_subs"] give {subs} and pass, while
        // ["inapp", "subs"] give two types and throw.
        HashSet<String> productTypes = new HashSet<>();
        for (h21.b product : (List<h21.b>) list) {
            if (!"play_pass_subs".equals(product.b)) {
                productTypes.add(product.b);
            }
        }

        // These IllegalArgumentExceptions are not caught here and reach the caller.
        if (productTypes.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }

        // Build the product details query.
        params.a = hd2.s(list);
        h21 query = new h21(params);

        // Query the product details.
        billingClient.p(
                query,
                new BillingProductPriceTask(BillingProvider.this, callback));
    }

    /**
     * Refreshes the list of owned purchases.
     */
    public final void refreshPurchases() {
        Logger.i("BillingProvider", "Updating purchases from onResume.");

        // Purchases are loaded by PurchasesLoader bound to this provider.
        tv0 purchasesQuery = new tv0<>(new PurchasesLoader(this, 7));

        Objects.requireNonNull(subscriptionIndicator, "subscriptionIndicator is null");
        // The loader is wrapped with subscriptionIndicator and then passed through d(v4.a()), the
        // same pairing used in getLineItems and validatePurchases.
        yv0 delayedQuery = new uv0<>(purchasesQuery, subscriptionIndicator).d(v4.a());

        dh0 ioScheduler = a81.a_5;
        Objects.requireNonNull(ioScheduler, "scheduler is null");

        // Results go to PurchaseUpdateConsumer(this, 0) and errors to ErrorLoggers(11). The method
        // returns nothing, so callers cannot wait for the refresh to finish.
        new aw0<>(delayedQuery, ioScheduler)
                .d(v4.a())
                .c(new oy2<>(new PurchaseUpdateConsumer(this, 0), new ErrorLoggers(11)));
    }

    /**
     * Loads the list of configured line items.
     */
    @Override
    public final qv0<List<LineItemDto>> getLineItems() {
        // Line items come from LineItemsLoader bound to this provider.
        wv0 productDetailsQuery = new wv0<>(new LineItemsLoader(BillingProvider.this));

        Objects.requireNonNull(subscriptionIndicator, "subscriptionIndicator is null");

        // Unlike refreshPurchases, no consumer is attached here; the composed chain is returned
        // for the caller to use.
        return new uv0<>(productDetailsQuery, subscriptionIndicator)
                .d(v4.a());
    }

    /**
     * Gets pricing details for the specified product by product id. If there is no such product
     * available for purchase, empty value will be returned
     *
     * @param ctx      Caller context
     * @param packageId Id of the product to get pricing details
     */
    @Override
    public final Optional<String> getProductPrice(Context ctx, String packageId, String expectedCurrency,
            CurrencyConverter converter) {
        // Every failure path, including exceptions thrown anywhere below, ends in
        // Optional.empty(). A missing product and an error therefore look the same to the caller.
        try {
            String type;

            Optional<LineItemDto> productHolder;

            if (billingConfig != null) {
                // Takes the first configured item whose product id equals packageId. If packageId
                // is null and there are items, equals throws inside the try and the result is
                // empty.
                productHolder = billingConfig.getPurchaseItems()
                        .stream()
                        .filter(d -> packageId.equals(d.getProductId()))
                        .findFirst();
            } else {
                productHolder = Optional.empty();
            }

            if (!productHolder.isPresent()) {
                return Optional.empty();
            }

            LineItemDto product = productHolder.get();

            q01 productDetails = product.getProductDetails();

            if (productDetails == null) {
                return Optional.empty();
            }

            // The type string picks the branch. Only "inapp" and "subs" can produce a price; any
            // other type falls through to empty.
            type = productDetails.d;

            switch (type) {
                case "inapp":
                    // For one-time products the price string info.a_5 is returned as stored;
                    // expectedCurrency and converter are not used on this path.
                    q01.a_2 info = productDetails.a();

                    if (info != null) {
                        return Optional.of(info.a_5);
                    }
                    break;

                case "subs":
                    final ArrayList offerDetails = productDetails.h;

                    q01.d offer = null;

                    // Select most likely offer for this subscription
                    if (offerDetails != null && !offerDetails.isEmpty()) {
                        // Prefers the first offer that OfferCurrencyFilter accepts for
                        // expectedCurrency, otherwise the first offer. For example, with offers
                        // [A, B] where only B passes the filter, B is chosen; if neither passes, A
                        // is.
                        offer = (q01.d) offerDetails.stream()
                                .filter(new OfferCurrencyFilter(expectedCurrency))
                                .findFirst()
                                .orElseGet(() -> offerDetails.get(0));
                    }

                    if (offer == null) {
                        return Optional.empty();
                    }

                    // The selected offer's phases are formatted by PriceFormatter with the
                    // caller's context and converter; an offer with no phases gives empty.
                    ArrayList phases = offer.c.a;

                    if (!phases.isEmpty()) {
                        return Optional.of(PriceFormatter.format(ctx, phases, converter));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.ex(e);
        }

        return Optional.empty();
    }

    /**
     * Gets list of owned purchases
     */
    @Override
    public final List<Purchase> getPurchases() {
        // Returns a new list of the store's current values, so later store changes are not seen
        // and changes to the list do not touch the store.
        return new ArrayList<>(purchaseStore.purchases.values());
    }

    @Override
    public final boolean hasPremium() {
        // Returns true at the first premium line item found. Purchases with no line items and null
        // items are skipped, and an empty store gives false.
        for (Purchase p : getPurchases()) {
            List<LineItem> lineItems = p.getLineItems();

            if (lineItems != null) {
                for (LineItem item : lineItems) {
                    if (item != null && item.isPremium()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Allows user to purchase a consumable (non-subscription) product
     *
     * @param activity    Current activity to launch purchase
     * @param purchaseId  Id of this event. All subsequent callbacks regarding purchase completion
     *                    will contain the same id
     * @param productIds  Collection containing product ids to purchase
     * @param callback    Callback that will be invoked when purchase completes
     */
    @Override
    public final void purchaseConsumable(Activity activity, String purchaseId, List<String> productIds,
            PurchaseCallback callback) {
        // If either the callback or the configuration is null, this only logs and no callback is
        // ever invoked.
        if (callback != null && billingConfig != null) {
            try {
                // Only non-subscription items are indexed. Duplicate product ids make
                // Collectors.toMap throw IllegalStateException, which the catch below reports
                // through onPurchaseFailed.
                Map<String, LineItemDto> items = billingConfig.getPurchaseItems()
                        .stream()
                        .filter(d -> d != null && !d.isSubscription())
                        .collect(Collectors.toMap(LineItemDto::getProductId, Function.identity()));

                ArrayList<vg.a_2> productDetails = new ArrayList<>();

                // Ids that are unknown, that belong to subscriptions, or that lack product details
                // are skipped silently. If every id is skipped, the list stays empty and
                // launchPurchase fails with "No valid products to purchase found."
                for (String productId : productIds) {
                    LineItemDto product = items.get(productId);

                    if (product != null && product.getProductDetails() != null) {
                        final vg.a_2.a_3 detailsBuilder = new vg.a_2.a_3();
                        q01 details = product.getProductDetails();
                        detailsBuilder.a = details;

                        // The offer token comes from details.a().b. When a() is null the token
                        // stays null, the check below throws, and the catch reports it as a
                        // purchase failure.
                        if (details.a() != null) {
                            detailsBuilder.b = details.a().b;
                        }

                        if (detailsBuilder.a == null) {
                            throw new NullPointerException(
                                    "ProductDetails is required for constructing ProductDetailsParams.");
                        }

                        if (detailsBuilder.b == null) {
                            throw new NullPointerException(
                                    "offerToken is required for constructing ProductDetailsParams.");
                        }

                        productDetails.add(new vg.a_2(detailsBuilder));
                    }
                }

                launchPurchase(activity, purchaseId, productDetails, callback);
            } catch (Exception e) {
                callback.onPurchaseFailed(e);
                Logger.ex(e);
            }
        } else {
            Logger.e("BillingProvider", "purchaseConsumable: callback or config is null");
        }
    }

    /**
     * Allows user to purchase a subscription product. This may have more than one subscription plan.
     *
     * @param activity        Current activity to launch purchase
     * @param purchaseId      Id of this event. All subsequent callbacks regarding purchase completion
     *                        will contain the same id
     * @param productId       Id of the product to purchase
     * @param subscriptionId  Id of the selected plan (if any)
     * @param callback        Callback that will be invoked when purchase completes
     */
    @Override
    public final void purchaseSubscription(Activity activity, String purchaseId, String productId,
            String subscriptionId, PurchaseCallback callback) {
        // As in purchaseConsumable, a null callback or configuration only logs, and the caller
        // hears nothing back.
        if (callback != null && billingConfig != null) {
            try {
                // Takes the first configured item with a matching product id. An unknown id throws
                // BillingException. A match without product details makes findFirst throw
                // NullPointerException, and both are reported by the catch below.
                q01 details = billingConfig.getPurchaseItems()
                        .stream()
                        .filter(d -> d != null && productId.equals(d.getProductId()))
                        .map(LineItemDto::getProductDetails)
                        .findFirst()
                        .orElseThrow(() -> new BillingException("Product with productName " + productId + " not found"));

                ArrayList offers = details.h;

                // A product without subscription offers cannot be bought through this method.
                if (offers == null || offers.isEmpty()) {
                    throw new BillingException("Product with productName " + productId + " has no subscription offers.");
                }

                // Uses the token of the first offer OfferIdFilter accepts for subscriptionId. If
                // none is accepted, including when subscriptionId matches nothing, the token comes
                // from FirstOfferTokenSupplier over the same offers.
                String selectedOffer = (String) offers.stream()
                        .filter(new OfferIdFilter(subscriptionId, 1))
                        .findFirst()
                        .map(new OfferTokenMapper(1))
                        .orElseGet(new FirstOfferTokenSupplier(offers));

                if (selectedOffer == null) {
                    throw new BillingException("Offer with offerId " + subscriptionId + " not found.");
                }

                final vg.a_2.a_3 detailsBuilder = new vg.a_2.a_3();
                detailsBuilder.a = details;

                if (details.a() != null) {
                    detailsBuilder.b = details.a().b;
                }

                // Overwrites any token set just above, so the token of the offer selected here is
                // the one sent.
                detailsBuilder.b = selectedOffer;

                if (detailsBuilder.a == null) {
                    throw new NullPointerException(
                            "ProductDetails is required for constructing ProductDetailsParams.");
                }

                // A subscription purchase always launches exactly one product.
                launchPurchase(activity, purchaseId, Collections.singletonList(new vg.a_2(detailsBuilder)), callback);
            } catch (Exception e) {
                callback.onPurchaseFailed(e);
                Logger.ex(e);
            }
        } else {
            Logger.e("BillingProvider", "purchaseSubscription: callback or config is null");
        }
    }

    public final void launchPurchase(Activity activity, String purchaseId, List<vg.a_2> productDetails,
            PurchaseCallback callback) {

        // A null activity or callback only logs; no callback is invoked.
        if (activity == null || callback == null) {
            Logger.e("BillingProvider", "purchase: ctx or callback is null");
            return;
        }

        // The log line lists each non-null product's details fields d and c, which the launch
        // below reads as product type and product id. The entries are not separated from one
        // another.
        StringBuilder message = new StringBuilder("Started purchase with id: ")
                .append(purchaseId)
                .append("\n");
        for (vg.a_2 p : productDetails) {
            if (p == null) {
                continue;
            }

            q01 d = p.a;
            message.append("Product: ").append(d.d).append(", ").append(d.c);
        }

        Logger.d("BillingProvider", message.toString());

        // billingConfig is tested first, so billingClient.o() is only asked once a configuration
        // exists.
        boolean initialized = billingConfig != null && billingClient.o();

        if (!initialized) {
            callback.onPurchaseFailed(new BillingException("Billing provider is not initialized."));
            return;
        }

        // Rejecting an empty list here means the IllegalArgumentException below is not reached
        // through this path.
        if (productDetails.isEmpty()) {
            callback.onPurchaseFailed(new BillingException("No valid products to purchase found."));
            return;
        }

        // While a purchase id has a stored callback, another launch with the same id fails instead
        // of replacing that callback.
        if (pendingPurchases.containsKey(purchaseId)) {
            String errorFormat = "Purchase with id %s is already in progress.";

            callback.onPurchaseFailed(new BillingException(String.format(errorFormat, purchaseId)));
            return;
        }

        // Build the billing flow parameters.
        tg client = billingClient;
        ArrayList<vg.a_2> params = new ArrayList<>(productDetails);
        String accountId = userId;
        boolean hasProducts = !params.isEmpty();

        if (!hasProducts) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }

        // Every product after the first must share the first one's type unless it is
        // "play_pass_subs", and null entries are rejected. These exceptions leave this method
        // uncaught; the purchase methods turn them into onPurchaseFailed.
        vg.a_2 first = params.get(0);
        for (int i = 0; i < params.size(); i++) {
            vg.a_2 item = params.get(i);
            if (item == null) {
                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
            }
            if (i != 0) {
                q01 itemDetails = item.a;
                if (!itemDetails.d.equals(first.a.d) && !itemDetails.d.equals("play_pass_subs")) {
                    throw new IllegalArgumentException("All products should have same ProductType.");
                }
            }
        }

        // Package names must match across products. The check is skipped whenever the first
        // product or the compared product is "play_pass_subs". optString returns an empty string
        // when the key is absent, so products without a package name compare equal.
        String packageName = first.a.b.optString("packageName");
        for (vg.a_2 item : params) {
            if (!first.a.d.equals("play_pass_subs") && !item.a.d.equals("play_pass_subs")
                    && !packageName.equals(item.a.b.optString("packageName"))) {
                throw new IllegalArgumentException("All products must have the same package name.");
            }
        }

        // Field a records whether the first product carries a package name, b carries userId and c
        // carries the purchase id.
        vg flowParams = new vg();
        flowParams.a = hasProducts && !params.get(0).a.b.optString("packageName").isEmpty();
        flowParams.b = accountId;
        flowParams.c = purchaseId;

        boolean hasOldPurchase = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
        boolean hasExternalTransactionId = !TextUtils.isEmpty(null);
        if (hasOldPurchase && hasExternalTransactionId) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }

        // No previous purchase is being replaced: the old token and transaction fields stay null,
        // and both proration modes are 0.
        vg.b subscriptionUpdate = new vg.b();
        subscriptionUpdate.a = null;
        subscriptionUpdate.c = 0;
        subscriptionUpdate.d = 0;
        subscriptionUpdate.b = null;
        flowParams.d = subscriptionUpdate;
        // f is left empty, so every product travels through e and the product-details branch of
        // the launch below.
        flowParams.f = new ArrayList<>();
        flowParams.g = false;
        flowParams.e = hd2.s(params);

        // Launch the billing flow through the billing client.
        com.android.billingclient.api.a_2 responseCode;
        // Each failure inside this block sets responseCode and breaks out, so the result mapping
        // after the block runs exactly once per call.
        launch:
        {
            // When client.d or its a_5 is null, the result is b.o and is passed to client.f.f, but
            // client.t is not called on this branch.
            if (client.d != null && ((sv5) client.d.b).a_5 != null) {
                // A client whose o() is false gives b.h, with code 2 passed to client.f.f and
                // client.t.
                if (!client.o()) {
                    responseCode = com.android.billingclient.api.b.h;
                    client.f.f(b13.n(2, 2, responseCode));
                    client.t(responseCode);
                } else {
                    // flowParams.f is empty here, so skuDetails is null and firstProduct is the
                    // first entry of flowParams.e, whose details supply the product id and type.
                    ArrayList skuDetailsList = new ArrayList<>();
                    skuDetailsList.addAll(flowParams.f);
                    hd2 productParamsList = flowParams.e;
                    Iterator skuIterator = skuDetailsList.iterator();
                    SkuDetails skuDetails = (SkuDetails) (skuIterator.hasNext() ? skuIterator.next() : null);
                    Iterator productIterator = productParamsList.iterator();
                    vg.a_2 firstProduct = (vg.a_2) (productIterator.hasNext() ? productIterator.next() : null);
                    if (skuDetails != null) {
                        throw null;
                    }
                    q01 firstDetails = firstProduct.a;
                    String productId = firstDetails.c;
                    String productType = firstDetails.d;
                    // Subscription products need client.i; otherwise the launch ends with b.j and
                    // code 9.
                    if (productType.equals("subs") && !client.i) {
                        yx2.e("BillingClient", "Current client doesn't support subscriptions.");
                        responseCode = com.android.billingclient.api.b.j;
                        client.f.f(b13.n(9, 2, responseCode));
                        client.t(responseCode);
                    } else {
                        // hasExtraParams is true whenever the account id or purchase id is
                        // non-null or a package name was found. A purchase id such as "p1" alone
                        // makes it true, so client.k must be set or the launch ends with b.e.
                        vg.b update = flowParams.d;
                        boolean hasExtraParams = !(flowParams.b == null && flowParams.c == null && update.b == null
                                && update.c == 0 && update.d == 0 && !flowParams.a && !flowParams.g);
                        if (hasExtraParams && !client.k) {
                            yx2.e("BillingClient", "Current client doesn't support extra params for buy intent.");
                            responseCode = com.android.billingclient.api.b.e;
                            client.f.f(b13.n(18, 2, responseCode));
                            client.t(responseCode);
                        } else if (skuDetailsList.size() > 1 && !client.o_2) {
                            yx2.e("BillingClient", "Current client doesn't support multi-item purchases.");
                            responseCode = com.android.billingclient.api.b.k;
                            client.f.f(b13.n(19, 2, responseCode));
                            client.t(responseCode);
                        } else if (!productParamsList.isEmpty() && !client.p) {
                            yx2.e("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                            responseCode = com.android.billingclient.api.b.m;
                            client.f.f(b13.n(20, 2, responseCode));
                            client.t(responseCode);
                        } else {
                            int failureCode;
                            Future future;
                            // With client.k the request carries a bundle of extras through d92.
                            // Without it, only the product id and type are sent through ea2, and
                            // failure code 80 is used instead of 78.
                            if (client.k) {
                                boolean enablePendingPurchases = client.l;
                                boolean enableAlternativeBilling = client.s;
                                String libraryVersion = client.b_3;
                                Bundle bundle = new Bundle();
                                bundle.putString("playBillingLibraryVersion", libraryVersion);
                                vg.b prorationParams = flowParams.d;
                                // d is preferred over c as the proration mode. Both are 0 on this
                                // path, so no prorationMode key is written.
                                if (prorationParams.d != 0) {
                                    bundle.putInt("prorationMode", prorationParams.d);
                                } else if (prorationParams.c != 0) {
                                    bundle.putInt("prorationMode", prorationParams.c);
                                }
                                if (!TextUtils.isEmpty(flowParams.b)) {
                                    bundle.putString("accountId", flowParams.b);
                                }
                                if (!TextUtils.isEmpty(flowParams.c)) {
                                    bundle.putString("obfuscatedProfileId", flowParams.c);
                                }
                                if (flowParams.g) {
                                    bundle.putBoolean("isOfferPersonalizedByDeveloper", true);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putStringArrayList("skusToReplace",
                                            new ArrayList<>(Arrays.asList(new String[]{null})));
                                }
                                if (!TextUtils.isEmpty(flowParams.d.a)) {
                                    bundle.putString("oldSkuPurchaseToken", flowParams.d.a);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("oldSkuPurchaseId", null);
                                }
                                if (!TextUtils.isEmpty(flowParams.d.b)) {
                                    bundle.putString("originalExternalTransactionId", flowParams.d.b);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("paymentsPurchaseParams", null);
                                }
                                if (enablePendingPurchases) {
                                    bundle.putBoolean("enablePendingPurchases", true);
                                }
                                if (enableAlternativeBilling) {
                                    bundle.putBoolean("enableAlternativeBilling", true);
                                }
                                if (!skuDetailsList.isEmpty()) {
                                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                    new ArrayList<>();
                                    new ArrayList<>();
                                    new ArrayList<>();
                                    new ArrayList<>();
                                    Iterator skuTokenIterator = skuDetailsList.iterator();
                                    if (skuTokenIterator.hasNext()) {
                                        skuTokenIterator.next();
                                        throw null;
                                    }
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    if (skuDetailsList.size() > 1) {
                                        ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                                        ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                                        if (1 < skuDetailsList.size()) {
                                            skuDetailsList.get(1);
                                            throw null;
                                        }
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                    }
                                } else {
                                    // Capacity is size minus 1; the empty-list check earlier keeps
                                    // the size at least 1, so the capacity never becomes negative.
                                    ArrayList<String> additionalSkus = new ArrayList<>(productParamsList.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(productParamsList.size() - 1);
                                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                    ArrayList<String> offerTokens = new ArrayList<>();
                                    ArrayList<String> serializedDocIds = new ArrayList<>();
                                    // For each product its offer token is always added, while sku
                                    // details tokens and serialized doc ids are added only when
                                    // present. Products after the first also go into
                                    // additionalSkus with their types. For example, products P1
                                    // and P2 give offer tokens [t1, t2] and additionalSkus [P2's
                                    // id].
                                    for (int i = 0; i < productParamsList.size(); i++) {
                                        vg.a_2 productParams = (vg.a_2) productParamsList.get(i);
                                        q01 details = productParams.a;
                                        if (!details.f.isEmpty()) {
                                            skuDetailsTokens.add(details.f);
                                        }
                                        offerTokens.add(productParams.b);
                                        if (!TextUtils.isEmpty(details.g)) {
                                            serializedDocIds.add(details.g);
                                        }
                                        if (i > 0) {
                                            additionalSkus.add(((vg.a_2) productParamsList.get(i)).a.c);
                                            additionalSkuTypes.add(((vg.a_2) productParamsList.get(i)).a.d);
                                        }
                                    }
                                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    if (!serializedDocIds.isEmpty()) {
                                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                                    }
                                    if (!additionalSkus.isEmpty()) {
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                    }
                                }
                                // An offer token list needs client.m; otherwise the launch ends
                                // with b.l and code 21 before any request is sent.
                                if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !client.m) {
                                    responseCode = com.android.billingclient.api.b.l;
                                    client.f.f(b13.n(21, 2, responseCode));
                                    client.t(responseCode);
                                    break launch;
                                }
                                if (skuDetails != null) {
                                    throw null;
                                }
                                boolean hasSkuPackageName;
                                // Whether a package name was sent also feeds the API version
                                // choice below.
                                if (!TextUtils.isEmpty(firstProduct.a.b.optString("packageName"))) {
                                    bundle.putString("skuPackageName", firstProduct.a.b.optString("packageName"));
                                    hasSkuPackageName = true;
                                } else {
                                    hasSkuPackageName = false;
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("accountName", null);
                                }
                                // A PROXY_PACKAGE extra on the activity's intent is passed on with
                                // that package's version name, or "package not found" if it is not
                                // installed. A null intent is only logged.
                                Intent intent = activity.getIntent();
                                if (intent == null) {
                                    yx2.e("BillingClient", "Activity's intent is null.");
                                } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                                    String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
                                    bundle.putString("proxyPackage", proxyPackage);
                                    try {
                                        bundle.putString("proxyPackageVersion",
                                                client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        bundle.putString("proxyPackageVersion", "package not found");
                                    }
                                }
                                // The earlier gate already required client.p for a non-empty
                                // product list, so this evaluates to 17 on this path. The
                                // fallbacks are 15 when client.n is set and a package name was
                                // sent, then 9 with client.l, then 6.
                                int apiVersion = client.p && !productParamsList.isEmpty() ? 17
                                        : client.n && hasSkuPackageName ? 15 : client.l ? 9 : 6;
                                // The request runs through client.v with a 5000 ms limit, and
                                // failure code 78 tags a missing response bundle on this branch.
                                future = client.v(new d92(client, apiVersion, productId, productType, flowParams, bundle),
                                        5000L, null, client.c);
                                failureCode = 78;
                            } else {
                                future = client.v(new ea2(client, productId, productType), 5000L, null, client.c);
                                failureCode = 80;
                            }
                            try {
                                // If client.v returns no future, the launch ends with b.h and code
                                // 25.
                                if (future == null) {
                                    responseCode = com.android.billingclient.api.b.h;
                                    client.f.f(b13.n(25, 2, responseCode));
                                    client.t(responseCode);
                                    break launch;
                                }
                                // Blocks the calling thread for up to 5000 ms waiting for the
                                // response bundle.
                                Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                int code = yx2.a(response, "BillingClient");
                                String debugMessage = yx2.c(response, "BillingClient");
                                // A non-zero code is converted by b.a together with the debug
                                // message. Code 23 is passed on when a bundle arrived, otherwise
                                // the branch's failure code 78 or 80.
                                if (code != 0) {
                                    yx2.e("BillingClient", "Unable to buy item, Error response code: " + code);
                                    responseCode = com.android.billingclient.api.b.a(code, debugMessage);
                                    client.f.f(b13.n(response != null ? 23 : failureCode, 2, responseCode));
                                    client.t(responseCode);
                                    break launch;
                                }
                                // On success the buy intent from the response is handed to
                                // ProxyBillingActivity, which is started from the caller's
                                // activity.
                                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
                                activity.startActivity(intent);
                            } catch (TimeoutException | CancellationException e) {
                                yx2.f("BillingClient", "Time out while launching billing flow. Try to reconnect", e);
                                responseCode = com.android.billingclient.api.b.i;
                                client.f.f(b13.n(4, 2, responseCode));
                                client.t(responseCode);
                                break launch;
                            } catch (Exception e) {
                                yx2.f("BillingClient", "Exception while launching billing flow. Try to reconnect", e);
                                responseCode = com.android.billingclient.api.b.h;
                                client.f.f(b13.n(5, 2, responseCode));
                                client.t(responseCode);
                                break launch;
                            }
                            // Reaching here means the buy activity was started; the mapping below
                            // stores the callback only if this result's a_5 is 0.
                            responseCode = com.android.billingclient.api.b.g;
                        }
                    }
                }
            } else {
                responseCode = com.android.billingclient.api.b.o;
                client.f.f(b13.n(12, 2, responseCode));
            }
        }

        // Code 0 stores the callback to await the purchase outcome. Codes 3, 4 and -2 fail as
        // billing unavailable, 1 reports a user cancel, 7 reports an already-owned item, and any
        // other code fails with the code in the message.
        if (responseCode.a_5 == 0) {
            pendingPurchases.put(purchaseId, callback);
        } else {
            switch (responseCode.a_5) {
                case 3:
                case 4:
                case -2:
                    callback.onPurchaseFailed(
                            new BillingException("Billing not available. Response code: "
                                    + responseCode.a_5));
                    break;
                case 1:
                    callback.onPurchaseCanceledByUser();
                    break;
                case 7:
                    callback.onItemAlreadyOwned();
                    break;
                default:
                    callback.onPurchaseFailed(
                            new BillingException("An error occurred while processing billing response." +
                                    "\nResponse code: " + responseCode.a_5));
            }
        }
    }

    /**
     * Validates provided purchases
     *
     * @param purchases List of purchases to validate
     */
    public final dc1 validatePurchases(List<com.android.billingclient.api.Purchase> purchases) {
        // PurchaseIndexer fills this map from every purchase, and the result mapper receives it to
        // tie server results back to the purchases.
        LinkedHashMap productMap = new LinkedHashMap<>();

        purchases.forEach(new PurchaseIndexer(productMap));

        // Send the purchases to the server for validation
        ub1 validate;

        // An empty list skips the network. The chain starts from a callable that yields a new
        // empty list, so the same mapping and wrapping still apply.
        if (purchases.isEmpty()) {
            Callable emptyResult = ArrayList::new;
            validate = new bc1<>(emptyResult);
        } else {
            // Each purchase is converted by PurchaseDtoMappers(1) and sent with userId in a single
            // POST.
            ValidatePurchasesRequest request = new ValidatePurchasesRequest()
                    .setMelvoviaId(userId)
                    .setPurchases((List) purchases.stream()
                            .map(new PurchaseDtoMappers(1))
                            .collect(Collectors.toList()));
            validate = httpClient.execute(
                    new PostRequest(httpClient, "https://billing.example/v1/purchases/validate", request),
                    new ValidationResponseType());
        }

        // ValidationResultMapper gets this provider and the indexed map to turn the server
        // response into the value emitted.
        cc1 resolve = new cc1<>(validate, new ValidationResultMapper(this, productMap, 1));

        Objects.requireNonNull(subscriptionIndicator, "subscriptionIndicator is null");

        // No consumer is attached here; callers such as handlePurchasesUpdated attach their own
        // after d and a.
        return new wb1<>(resolve, subscriptionIndicator)
                .a(v4.a());
    }

    /**
     * Handles purchases updated event
     *
     * @param purchases List of all purchases
     */
    public final void handlePurchasesUpdated(List<com.android.billingclient.api.Purchase> purchases) {
        // A null list becomes empty so that validatePurchases can iterate it, and an empty update
        // still goes through the chain instead of being dropped.
        if (purchases == null) {
            Logger.d("BillingProvider", "onPurchasesUpdated: null purchase list, fixed by " +
                    "creating empty list");
            purchases = new ArrayList<>();
        }

        // Exceptions thrown while the chain is being built are logged here. Errors raised later
        // inside the chain go to ErrorLoggers(12), and results go to PurchaseUpdateConsumer(this,
        // 1).
        try {
            validatePurchases(purchases)
                    .d(a81.a_5)
                    .a(v4.a())
                    .b(new lm3<>(new PurchaseUpdateConsumer(this, 1),
                            new ErrorLoggers(12)));
        } catch (Exception e) {
            Logger.ex(e);
        }
    }
}
