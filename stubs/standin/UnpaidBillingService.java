// Stand-in for the store's billing service: it answers unpaid. Nothing is owned and no buy
// intent is given; only a test's own addPurchase call makes something owned.
package standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    private static final int BILLING_UNAVAILABLE = 3;

    /**
     * The products that a buy intent was asked for.
     */
    public final List<String> buyRequests = new ArrayList<String>();
    private final List<String> owned = new ArrayList<String>();

    public synchronized void addPurchase(String productId) {
        owned.add(productId);
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        buyRequests.add(sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // Type and continuation token are ignored, so every owned product is returned for any
        // type, unlike the real service, which filters by type.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (String productId : owned) {
                skus.add(productId);
                data.add(new JSONObject().put("productId", productId).put("purchaseToken", productId).toString());
                // Signatures are empty, unlike the real service, which signs the purchase data.
                signatures.add("");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) ? 0 : 8;
    }
}
