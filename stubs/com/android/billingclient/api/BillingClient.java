// Stand-in for Google Play Billing: a billing service is not rebuilt, and the library version this code needs is not served here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client of the Play store. The store sells the products listed in store.json beside this file
 * and keeps the purchases made in it, for every client of the app. Answers come on the main
 * thread, after the call returns, as Play's do.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Unpaid: every purchase flow is answered as cancelled by the user. Only tests turn it. */
    private static boolean paid = false;
    private static JSONArray products = null;
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static int orderCount = 0;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub; Play's builder keeps it to reach the store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub; in Play Billing this turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static synchronized JSONArray products() {
        if (products == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("store.json")) {
                products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("store.json can't be read", e);
            }
        }
        return products;
    }

    private static JSONObject product(String productId, String type) {
        JSONArray all = products();
        for (int i = 0; i < all.length(); i++) {
            JSONObject product = all.optJSONObject(i);
            if (product.optString("productId").equals(productId) && product.optString("type").equals(type)) {
                return product;
            }
        }
        return null;
    }

    private static JSONObject purchaseOf(String productId) {
        for (JSONObject purchase : purchases) {
            if (Purchase.productIds(purchase).contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private static JSONObject purchaseByToken(String purchaseToken) {
        for (JSONObject purchase : purchases) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static List<Purchase> purchasesOfType(String type) {
        List<Purchase> list = new ArrayList<>();
        try {
            for (JSONObject purchase : purchases) {
                if (purchase.optString("productType").equals(type)) {
                    list.add(new Purchase(purchase.toString(), ""));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * Always answers OK on the next main-looper turn without contacting any service, unlike Play,
     * which binds to the store and can answer with an error or disconnect later.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers with the details of the asked products that the store lists. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> details = new ArrayList<>();
        try {
            for (QueryProductDetailsParams.Product asked : params.getProductList()) {
                JSONObject product = product(asked.getProductId(), asked.getProductType());
                if (product != null) {
                    details.add(new ProductDetails(product.toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener skuListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            JSONObject product = product(sku, params.getSkuType());
            if (product != null) {
                details.add(new SkuDetails(product.toString()));
            }
        }
        mainHandler.post(() -> skuListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /**
     * Shows the purchase screen of the first product. A product still owned can't be bought again.
     * Unpaid, the user leaves the screen; paid, the store records the purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.getProductDetailsParamsList().get(0).getProductDetails();
        if (purchaseOf(details.getProductId()) != null) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        if (!paid) {
            // Unpaid, no screen is shown and the listener always hears USER_CANCELED; Play shows
            // its purchase screen and reports what the user did.
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        try {
            JSONObject record = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orderCount))
                    .put("productIds", new JSONArray().put(details.getProductId()))
                    .put("productType", details.getProductType())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false)
                    .put("developerPayload", "");
            purchases.add(record);
            final Purchase purchase = new Purchase(record.toString(), "");
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK);
    }

    /** Removes the purchase, so its product can be bought again. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        JSONObject purchase = purchaseByToken(params.getPurchaseToken());
        purchases.remove(purchase);
        final int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        mainHandler.post(() -> consumeListener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        JSONObject purchase = purchaseByToken(params.getPurchaseToken());
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            try {
                purchase.put("acknowledged", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            code = BillingResponseCode.OK;
        }
        final BillingResult answer = result(code);
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(answer));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> owned = purchasesOfType(params.getProductType());
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    /**
     * Lists only the purchases still held, so consumed ones disappear; Play's history keeps the
     * latest purchase of each product even after it is consumed.
     */
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener historyListener) {
        final List<PurchaseHistoryRecord> history = new ArrayList<>();
        try {
            for (Purchase purchase : purchasesOfType(params.getProductType())) {
                history.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), history));
    }
}
