/*
 * Connects Google Play Billing to a Cocos JavaScript layer through one shared instance, which init
 * stores and every static entry point uses, so init must run first. iapInit starts the connection
 * and onBillingSetupFinished marks billing as ready. iapRefresh loads product names and ids from a
 * bundled config file, asks the store for their details, and onProductDetailsResponse attaches
 * them. iappurchase launches the purchase flow, onPurchasesUpdated records the result, and
 * iapfinishTransaction consumes or acknowledges it. Each outcome reaches JavaScript through
 * callCallback as a call on the object named by callback, run on the GL thread.
 */
package eu.fenririo.cocos_iap;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.text.StringEscapeUtils;
import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every billing listener itself, so the same object is passed to each asynchronous
 * billing call and all results come back through its own callback methods.
 */
public class cocos_iap extends SDKClass  implements
        PurchasesUpdatedListener,
        BillingClientStateListener,
        PurchaseHistoryResponseListener,
        ConsumeResponseListener,
        AcknowledgePurchaseResponseListener,
        ProductDetailsResponseListener
{

    /**
     * Set by init; the static entry points read it without checking, so they may only be called
     * after init.
     */
    static public cocos_iap instance = null;
    /**
     * Name of the JavaScript object whose methods callCallback invokes; with the default, a
     * success becomes cc.IAP.onSuccess("..."). initCallbackString replaces it.
     */
    public static String callback = "cc.IAP";

    private BillingClient billingClient = null;
    /**
     * Guards mPurchaseList in addPurchaseList, sortPurchaseList and findPurchaseBySku, which run
     * on billing callback threads.
     */
    private ReentrantLock mPurchaseListLock;
    /**
     * Holds only PURCHASED purchases, one per order id, newest first after each sortPurchaseList.
     */
    private List<Purchase> mPurchaseList;
    /**
     * Set by iappurchase before the flow starts; the cancel and failure callbacks send its json
     * because the billing result carries no product.
     */
    private ProductInfo lastPurchasedProduct;
    private List purchaseHistory;
    /**
     * Keyed by the item name from the config file; each value holds the store product id, so
     * lookups by id scan all values.
     */
    private ConcurrentHashMap<String, ProductInfo> mProductMap;

    public static final String TAG = "cocos_iap";
    /**
     * True only between a successful setup and a disconnect; iapInit and iapRefresh read it to
     * decide whether to connect first.
     */
    private boolean billingIsOk = false;
    private Context ctx;
    private int purchaseHistoryFlag;

    public cocos_iap()
    {
        // The lock and list are created here rather than in init, so they exist before any billing
        // callback can arrive.
        mPurchaseListLock = new ReentrantLock();
        mPurchaseList = new Vector<>();
        mProductMap = new ConcurrentHashMap<>();

    }


    /**
     * Builds the client with this object as the purchase listener and allows pending purchases,
     * but does not connect; iapInit starts the connection.
     */
    public void init(Context ctx)
    {
        Log.d(TAG, "init");
        super.init(ctx);
        this.ctx = ctx;
        instance = this;

        // Pending purchases reach onPurchasesUpdated too, but only PURCHASED ones are stored or
        // reported as successes.
        billingClient = BillingClient
                .newBuilder(ctx)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * name is the config key, id the store product id, and type 0 marks a consumable in-app item.
     * details and json stay null until a product details response for that id arrives.
     */
    static class ProductInfo
    {
        public ProductDetails details;
        public String name;
        public String id;
        public int type;
        public String json;
    }

    /**
     * Lifecycle hooks only log and forward to the base class; billing state is kept across pause
     * and resume.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Skips anything not PURCHASED, then removes every stored purchase with the same order id
     * before appending the new one. The backwards scan keeps unvisited indices valid while
     * removing. Example: stored [A(order 1), B(order 2)] plus incoming A' with order 1 gives [B,
     * A'], which the sort then reorders by time. Exceptions are swallowed and the lock is released
     * in finally; sorting takes the lock again afterwards.
     */
    private void addPurchaseList(List<Purchase> purchaseList) {
        if (purchaseList != null) {
            mPurchaseListLock.lock();
            try {
                for (Purchase purchase : purchaseList) {
                    if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState()) {
                        continue;
                    }
                    // remove duplicated one
                    for (int index = mPurchaseList.size() - 1; index >= 0; index--) {
                        Purchase existPurchase = mPurchaseList.get(index);
                        if (existPurchase.getOrderId().equals(purchase.getOrderId())) {
                            mPurchaseList.remove(index);
                        }
                    }
                    mPurchaseList.add(purchase);
                }
            } catch (Exception e) {
            }finally {
                mPurchaseListLock.unlock();
            }
            sortPurchaseList();
        }
    }

    /**
     * Sorts by purchase time in descending order. For times 100 and 200 the difference is -100,
     * which returns 1, so the 200 purchase comes first. findPurchaseBySku relies on this order to
     * return the newest match.
     */
    private void sortPurchaseList() {
        mPurchaseListLock.lock();
        try {
            // newest purchase first
            Collections.sort(mPurchaseList, new Comparator() {
                public int compareByTime(Purchase lhs, Purchase rhs) {
                    long difference = lhs.getPurchaseTime() - rhs.getPurchaseTime();
                    if (difference < 0)
                        return 1;
                    else if (difference > 0)
                        return -1;
                    else
                        return 0;
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByTime((Purchase)lhs, (Purchase)rhs);
                }
            });

        } catch (Exception e) {
        }finally {
            mPurchaseListLock.unlock();
        }
    }

    /**
     * On a non-OK code, sends onProductRequestFailure with text such as "6 error" and stops.
     * Otherwise it builds one JSON object per returned product. Only products whose id matches a
     * configured entry get their details and json stored and are added to the array. If no product
     * matches, the success callback receives "[]".
     */
    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        Log.d(TAG, "onProductDetailsResponse");

        // get some kind of fail callback
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            callCallback("onProductRequestFailure", getDescriptionOfError(billingResult.getResponseCode()));
            return;
        }

        JSONArray jsonArray = new JSONArray();

        for (ProductDetails productDetails: list) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", productDetails.getProductId());
                // The empty receipt and transaction fields give product entries the same keys that
                // onPurchasesUpdated fills for real purchases.
                jsonObject.put("receipt", "");
                jsonObject.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                // Prices come in micros, so 990000 becomes 0.99.
                jsonObject.put("priceValue", (float) productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1E06);
                jsonObject.put("description", productDetails.getDescription());
                jsonObject.put("receiptCipheredPayload", "");
                jsonObject.put("title", productDetails.getTitle());
                jsonObject.put("currencyCode", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                jsonObject.put("transactionID", "");
                ProductInfo productInfo = getProductBySKU(productDetails.getProductId());
                if (productInfo != null) {
                    jsonObject.put("name", productInfo.name);
                    productInfo.details = productDetails;
                    productInfo.json = jsonObject.toString();

                    // Unknown product ids are left out of the result sent to JavaScript.
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                // A JSON error skips only this product; the others are still reported.
                e.printStackTrace();
            }
        }

        callCallback("onProductRequestSuccess", jsonArray.toString());
    }

    /**
     * Acknowledgement results are only logged; JavaScript gets no callback for them.
     */
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        Log.d(TAG, "Acknowledga product response code:" + billingResult.getResponseCode());
    }

    /**
     * On OK, stores the purchases first so iapfinishTransaction can find them, then sends one
     * onSuccess per PURCHASED entry. Each payload carries the purchase's original JSON as receipt,
     * its signature and its order id. Price fields are added only when product details are loaded,
     * and name only when the product is configured. Only the first product id of each purchase is
     * used.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.d(TAG, "onPurchasesUpdated");

        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            instance.addPurchaseList(list);

            for (Purchase purchase: list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        ProductInfo product = getProductBySKU(purchase.getProducts().get(0));

                        if (product != null
                                && product.details != null) {
                            jsonObject.put("currencyCode", product.details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                            jsonObject.put("description", product.details.getDescription());
                            jsonObject.put("price", product.details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                            jsonObject.put("priceValue", (float) product.details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1E06);
                        }

                        if (product != null) {
                            jsonObject.put("name", product.name);
                        }
                        jsonObject.put("id", purchase.getProducts().get(0));
                        jsonObject.put("receiptCipheredPayload", purchase.getSignature());
                        jsonObject.put("receipt", purchase.getOriginalJson());
                        jsonObject.put("transactionID", purchase.getOrderId());
                        callCallback("onSuccess", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            // Cancel and failure report the last product requested through iappurchase.
            callCallback("onCanceled", lastPurchasedProduct.json);
        }
        else {
            callCallback("onFailure", lastPurchasedProduct.json, getDescriptionOfError(billingResult.getResponseCode()));
        }
    }

    /**
     * Maps a billing response code to text and prefixes the number for anything but OK. ERROR (6)
     * gives "6 error", an unlisted code such as 99 gives "99 error", and OK gives "".
     */
    private String getDescriptionOfError(int error) {
        String description = "";
        switch (error) {
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                description = "feature not support";
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                description = "service disconnected";
                break;
            case BillingResponseCode.OK:
                description = "";
                break;
            case BillingResponseCode.USER_CANCELED:
                description = "user canceled";
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                description = "service unavailable";
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                description = "billing unavailable";
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                description = "item unavailable";
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                description = "developer error";
                break;
            case BillingResponseCode.ERROR:
                description = "error";
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                description = "item already owned";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                description = "item not owned";
                break;
            default:
                description = "error";
                break;
        }

        if (error != BillingResponseCode.OK) {
            description = error + " " + description;
        }

        return description;
    }

    /**
     * Consume results are only logged; JavaScript gets no callback for them.
     */
    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
        Log.d(TAG, "Consume product response code:" + billingResult.getResponseCode() + " : " + s);
    }

    /**
     * Only clears the flag; nothing reconnects here, so the next iapInit or iapRefresh starts a
     * new connection.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        billingIsOk = false;

    }

    /**
     * A non-OK setup leaves billingIsOk false, so the next iapInit tries again.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished");
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            billingIsOk = true;
        }
    }

    /**
     * Receives results from both iaprestore and iapgetPurchaseHistory; the latter queries twice,
     * so this runs once per product type. Non-OK results are dropped silently. Each record is
     * reduced to its token, first product id, time and payload, and the list is wrapped as
     * {"purchaseHistory":[...]}. An empty history sends no callback at all.
     */
    @Override
    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
        Log.d(TAG, "onPurchaseHistoryResponse");
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            return;
        }

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            PurchaseHistoryRecord purchase = list.get(i);
            JSONObject obj = new JSONObject();
            try {
                obj.put("purchaseToken", purchase.getPurchaseToken());
                obj.put("productId", purchase.getProducts().get(0));
                obj.put("purchaseTime", purchase.getPurchaseTime());
                obj.put("developerPayload", purchase.getDeveloperPayload());
                jsonArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (jsonArray.length() > 0) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("purchaseHistory", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callCallback("onPurchaseHistory", jo.toString());
        }
    }

    /**
     * The connection result arrives later in onBillingSetupFinished, so calls made right after
     * this still see billing as not ready.
     */
    public static void iapInit() {
        Log.d(TAG, "iapInit");
        if (!cocos_iap.instance.billingIsOk) {
            Log.d(TAG, "start connecting");
            cocos_iap.instance.billingClient.startConnection(cocos_iap.instance);
        }
    }
    /**
     * Affects only callbacks dispatched after the change.
     */
    public static void initCallbackString(String cb) {
        cocos_iap.callback = cb;
    }
    /**
     * If billing is not ready, this starts connecting and returns without querying, so the caller
     * must call it again after setup. Otherwise it rebuilds mProductMap from the config, shaped as
     * {"android":{"iap":{"items":{"coins":{"id":"..."}}}}}, and requests details for every entry.
     */
    public static void iapRefresh() {
        Log.d(TAG, "iapRefresh");

        if (!instance.billingIsOk) {
            iapInit();
            return;
        }

        // Clearing first drops entries and loaded details from an earlier refresh before the
        // config is read again.
        instance.mProductMap.clear();

        String sdkbox_config = instance.getJson(instance.ctx, "assets/sdkbox_config.json");

        try {
            JSONObject jsonObject = new JSONObject(sdkbox_config);
            JSONObject aPlatformIAPConfig = jsonObject.getJSONObject("android");
            // org.json getJSONObject throws JSONException when a key is missing, so a missing
            // section ends in the catch below and keeps whatever items were already added.
            if (aPlatformIAPConfig != null) {
                aPlatformIAPConfig = aPlatformIAPConfig.getJSONObject("iap");
                if (aPlatformIAPConfig != null) {
                    aPlatformIAPConfig = aPlatformIAPConfig.getJSONObject("items");
                    if (aPlatformIAPConfig != null) {

                        for (Iterator<String> it = aPlatformIAPConfig.keys(); it.hasNext(); ) {
                            String key = it.next();
                            Log.d(TAG, "iapRefresh. got item " + key);
                            JSONObject obj = aPlatformIAPConfig.getJSONObject(key);
                            if (obj != null && obj.has("id")) {
                                ProductInfo product = new ProductInfo();
                                product.name = key;
                                product.id = obj.getString("id");
                                // Every configured item gets type 0, so isConsumable treats all of
                                // them as consumable.
                                product.type = 0;
                                instance.mProductMap.put(key, product);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();

        // All products are queried as in-app products.
        for (ProductInfo productInfo: instance.mProductMap.values()) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productInfo.id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        Log.d(TAG, "iapRefresh. quering products");
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        // Results arrive in onProductDetailsResponse, which fills details and json in the map
        // entries built above.
        instance.billingClient.queryProductDetailsAsync(queryProductDetailsParams, instance);
    }

    /**
     * Concatenates the file's lines without separators, which is enough for JSON because line
     * breaks there are only whitespace. On a read error the partial content is dropped and "" is
     * returned, so parsing in iapRefresh throws and no products are loaded.
     */
    private String getJson(Context ctx, String path) {
        StringBuilder content = new StringBuilder();
        AssetManager assetManager = ctx.getAssets();
        try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(path)));
            String line;
            while ((line = bf.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            content.delete(0, content.length());
        }
        return content.toString().trim();
    }

    /**
     * Returns the first entry whose product id matches ignoring case, or null when none does.
     */
    private ProductInfo getProductBySKU(String sku) {
        Collection<ProductInfo> prods = mProductMap.values();
        Iterator<ProductInfo> iterator = prods.iterator();
        while(iterator.hasNext()){
            ProductInfo prod = iterator.next();
            if (prod.id.equalsIgnoreCase(sku)) {
                return prod;
            }
        }

        return null;
    }

    /**
     * Returns "" rather than null when no name matches, so callers fall back to treating the input
     * as a product id.
     */
    private String getSkuByName(String name) {
        Collection<ProductInfo> prods = mProductMap.values();
        Iterator<ProductInfo> iterator = prods.iterator();
        while(iterator.hasNext()){
            ProductInfo prod = iterator.next();
            if (prod.name.equalsIgnoreCase(name)) {
                return prod.id;
            }
        }

        return "";
    }

    /**
     * Returns "" for an id that is not configured.
     */
    private String getSkuType(String sku) {
        Collection<ProductInfo> prods = mProductMap.values();
        Iterator<ProductInfo> iterator = prods.iterator();
        while(iterator.hasNext()){
            ProductInfo prod = iterator.next();
            if (prod.id.equalsIgnoreCase(sku)) {
                // types 0 and 1 are in-app products, anything else is a subscription
                if (prod.type != 0 && prod.type != 1) {
                    return "subs";
                }
                return "inapp";
            }
        }

        return "";
    }

    /**
     * Accepts either a config name or a product id, trying the name first. The product must be
     * configured and already have details from iapRefresh. If the flow cannot start, onFailure is
     * sent at once; otherwise the outcome arrives later in onPurchasesUpdated.
     */
    public static void iappurchase(String strProduct) {
        Log.d(TAG, "iappurchase");
        if (instance.billingClient == null
            || !instance.billingClient.isReady()) {
            Log.w(TAG, "billingClient is null or not ready");
            return;
        }

        String sku = instance.getSkuByName(strProduct);
        if (sku.length() == 0) {
            sku = strProduct;
        }

        ProductInfo productInfo = instance.getProductBySKU(sku);
        if (productInfo == null) {
            Log.e(TAG, "can't find product:" + sku + " type");
            return;
        }

        // Recorded before launching so onPurchasesUpdated can name the product on cancel or
        // failure.
        instance.lastPurchasedProduct = productInfo;
        String offerToken = "";
        // Only subscription products have offer details; for in-app products the token stays "".
        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productInfo.details.getSubscriptionOfferDetails();
        if (offerDetails != null) {
            offerToken = offerDetails.get(0).getOfferToken();
        }

        ArrayList<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productInfo.details)
                        .setOfferToken(offerToken)
                        .build()
        );

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(list)
                .build();
        BillingResult result = instance.billingClient.launchBillingFlow((Cocos2dxActivity)instance.ctx, flowParams);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            callCallback("onFailure", instance.lastPurchasedProduct.json, instance.getDescriptionOfError(responseCode));
        }
    }

    /**
     * Ignores a null or empty token. The result is only logged, in onConsumeResponse.
     */
    private synchronized void consumProductByToken(final String token) {
        if (token == null || token.length() == 0) {
            return;
        }
        Log.w(TAG, "consumProductByToken : " + token);

        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token);
        billingClient.consumeAsync(consumeParams.build(), this);
    }

    /**
     * Lowercases the id with the root locale and looks for an exact match in each purchase's
     * product list. Because the list is sorted newest first, the most recent matching purchase is
     * returned. Example: "Coins_100" matches a purchase listing "coins_100"; null means none
     * matched.
     */
    private Purchase findPurchaseBySku(final String sku) {
        mPurchaseListLock.lock();
        Purchase foundPurchase = null;
        try {
            for (Purchase purchase : mPurchaseList) {
                if (purchase.getSkus().contains(sku.toLowerCase(Locale.ROOT))) {
                    foundPurchase = purchase;
                    break;
                }
            }

        } catch (Exception e) {
        }finally {
            mPurchaseListLock.unlock();
        }

        return foundPurchase;
    }

    /**
     * Ignores a null or empty token; the result goes to onAcknowledgePurchaseResponse.
     */
    private synchronized void acknowledgeProductByToken(final String token) {
        if (token == null || token.length() == 0) {
            return;
        }

        AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token);
        billingClient.acknowledgePurchase(acknowledgePurchaseParamsBuilder.build(), this);
    }

    /**
     * productType is passed to the billing library unchanged, for example "inapp" or "subs";
     * results go to onPurchaseHistoryResponse.
     */
    public static void iaprestore(String productType) {
        Log.d(TAG, "ipaRestore");
        instance.billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(productType)
                        .build(),
                instance
        );
    }

    /**
     * Queries in-app and subscription history separately, so onPurchaseHistoryResponse can fire
     * twice, once per type.
     */
    public static void iapgetPurchaseHistory() {
        Log.d(TAG, "iapgetPurchaseHistory");
        if (instance.billingClient == null
                || !instance.billingClient.isReady()) {
            Log.w(TAG, "billingClient is null or not ready");
            return;
        }

        if (instance.purchaseHistory == null) {
            instance.purchaseHistory = new Vector<>();
        } else {
            instance.purchaseHistory.clear();
        }
        instance.purchaseHistoryFlag = 0;

        instance.billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                instance
        );
        instance.billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                instance
        );
    }

    /**
     * Asks the store for currently owned in-app purchases and merges them into the stored list. It
     * then resolves a config name to its product id and picks the newest matching purchase. Type 0
     * products are consumed and anything else is acknowledged; the outcome is only logged.
     */
    public static void iapfinishTransaction(final String productID) {
        Log.d(TAG, "iapfinishTransaction: " + productID);

        if (instance.billingClient == null
                || !instance.billingClient.isReady()) {
            Log.w(TAG, "billingClient is null or not ready");
            return;
        }

        if (productID == null || productID.length() == 0) {
            Log.w(TAG, "no sku");
           return;
        }

        instance.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    // Starts as the given value and is replaced by the product id when the value
                    // matches a config name.
                    String sku = productID;
                    if (purchases != null && purchases.size() > 0) {
                        instance.addPurchaseList(purchases);
                    }

                    String tmpSku = instance.getSkuByName(productID);
                    if (tmpSku.length() != 0) {
                        sku = tmpSku;
                    }

                    Purchase purchase = instance.findPurchaseBySku(sku);

                    if (purchase == null) {
                        Log.w(TAG, "cant find purchase");
                        return;
                    }

                    // A product id not present in the config is not consumable, so its purchase is
                    // acknowledged.
                    if (instance.isConsumable(sku)) {
                        Log.w(TAG, "consuming : " + purchase.getPurchaseToken());
                        instance.consumProductByToken(purchase.getPurchaseToken());
                    }
                    else {
                        Log.w(TAG, "ack : " + purchase.getPurchaseToken());
                        instance.acknowledgeProductByToken(purchase.getPurchaseToken());
                    }
                }
        );
    }

    /**
     * Always consumes, whatever the product type.
     */
    public static void iapfinishTransactionByToken(final String token) {
        Log.d(TAG, "iapfinishTransactionByToken " + token);
        instance.consumProductByToken(token);
    }

    /**
     * True only for a configured product with type 0; unknown ids give false.
     */
    private boolean isConsumable(String sku) {
        Collection<ProductInfo> prods = mProductMap.values();
        Iterator<ProductInfo> iterator = prods.iterator();
        while(iterator.hasNext()) {
            ProductInfo prod = iterator.next();
            if (prod.id.equalsIgnoreCase(sku)) {
                return prod.type == 0;
            }
        }
        return false;
    }

    /**
     * A missing client or an empty list is answered at once with a built result and a null list;
     * only a non-empty list reaches the store.
     */
    private void querySkuDetails(List skuList, String type, SkuDetailsResponseListener listener) {
        if (billingClient == null) {
            listener.onSkuDetailsResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.ERROR)
                    .setDebugMessage(getDescriptionOfError(BillingResponseCode.ERROR))
                    .build(), null
            );
        } else if (skuList.size() == 0) {
            listener.onSkuDetailsResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.OK)
                    .setDebugMessage("")
                    .build(), null
            );
        } else {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList).setType(type).build();
            billingClient.querySkuDetailsAsync(params, listener);
        }
    }

    /**
     * The JavaScript engine is driven from the GL thread, so the call is posted there; with the
     * default name this evaluates cc.IAP.onCanceled().
     */
    static void callCallback(final String method) {
        // Note: call on GL Thread
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + method + "()");
            }
        });
    }

    /**
     * The argument is escaped with escapeEcmaScript so quotes inside JSON stay inside the string
     * literal; {"id":"x"} arrives as one string argument that JavaScript must parse.
     */
    static void callCallback(final String method, final String arg) {
        // Note: call on GL Thread
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + method + "(\"" + StringEscapeUtils.escapeEcmaScript(arg) + "\")");
            }
        });
    }

    /**
     * Both arguments are escaped and passed as separate string literals, as in
     * onFailure(productJson, "6 error").
     */
    static void callCallback(final String method, final String arg1, final String arg2) {
        // Note: call on GL Thread
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + method
                        + "(\"" + StringEscapeUtils.escapeEcmaScript(arg1)
                        + "\",\"" + StringEscapeUtils.escapeEcmaScript(arg2) + "\")");
            }
        });
    }

    /**
     * Same as the two-argument form with a third escaped string; the last separator also contains
     * a space, which JavaScript ignores.
     */
    static void callCallback(final String method, final String arg1, final String arg2, final String arg3) {
        // Note: call on GL Thread
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + method
                        + "(\"" + StringEscapeUtils.escapeEcmaScript(arg1)
                        + "\",\"" + StringEscapeUtils.escapeEcmaScript(arg2)
                        + "\", \"" + StringEscapeUtils.escapeEcmaScript(arg3) + "\")");
            }
        });
    }
}
