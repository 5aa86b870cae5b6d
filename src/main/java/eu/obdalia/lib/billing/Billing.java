/*
 * Wraps Google Play Billing for an app: it connects a BillingClient, fetches product details and
 * purchases, acknowledges new purchases, and exposes both through LiveData. Construction first
 * restores the last known purchases from a checksummed SharedPreferences cache, then connects. A
 * successful connection triggers a product lookup and a purchase query. Query results are
 * acknowledged or handed to the subclass, published on the main thread and written back to the
 * cache. Subclasses supply the product lists to fetch and what to do with an acknowledged
 * purchase, and may override the update hooks. Purchases made outside the app are picked up when
 * the host calls onResume.
 */
package eu.obdalia.lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONException;

/**
 * Base class for handling Google Play Billing.
 */
public abstract class Billing {
    /**
     * When false, every error path below skips Crashlytics reporting, and errors are then only
     * logged or dropped.
     */
    protected boolean useCrashlytics = true;

    /**
     * Name of the SharedPreferences file that holds both purchase caches; the prefixes below keep
     * the in-app and subscription entries apart inside it.
     */
    private static final String PREF_PURCHASE_CACHE = "purchase_cache";
    /**
     * Key prefix for in-app entries, giving keys such as ia_count, ia_j0, ia_s0 and ia_cs.
     */
    private static final String INAPP_PREFIX = "ia_";
    private static final String SUBS_PREFIX = "subs_";

    /**
     * Filled by postValue from lookupProductDetails and null until the first successful query;
     * connectBillingClient uses that null to decide whether to look details up.
     */
    MutableLiveData<List<ProductDetails>> inAppProductDetailsList = new MutableLiveData<>();
    MutableLiveData<List<ProductDetails>> subsProductDetailsList = new MutableLiveData<>();
    /**
     * Purchase lists start from the cache and are replaced whole by each successful query;
     * getPurchase and hasBought read them.
     */
    MutableLiveData<List<Purchase>> inAppPurchases = new MutableLiveData<>();
    MutableLiveData<List<Purchase>> subsPurchases = new MutableLiveData<>();

    /**
     * Receives results of launched billing flows; on success each purchase goes through
     * handlePurchase, but the LiveData lists and the cache are not changed here, only by
     * queryPurchases.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // The user cancelled the purchase flow.
                    } else {
                        // Any other error codes.
                        Log.d("BILLING", "onPurchasesUpdated. other=" + billingResult.getResponseCode());
                    }
                }
            };
    /**
     * Built once in the constructor; every query, acknowledgement, consume and launch goes through
     * it.
     */
    private BillingClient billingClient;

    private Context context;

    /**
     * The cache is read before the client is built so observers see the last known purchases at
     * once; since updateFromCache uses setValue, this constructor must run on the main thread.
     * Pending purchases are enabled for one-time products and prepaid plans.
     */
    public Billing(Context context, boolean useCrashlytics) {
        this.useCrashlytics = useCrashlytics;
        this.context = context;
        updateFromCache(INAPP_PREFIX, inAppPurchases);
        updateFromCache(SUBS_PREFIX, subsPurchases);

        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .enablePrepaidPlans()
                        .build())
                .build();
        // The connection is asynchronous, so the product lookup and purchase query happen in its
        // callback, not before the constructor returns.
        connectBillingClient();
    }

    public Billing(Context context) {
        this(context, true);
    }

    private void connectBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Details are fetched only while both lists are still null, so a reconnect
                    // after either list has arrived refetches neither.
                    if (inAppProductDetailsList.getValue() == null && subsProductDetailsList.getValue() == null) {
                        lookupProductDetails();
                    }
                    // Purchases are queried on every successful connection, including reconnects
                    // started by launchBillingFlowRaw.
                    queryPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // The connection is restarted on the next billing flow launch.
            }
        });
    }

    /**
     * Runs two independent async queries, one for in-app products and one for subscriptions; each
     * updates only its own list, hook and cache entries, and they can finish in either order.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (result, list) -> {
                    if (result.getResponseCode() == BillingResponseCode.OK) {
                        // Each purchase is acknowledged or passed to handleAcknowledgedPurchase
                        // before the list is published, so subclass side effects run first.
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }

                        // The callback may arrive off the main thread and LiveData.setValue
                        // requires the main thread, so the list and the onInAppsUpdated hook are
                        // posted to the main looper.
                        new Handler(context.getMainLooper()).post(()-> {
                            inAppPurchases.setValue(list);
                            onInAppsUpdated(context);
                        });
                        // The cache is written from the callback thread with the full list,
                        // including purchases in states other than PURCHASED.
                        updateCache(INAPP_PREFIX, list);
                    }
                }
        );
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (result, list) -> {
                    if (result.getResponseCode() == BillingResponseCode.OK) {
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                        new Handler(context.getMainLooper()).post(()-> {
                            subsPurchases.setValue(list);
                            onSubsUpdated(context);
                        });
                        updateCache(SUBS_PREFIX, list);
                    }
                }
        );
    }

    /**
     * Searches in-app details first, then subscription details, and returns the first product
     * whose id equals inappId. It returns null if neither list is loaded or nothing matches.
     * Because in-app wins, an id present in both lists resolves to the in-app entry.
     */
    public ProductDetails getProductDetails(String inappId){
        List<ProductDetails> details = inAppProductDetailsList.getValue();
        if (details!=null){
            for (ProductDetails d:details){
                if (d.getProductId().equals(inappId)){
                    return d;
                }
            }
        }

        details = subsProductDetailsList.getValue();
        if (details==null){
            return null;
        }
        for (ProductDetails d:details){
            if (d.getProductId().equals(inappId)){
                return d;
            }
        }

        return null;
    }

    /**
     * Finds the product via getProductDetails, then returns the first offer whose base plan id
     * equals subsId; null when the product or base plan is not found. The offerId passed by
     * launchSubsBillingFlow is therefore compared with base plan ids.
     */
    public ProductDetails.SubscriptionOfferDetails getSubscriptionOfferDetails(String productId, String subsId){
        ProductDetails prod = getProductDetails(productId);
        if (prod == null){
            return null;
        }

        for (ProductDetails.SubscriptionOfferDetails d:prod.getSubscriptionOfferDetails()) {
            if (d.getBasePlanId().equals(subsId)) {
                return d;
            }
        }
        return null;
    }

    /**
     * True only when either list holds a PURCHASED purchase containing this product id; pending
     * purchases do not count.
     */
    public boolean hasBought(String productId){
        return getPurchase(productId) != null;
    }

    /**
     * Checks in-app purchases first, then subscriptions, and returns the first purchase in
     * PURCHASED state whose product list contains productId. Both lists may still hold cached data
     * before any query finishes.
     */
    public Purchase getPurchase(String productId){
        if (inAppPurchases.getValue() != null){
            for (Purchase x : inAppPurchases.getValue()){
                if (x.getProducts().contains(productId) && x.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    return x;
                }
            }
        }
        if (subsPurchases.getValue() != null){
            for (Purchase x : subsPurchases.getValue()){
                if (x.getProducts().contains(productId) && x.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    return x;
                }
            }
        }
        return null;
    }

    /**
     * Ignores null and non-PURCHASED purchases such as pending ones. An unacknowledged purchase is
     * acknowledged and an acknowledged one is passed to the subclass, so a purchase acknowledged
     * here reaches handleAcknowledgedPurchase only when a later query sees it as acknowledged.
     */
    protected void handlePurchase(Purchase purchase) {
        if (purchase==null){
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
            return;
        }

        if (!purchase.isAcknowledged()) {
            acknowledgePurchase(purchase);
        } else {
            handleAcknowledgedPurchase(purchase);
        }
    }

    /**
     * Called for each acknowledged PURCHASED purchase on every query and every flow result, so the
     * same purchase arrives repeatedly and implementations must tolerate repeats.
     */
    protected abstract void handleAcknowledgedPurchase(Purchase p);

    /**
     * Sends one acknowledgement. On timeout, generic error, disconnection or unavailability it
     * waits 500 ms on the callback thread and retries once, reporting only a failed retry. Other
     * non-OK codes are reported without a retry.
     */
    protected void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                result -> {
                    switch (result.getResponseCode()){
                        case BillingResponseCode.SERVICE_TIMEOUT:
                        case BillingResponseCode.ERROR:
                        case BillingResponseCode.SERVICE_DISCONNECTED:
                        case BillingResponseCode.SERVICE_UNAVAILABLE:
                        case BillingResponseCode.BILLING_UNAVAILABLE:
                            // Try again:
                            try {
                                // Interruption only shortens the wait; the retry still follows.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // Nothing to do here.
                            }
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, result1 -> {
                                if (result1.getResponseCode() != BillingResponseCode.OK){
                                    if (useCrashlytics) {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception(
                                                "Error acknowledgePurchase INNER:" + TextUtils.join(",", purchase.getSkus()) + ":" + result1.getResponseCode() + ":" + result1.getDebugMessage()));
                                    }
                                }
                            });
                            break;
                        case BillingResponseCode.OK:
                            break;
                        default:
                            if (useCrashlytics) {
                                FirebaseCrashlytics.getInstance().recordException(new Exception(
                                        "Error acknowledgePurchase:" + TextUtils.join(",", purchase.getSkus()) + ":" + result.getResponseCode() + ":" + result.getDebugMessage()));
                            }
                            break;
                    }
                });
    }

    /**
     * Consumes a purchase.
     * @param purchaseToken
     */
    public void consumePurchase(String purchaseToken) {
        // Consuming lets a one-time product be bought again. OK and ITEM_NOT_OWNED are treated as
        // non-errors and any other code is reported. Nothing here refreshes the purchase lists,
        // which change only on the next query.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        ConsumeResponseListener listener = (billingResult, s) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK){
                // Handle the success of the consume operation.
            }else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_NOT_OWNED){
                // Ignore
            }else {
                if (useCrashlytics) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(
                            "Error consumePurchase:" + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage()));
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Called on the main thread right after the in-app list has been replaced; the default does
     * nothing.
     */
    protected void onInAppsUpdated(Context context){

    }

    protected void onSubsUpdated(Context context) {

    }

    /**
     * Should be called from activity to handle if some purchases have been made outside the app.
     */
    public void onResume(){
        // Queries only when the client is already connected; otherwise the next successful
        // connection runs the query instead.
        if (billingClient!=null && billingClient.isReady()){
            queryPurchases();
        }
    }

    /**
     * Exposed as read-only LiveData so callers can observe the list but not set it.
     */
    public LiveData<List<Purchase>> getInAppPurchases() {
        return inAppPurchases;
    }

    public LiveData<List<Purchase>> getSubsPurchases() {
        return subsPurchases;
    }

    /**
     * Returning null from either method skips that lookup; the list contents go straight into
     * QueryProductDetailsParams.
     */
    protected abstract List<QueryProductDetailsParams.Product> getInAppProductListToFetch();
    protected abstract List<QueryProductDetailsParams.Product> getSubsProductListToFetch();

    /**
     * Reads previous purchases from cache if any.
     * @param prefix
     * @param target
     */
    private void updateFromCache(String prefix, MutableLiveData<List<Purchase>> target){
        // Reads count entries, each a purchase JSON and signature pair, and feeds both into one
        // CRC32 in the order j0, s0, j1, s1 and so on, which must match updateCache's write order.
        // With ia_count at 2, keys ia_j0, ia_s0, ia_j1 and ia_s1 are read and the result is
        // compared with ia_cs.
        SharedPreferences sp = context.getSharedPreferences(PREF_PURCHASE_CACHE, Context.MODE_PRIVATE);
        int count = sp.getInt(prefix + "count", 0);
        if (count>0){
            CRC32 crc32 = new CRC32();
            List<Purchase> ret = new ArrayList<>();
            for (int i=0; i<count; i++){
                String j = sp.getString(prefix + "j" + i, null);
                crc32.update(j.getBytes());
                String s = sp.getString(prefix + "s" + i, null);
                crc32.update(s.getBytes());
                if (j!=null && s!=null){
                    try {
                        // A pair whose JSON does not parse is skipped and reported, but its bytes
                        // still count toward the checksum.
                        ret.add(new Purchase(j, s));
                    } catch (JSONException e) {
                        if (useCrashlytics) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error reading purchase cache:" + j));
                        }
                    }
                }
            }

            // The computed value is also the default, so when no checksum key is stored the check
            // passes.
            long sval = sp.getLong(prefix + "cs", crc32.getValue());
            if(sval == crc32.getValue()){
                // The whole list is published or none of it; a checksum mismatch leaves the
                // LiveData as it was.
                target.setValue(ret);
            }else{
                if (useCrashlytics) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Failed reading from purchase cache: wrong cs."));
                }
            }
        }
    }

    /**
     * Writes all purchases to cache.
     * @param prefix
     * @param data
     */
    private void updateCache(String prefix, List<Purchase> data){
        // All entries go through one editor, and apply at the end writes them asynchronously.
        SharedPreferences sp = context.getSharedPreferences(PREF_PURCHASE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

       // For a list of 3, this writes count 3, pairs j0/s0 to j2/s2, then the CRC over those six
       // strings in write order.
       if (data != null && data.size() != 0){
           CRC32 crc32 = new CRC32();
           e.putInt(prefix + "count", data.size());
           for (int i=0; i<data.size(); i++){
               e.putString(prefix + "j" + i, data.get(i).getOriginalJson());
               crc32.update(data.get(i).getOriginalJson().getBytes());
               e.putString(prefix + "s" + i, data.get(i).getSignature());
               crc32.update(data.get(i).getSignature().getBytes());
           }
           e.putLong(prefix + "cs", crc32.getValue());
       }else{
           // Only the count is reset. Older pair and cs keys stay, but are never read because
           // updateFromCache stops at count.
           e.putInt(prefix + "count", 0);
       }
        e.apply();
    }

    /**
     *
     * @param subname the subscription product id
     * @return the link to handle the subscription or null.
     */
    public String getHandleSubscriptionLink(String subname){
        // Returns null unless the product has a PURCHASED purchase. The link names the first
        // product of that purchase and its package, pointing at the Play Store's subscription
        // management page.
        Purchase p = getPurchase(subname);
        if (p==null){
            return null;
        }
        return "https://play.google.com/store/account/subscriptions?sku=" + p.getProducts().get(0) + "&package=" + p.getPackageName();
    }

    /**
     * Two independent async queries whose results are posted with postValue, since the callback
     * may be off the main thread. On failure the list stays null, and the lookup is retried on the
     * next successful connection only while both lists are null.
     */
    private void lookupProductDetails(){
        List<QueryProductDetailsParams.Product> inAppProductListToFetch = getInAppProductListToFetch();
        if (inAppProductListToFetch != null) {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(inAppProductListToFetch)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, productDetailsResult) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                            Log.d("BILLING", "lookupProductDetails got:" + productDetailsList.size());
                            for (ProductDetails s : productDetailsList) {
                                Log.d("BILLING", "lookupProductDetails found:" + s.getName());
                            }
                            // Process the result
                            inAppProductDetailsList.postValue(productDetailsList);
                        } else {
                            Log.d("BILLING", "lookupProductDetailsAsync. other=" + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                        }
                    });
        }

        List<QueryProductDetailsParams.Product> subsProductListToFetch = getSubsProductListToFetch();
        if (subsProductListToFetch != null) {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(subsProductListToFetch)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, productDetailsResult) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                            Log.d("BILLING", "lookupProductDetails got:" + productDetailsList.size());
                            for (ProductDetails s : productDetailsList) {
                                Log.d("BILLING", "lookupProductDetails found:" + s.getName());
                            }
                            // Process the result
                            subsProductDetailsList.postValue(productDetailsList);
                        } else {
                            Log.d("BILLING", "lookupProductDetailsAsync. other=" + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                        }
                    });
        }
    }

    /**
     * Launch a purchase from activity.
     * @param activity the current activity
     * @param inappId  the inapp id that must match a fetched product
     * @throws InvalidParameterException if id not found/matched
     */
    public void launchInAppBillingFlow(Activity activity, String inappId) throws InvalidParameterException {
        // Throws when the id is not in the loaded details, including before the lookup has
        // finished.
        ProductDetails pd = getProductDetails(inappId);
        if (pd == null){
            throw new InvalidParameterException("Product " + inappId + " not found");
        }
        launchBillingFlowRaw(activity, pd, null, null);
    }

    /**
     * Requires both the product and a base plan whose id equals offerId; the offer token of that
     * base plan's first matching offer is passed to the flow.
     */
    public void launchSubsBillingFlow(Activity activity, String subsId, String offerId) throws InvalidParameterException {
        ProductDetails pd = getProductDetails(subsId);
        if (pd == null){
            throw new InvalidParameterException("Product " + subsId + " not found");
        }
        ProductDetails.SubscriptionOfferDetails subsDetails = getSubscriptionOfferDetails(subsId, offerId);
        if (subsDetails == null){
            throw new InvalidParameterException(offerId + " not found in " + pd);
        }

        launchBillingFlowRaw(activity, pd, subsDetails.getOfferToken(), null);
    }

    /**
     * Direct call to launch a purchase from activity.
     * @param activity the current activity
     * @param inappDetails the details of the purchase
     */
    public void launchBillingFlowRaw(Activity activity, ProductDetails inappDetails, String offerToken, String obfuscatedId) {
        // Starting a connection does not wait for it. The launch below still uses the client as it
        // is, and a non-OK result is reported at the end.
        if (!billingClient.isReady()){
            connectBillingClient();
        }
        
        // Null details return quietly, after any reconnect has already been started.
        if (inappDetails == null){
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(inappDetails);

        if (offerToken!=null) {
            productDetailsParams.setOfferToken(offerToken);
        }

        // Exactly one product goes into each flow.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Arrays.asList(productDetailsParams.build());
        BillingFlowParams.Builder bfp = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);
        // The account id is attached only when given.
        if (obfuscatedId != null) {
            bfp.setObfuscatedAccountId(obfuscatedId);
        }
        BillingFlowParams billingFlowParams = bfp.build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        // On OK the outcome arrives later through purchasesUpdatedListener.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            // The response wil be in the purchasesUpdatedListener
        } else {
            if (useCrashlytics) {
                FirebaseCrashlytics.getInstance().recordException(new Exception(
                        "Error launchBillingFlow:" + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage()));
            }
        }
    }

    /**
     * Returns the mutable holder itself, so callers can also set it. That affects both
     * getProductDetails and the lookup-on-connect check.
     */
    public MutableLiveData<List<ProductDetails>> getInAppProductDetailsList() {
        return inAppProductDetailsList;
    }

    public MutableLiveData<List<ProductDetails>> getSubsProductDetailsList() {
        return subsProductDetailsList;
    }
}
