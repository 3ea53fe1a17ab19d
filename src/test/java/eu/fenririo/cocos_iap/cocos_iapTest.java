/*
 * Tests the in-app purchase bridge cocos_iap against the billing client stub. The stub's store
 * lists products from store.json and keeps purchases in static fields. Before each test the store
 * is emptied and set unpaid, and the bridge is started with callbacks on cc.IAP and refreshed; the
 * scripts produced so far are then dropped. Each test calls the bridge as JavaScript would, lets
 * the main looper deliver the store's answers, and decodes the one script heard. restored() reads
 * what the store still holds through iaprestore.
 */
package eu.fenririo.cocos_iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;

import eu.fenririo.HostTest;
import eu.fenririo.utils.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class cocos_iapTest extends HostTest {

    @Before
    public void emptyUnpaidStore() throws Exception {
        // purchases is static and final in the stub, so it is emptied in place; the products
        // cached from store.json stay loaded.
        Field purchases = BillingClient.class.getDeclaredField("purchases");
        purchases.setAccessible(true);
        ((List<?>) purchases.get(null)).clear();
        setStatic(BillingClient.class, "paid", false);
        cocos_iap.initCallbackString("cc.IAP");
        cocos_iap.iapInit();
        // Lets the connection answer posted by iapInit run, so the refresh that follows finds a
        // ready client.
        idle();
        cocos_iap.iapRefresh();
        // Discards the product list from that refresh, so each test starts hearing nothing.
        scripts();
    }

    private static void paid() throws Exception {
        setStatic(BillingClient.class, "paid", true);
    }

    /** The arguments of a script that makes the given call, unescaped. */
    private static String args(String script, String call) {
        String prefix = call + "(\"";
        assertTrue(script, script.startsWith(prefix));
        // Strips the call prefix and the closing two characters, then undoes JavaScript escaping.
        // For example, cc.IAP.onCanceled("{\"id\":\"coins_100\"}") gives {"id":"coins_100"}. For a
        // two-argument script the result still holds the separator "," between the arguments.
        return StringEscapeUtils.unescapeEcmaScript(script.substring(prefix.length(), script.length() - 2));
    }

    /** The arguments of the one script heard, which must make the given call. */
    private String heard(String call) {
        List<String> scripts = scripts();
        // Exactly one script is expected; on failure the message shows every script heard.
        assertEquals(scripts.toString(), 1, scripts.size());
        return args(scripts.get(0), call);
    }

    private String buy(String product) throws Exception {
        cocos_iap.iappurchase(product);
        // The success payload holds a "receipt" field that is itself a JSON string, so it is
        // parsed a second time to reach purchaseToken.
        return new JSONObject(new JSONObject(heard("cc.IAP.onSuccess")).getString("receipt")).getString("purchaseToken");
    }

    /** What the store still holds for in-app products, as JavaScript hears it from iaprestore. */
    private List<String> restored() throws Exception {
        cocos_iap.iaprestore(BillingClient.ProductType.INAPP);
        List<String> scripts = scripts();
        List<String> ids = new ArrayList<>();
        // No script counts as nothing held, the same as an empty history.
        if (!scripts.isEmpty()) {
            JSONArray history = new JSONObject(args(scripts.get(0), "cc.IAP.onPurchaseHistory")).getJSONArray("purchaseHistory");
            for (int i = 0; i < history.length(); i++) {
                ids.add(history.getJSONObject(i).getString("productId"));
            }
        }
        return ids;
    }

    @Test
    public void refreshConnectsFirstThenListsConfiguredProducts() throws Exception {
        // Restarts the bridge with a new client that has not connected yet, and sends callbacks to
        // cc.shop instead of cc.IAP.
        new cocos_iap().init(activity);
        cocos_iap.initCallbackString("cc.shop");
        cocos_iap.iapRefresh();
        // The first refresh on the new bridge yields no script; scripts() runs the looper, so by
        // the second refresh the products are listed.
        assertEquals(Collections.emptyList(), scripts());

        cocos_iap.iapRefresh();
        JSONArray products = new JSONArray(heard("cc.shop.onProductRequestSuccess"));
        assertEquals(2, products.length());
        for (int i = 0; i < 2; i++) {
            JSONObject product = products.getJSONObject(i);
            // The two products may come in either order, so each is recognised by its configured
            // name.
            if (product.getString("name").equals("coins")) {
                assertEquals("coins_100", product.getString("id"));
                assertEquals("100 coins", product.getString("title"));
                assertEquals("A bag of 100 coins", product.getString("description"));
                assertEquals("€0.99", product.getString("price"));
                // priceValue is the numeric form of the displayed price "€0.99".
                assertEquals(0.99, product.getDouble("priceValue"), 1e-9);
                assertEquals("EUR", product.getString("currencyCode"));
            } else {
                assertEquals("hints", product.getString("name"));
                assertEquals("hints_10", product.getString("id"));
            }
        }
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        // The unpaid store answers USER_CANCELED, which the bridge reports as onCanceled with the
        // product's JSON; nothing stays in the store.
        cocos_iap.iappurchase("coins");
        JSONObject product = new JSONObject(heard("cc.IAP.onCanceled"));
        assertEquals("coins_100", product.getString("id"));
        assertEquals(Collections.emptyList(), restored());
    }

    @Test
    public void productFoundByIdWhenNoNameMatchesAndUnknownOneIgnored() throws Exception {
        // "hints_10" is no configured name but is an id, so the product is found by id; "gold"
        // matches neither, and no script at all follows.
        cocos_iap.iappurchase("hints_10");
        assertEquals("hints", new JSONObject(heard("cc.IAP.onCanceled")).getString("name"));
        cocos_iap.iappurchase("gold");
        assertEquals(Collections.emptyList(), scripts());
    }

    @Test
    public void paidPurchaseSucceedsAndFinishingConsumesIt() throws Exception {
        paid();
        cocos_iap.iappurchase("coins");
        JSONObject purchase = new JSONObject(heard("cc.IAP.onSuccess"));
        assertEquals("coins", purchase.getString("name"));
        assertEquals("coins_100", purchase.getString("id"));
        assertEquals("€0.99", purchase.getString("price"));
        assertFalse(purchase.getString("transactionID").isEmpty());
        assertEquals(Arrays.asList("coins_100"), restored());

        // Finishing by product name consumes the held purchase; idle delivers the consume answer
        // before restored() asks the store.
        cocos_iap.iapfinishTransaction("coins");
        idle();
        assertEquals(Collections.emptyList(), restored());
    }

    @Test
    public void ownedProductFailsWithErrorText() throws Exception {
        paid();
        buy("coins");
        cocos_iap.iappurchase("coins");
        // Buying an owned product makes the stub return ITEM_ALREADY_OWNED (7). The regex drops
        // everything up to the last "," between arguments, leaving the code followed by its text.
        assertEquals("7 item already owned", heard("cc.IAP.onFailure").replaceAll("^.*\",\"", ""));
    }

    @Test
    public void finishByTokenConsumes() throws Exception {
        paid();
        String token = buy("hints");
        // Consumes by the purchase token taken from the receipt, without naming the product.
        cocos_iap.iapfinishTransactionByToken(token);
        idle();
        assertEquals(Collections.emptyList(), restored());
    }

    @Test
    public void finishWithEmptyIdOrWithoutPurchaseConsumesNothing() throws Exception {
        paid();
        buy("hints");
        // An empty id and a product with no held purchase both consume nothing, so hints_10 is
        // still held.
        cocos_iap.iapfinishTransaction("");
        cocos_iap.iapfinishTransaction("coins");
        idle();
        assertEquals(Arrays.asList("hints_10"), restored());
    }

    @Test
    public void historyListsPurchases() throws Exception {
        paid();
        String token = buy("coins");
        cocos_iap.iapgetPurchaseHistory();
        JSONArray history = new JSONObject(heard("cc.IAP.onPurchaseHistory")).getJSONArray("purchaseHistory");
        assertEquals(1, history.length());
        assertEquals(token, history.getJSONObject(0).getString("purchaseToken"));
        assertEquals("coins_100", history.getJSONObject(0).getString("productId"));
    }

    @Test
    public void newestPurchaseFirstWithoutDuplicates() throws Exception {
        paid();
        String first = buy("coins");
        // The first coins purchase is consumed through utils, so coins can be bought again.
        assertTrue(utils.commitPurchaseByToken(first));
        // Spaces the two purchases apart; the second is then expected first in the bridge's list.
        SystemClock.sleep(1000);
        idle();
        String second = buy("coins");

        cocos_iap.iapfinishTransaction("coins");
        idle();
        assertEquals(Collections.emptyList(), restored());
        // mPurchaseList is private, so it is read by reflection from the bridge's static instance.
        Field list = cocos_iap.class.getDeclaredField("mPurchaseList");
        list.setAccessible(true);
        List<?> purchases = (List<?>) list.get(cocos_iap.instance);
        // Both purchases are listed once each, the newest first.
        assertEquals(2, purchases.size());
        assertEquals(second, ((com.android.billingclient.api.Purchase) purchases.get(0)).getPurchaseToken());
    }

    @Test
    public void commitPurchaseByTokenWaitsForItsConnection() throws Exception {
        paid();
        String token = buy("coins");
        // While billingActive is false, commitPurchaseByToken returns false. After idle runs the
        // main looper, the same call is expected to return true and consume the purchase.
        utils.instance.billingActive = false;
        assertFalse(utils.commitPurchaseByToken(token));
        idle();
        assertTrue(utils.commitPurchaseByToken(token));
        idle();
        assertEquals(Collections.emptyList(), restored());
    }
}
