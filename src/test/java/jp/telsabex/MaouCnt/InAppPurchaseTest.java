/*
 * Tests the InAppPurchase activity against a StoreBillingService registered for the billing BIND
 * intent aimed at com.android.vending. buy starts the activity with an item_id and lets it bind
 * and request a buy intent. It then feeds the store's purchase-screen result back through
 * onActivityResult and returns the dialog that appears. ShadowInAppPurchase.received is static, so
 * it is cleared before each test to keep callbacks from earlier tests out. Dialog texts are
 * compared as escaped strings.
 */
package jp.telsabex.MaouCnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.idle;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ShadowInAppPurchase;
import stubs.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
    private StoreBillingService store;
    private InAppPurchase activity;
    private ActivityResult storeResult;

    @Before
    public void setUp()
    {
        ShadowInAppPurchase.received.clear();
        Application app = RuntimeEnvironment.getApplication();
        store = new StoreBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    private AlertDialog buy(String itemId) throws Exception
    {
        activity = Robolectric.buildActivity(InAppPurchase.class, new Intent().putExtra("item_id", itemId)).setup().get();
        idle();
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // With no IntentSender request, the activity never opened the purchase screen, so buy
        // returns null without producing a result.
        if (request == null)
            return null;
        storeResult = store.finishPurchaseScreen();
        shadowOf(activity).callOnActivityResult(request.requestCode, storeResult.getResultCode(),
                storeResult.getResultData());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * OK is the dialog's NEGATIVE button; idle lets its click handler finish.
     */
    private void pressOk(AlertDialog dialog)
    {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void aPaidPackIsConsumedAndGivenToTheGame() throws Exception
    {
        // setPaid(true) makes the purchase screen report a paid purchase. Without it the purchase
        // ends cancelled, as the next test shows.
        store.setPaid(true);
        AlertDialog dialog = buy("maoucnt.g2000");

        assertEquals("2000G\u91d1\u5e63\u5132\u503c\u5b8c\u6210", shadowOf(dialog).getMessage());
        assertEquals(List.of("onSuccess(g2000)"), ShadowInAppPurchase.received);
        // The token is read from the INAPP_PURCHASE_DATA JSON that the store returned.
        String token = new JSONObject(storeResult.getResultData().getStringExtra("INAPP_PURCHASE_DATA"))
                .getString("purchaseToken");
        // Consuming the token again must give 8, which the assertion labels already consumed, so
        // the activity has consumed it itself.
        assertEquals("already consumed", 8, store.consumePurchase(3, activity.getPackageName(), token));
        // The activity stays open while the dialog shows; only pressing OK calls chkShowMap() and
        // finishes it.
        assertFalse(activity.isFinishing());

        pressOk(dialog);
        assertEquals(List.of("onSuccess(g2000)", "chkShowMap()"), ShadowInAppPurchase.received);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnpaidPurchaseEndsCancelled() throws Exception
    {
        // setPaid is never called here, so the store reports an unpaid purchase.
        AlertDialog dialog = buy("maoucnt.g12000");

        assertEquals("\u91d1\u5e63\u5132\u503c", shadowOf(dialog).getTitle());
        assertEquals("\u5132\u503c\u5df2\u53d6\u6d88", shadowOf(dialog).getMessage());
        assertEquals(List.of("onCancel()"), ShadowInAppPurchase.received);

        pressOk(dialog);
        assertEquals(List.of("onCancel()", "chkShowMap()"), ShadowInAppPurchase.received);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBuyIntentAnswerOtherThanOkIsOnlyLogged() throws Exception
    {
        // The unknown item gets no buy-intent request, so there is no dialog and no callback, and
        // the activity keeps running.
        assertNull(buy("maoucnt.unknown"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(), ShadowInAppPurchase.received);
        assertFalse(activity.isFinishing());
    }
}
