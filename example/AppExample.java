/*
 * Runs three scenarios in one Robolectric test and prints each step. First an AdView loads an ad
 * from a local AdServer, sends an impression beacon and opens the click URL when tapped. Then an
 * InAppPurchase activity buys an item through a StoreBillingService that is registered for the
 * billing BIND intent, and shows a result dialog. Last, UnicornCustomEventBanner delivers the same
 * kind of ad through the mediation listener, is tapped and is destroyed. Each background result is
 * awaited with idleUntil or idle before it is read. The server is shared by all three scenarios
 * and is stopped only at the end.
 */
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.idle;
import static testing.MainLooper.idleUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.calbevik.ad.AdListener;
import com.calbevik.ad.AdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.nio.file.Files;
import java.nio.file.Paths;

import jp.telsabex.MaouCnt.InAppPurchase;
import jp.telsabex.MaouCnt.UnicornCustomEventBanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AdServer;
import stubs.ShadowInAppPurchase;
import stubs.StoreBillingService;

/**
 * The project at work, run as `mvn -q test -Dtest=AppExample`: an app shows an ad, the game sells a gold pack
 * through the store, and the Mobile Ads SDK mediates a banner. The hosts' parts are played by the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample
{
    /**
     * Set by the mediation listener's onAdLoaded. It is a field rather than a local because the
     * anonymous listener assigns it and the later idleUntil lambda reads it, and Java only lets
     * them capture locals that are never reassigned.
     */
    private View banner;

    @Test
    public void run() throws Exception
    {
        AdServer server = new AdServer();
        try
        {
            // addImage returns the reference that goes under "img", so the ad points at an image
            // this server can serve.
            String image = server.addImage("spring.png", Files.readAllBytes(Paths.get("stubs/ad.png")));
            JSONObject ad = new JSONObject().put("cm", "spring-sale").put("cmv", "1").put("cr", "b").put("img", image);
            server.addSlot("example-slot", 320, 50, ad);
            // The same ad is also stored under YOUR_UNICORN_SLOT_ID, the slot the mediation banner
            // asks for; UnicornCustomEventBannerTest fails with an invalid-request code when that
            // slot is missing.
            server.addSlot("YOUR_UNICORN_SLOT_ID", 320, 50, ad);
            // setup() takes the activity through create, start and resume, so it has a window that
            // views can be attached to.
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout layout = new FrameLayout(app);
            app.setContentView(layout);

            System.out.println("== The app shows an ad");
            // The third argument is the test flag; AdViewTest shows that true adds test=1 to the
            // /ad request.
            AdView adView = new AdView(app, "example-slot", true);
            adView.setAdListener(new AdListener()
            {
                public void onAdLoaded()
                {
                    System.out.println("listener: onAdLoaded()");
                }

                public void onAdLoadFailed(ErrorCode errorCode)
                {
                    System.out.println("listener: onAdLoadFailed(" + errorCode + ")");
                }

                public void onAdClicked()
                {
                    System.out.println("listener: onAdClicked()");
                }
            });
            // The view is attached before startAd. AdViewTest shows that an AdView off screen
            // still loads but shows nothing and sends no impression until it is attached.
            layout.addView(adView);
            adView.startAd();
            // The image child and the /imp beacon are separate results, so both are awaited before
            // either one is printed.
            idleUntil(() -> adView.getChildCount() > 0 && !server.requests("/imp").isEmpty());
            System.out.println("shown in the AdView: " + adView.getChildAt(0));
            System.out.println("ad server got the impression beacon: " + server.requests("/imp").get(0));
            // Tapping the ImageView child opens an ACTION_VIEW intent for the click URL.
            // Robolectric records the intent instead of opening a browser.
            adView.getChildAt(0).performClick();
            idle();
            // getNextStartedActivity returns the intent the tap started.
            Intent browser = shadowOf(app).getNextStartedActivity();
            System.out.println("the tap started " + browser.getAction() + " " + browser.getData());

            System.out.println("== The game sells a gold pack");
            StoreBillingService store = new StoreBillingService(app.getApplication());
            // From here on, binding the BIND intent aimed at com.android.vending connects to the
            // store object, so every billing call the purchase screen makes goes to it.
            shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "BillingService"), store);
            // item_id names the item the activity buys; setup() starts the purchase flow on
            // creation.
            InAppPurchase purchase = Robolectric.buildActivity(InAppPurchase.class,
                    new Intent(app, InAppPurchase.class).putExtra("item_id", "maoucnt.g2000")).setup().get();
            // idle lets the bind and the buy-intent request finish. The activity then starts the
            // purchase screen through an IntentSender, and Robolectric records that request.
            idle();
            IntentSenderRequest request = shadowOf(purchase).getLastIntentSenderRequest();
            System.out.println("the buy intent was sent, request code " + request.requestCode);
            // finishPurchaseScreen builds the purchase screen's result. It is passed back through
            // callOnActivityResult with the activity's own request code, so the activity accepts
            // it as the answer to its request.
            ActivityResult result = store.finishPurchaseScreen();
            System.out.println("store: the purchase screen closed with result code " + result.getResultCode()
                    + ", RESPONSE_CODE " + result.getResultData().getIntExtra("RESPONSE_CODE", -1));
            shadowOf(purchase).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
            // The activity answers the result with an AlertDialog, and getLatestAlertDialog
            // fetches it.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            // received lists the game callbacks recorded so far, in order.
            System.out.println("the game received: " + ShadowInAppPurchase.received);
            // OK is the NEGATIVE button. InAppPurchaseTest shows that pressing it adds
            // chkShowMap() and finishes the activity.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            System.out.println("after OK the purchase screen is finishing: " + purchase.isFinishing());

            System.out.println("== The Mobile Ads SDK mediates a banner");
            // The event builds its own AdView and hands it to onAdLoaded. AdSize.BANNER is 320 by
            // 50, which matches the size the slot was given.
            UnicornCustomEventBanner customEvent = new UnicornCustomEventBanner();
            customEvent.requestBannerAd(app, new CustomEventBannerListener()
            {
                public void onAdLoaded(View view)
                {
                    System.out.println("mediation: onAdLoaded(" + view + ")");
                    banner = view;
                    layout.addView(view);
                }

                public void onAdFailedToLoad(int errorCode)
                {
                    System.out.println("mediation: onAdFailedToLoad(" + errorCode + ")");
                }

                public void onAdOpened()
                {
                    System.out.println("mediation: onAdOpened()");
                }

                public void onAdClicked()
                {
                    System.out.println("mediation: onAdClicked()");
                }

                public void onAdClosed()
                {
                    System.out.println("mediation: onAdClosed()");
                }

                public void onAdLeftApplication()
                {
                    System.out.println("mediation: onAdLeftApplication()");
                }
            }, null, AdSize.BANNER, null, null);
            // Waits until the listener has received the banner and its AdView holds the clickable
            // image child.
            idleUntil(() -> banner != null && ((AdView) banner).getChildCount() > 0);
            ((AdView) banner).getChildAt(0).performClick();
            idle();
            // onDestroy detaches the banner from the layout the listener added it to, so the
            // printed parent is null.
            customEvent.onDestroy();
            System.out.println("after onDestroy the banner's parent is " + banner.getParent());
        }
        finally
        {
            // Stopped in finally so the server is freed even when a step throws.
            server.stop();
        }
    }
}
