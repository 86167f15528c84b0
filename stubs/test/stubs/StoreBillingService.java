// Stand-in for the Play Store's billing service, which InAppPurchase binds to: it knows the game's four gold
// packs, hands out buy intents, and plays the store's purchase screen. That screen ends unpaid (cancelled)
// unless a test's own call to setPaid(true) says the user paid; consumePurchase honours each token it issued once.
package stubs;

import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub
{
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;
    static final List<String> PRODUCTS = List.of("maoucnt.g2000", "maoucnt.g12000", "maoucnt.g60000", "maoucnt.g200000");

    private final Context context;
    private final Set<String> unconsumed = ConcurrentHashMap.newKeySet();
    private boolean paid;
    private String screenSku;

    public StoreBillingService(Context context)
    {
        this.context = context;
    }

    /** Only a test's own call: whether the user pays on the next purchase screens. */
    public void setPaid(boolean paid)
    {
        this.paid = paid;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle bundle = new Bundle();
        if (apiVersion != 3 || !"inapp".equals(type) || !PRODUCTS.contains(sku))
        {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return bundle;
        }
        screenSku = sku;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** The purchase screen closes: what it answers to the activity that started it. */
    public ActivityResult finishPurchaseScreen() throws JSONException
    {
        Intent data = new Intent();
        if (screenSku == null || !paid)
        {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new ActivityResult(android.app.Activity.RESULT_CANCELED, data);
        }
        String token = UUID.randomUUID().toString();
        unconsumed.add(token);
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        JSONObject purchase = new JSONObject().put("productId", screenSku).put("purchaseToken", token);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        screenSku = null;
        return new ActivityResult(android.app.Activity.RESULT_OK, data);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return unconsumed.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
