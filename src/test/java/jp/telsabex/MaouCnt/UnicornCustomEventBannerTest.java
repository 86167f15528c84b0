/*
 * Tests UnicornCustomEventBanner, which delivers ads through the mediation
 * CustomEventBannerListener. The listener records each callback in events, with error codes stored
 * as integers, and it attaches a loaded view to the layout and keeps it in loaded. The tests cover
 * a full load, tap and destroy; a failure for a slot the server lacks; and
 * UnicornCustomBannerEventForwarder's mapping of every ErrorCode to a mediation error code.
 */
package jp.telsabex.MaouCnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testing.MainLooper.idle;
import static testing.MainLooper.idleUntil;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.calbevik.ad.AdListener.ErrorCode;
import com.calbevik.ad.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class UnicornCustomEventBannerTest
{
    private AdServer server;
    private Activity activity;
    private FrameLayout layout;
    private View loaded;
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final CustomEventBannerListener listener = new CustomEventBannerListener()
    {
        public void onAdLoaded(View view)
        {
            // Adding the view to the layout attaches it, and AdViewTest shows an ad must be
            // attached before it is displayed and counted.
            loaded = view;
            layout.addView(view);
            events.add("loaded");
        }

        public void onAdFailedToLoad(int errorCode)
        {
            events.add(errorCode);
        }

        public void onAdOpened()
        {
            events.add("opened");
        }

        public void onAdClicked()
        {
            events.add("clicked");
        }

        public void onAdClosed()
        {
            events.add("closed");
        }

        public void onAdLeftApplication()
        {
            events.add("left");
        }
    };

    @Before
    public void setUp() throws Exception
    {
        server = new AdServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void theBannerLoadsIsClickedAndLeavesOnDestroy() throws Exception
    {
        String image = server.addImage("b.png", Files.readAllBytes(Paths.get("stubs/ad.png")));
        // The banner asks for slot YOUR_UNICORN_SLOT_ID, so the ad is stored under that exact id.
        server.addSlot("YOUR_UNICORN_SLOT_ID", 320, 50,
                new JSONObject().put("cm", "b1").put("cmv", "1").put("cr", "b").put("img", image));
        UnicornCustomEventBanner banner = new UnicornCustomEventBanner();
        // The server parameter, request and extras are null; only the context, listener and BANNER
        // size are given.
        banner.requestBannerAd(activity, listener, null, AdSize.BANNER, null, null);
        idleUntil(() -> loaded != null && ((AdView) loaded).getChildCount() > 0);

        ((AdView) loaded).getChildAt(0).performClick();
        idle();
        // One tap reports both clicked and left, in that order, after loaded.
        assertEquals(List.of("loaded", "clicked", "left"), events);

        banner.onDestroy();
        // onDestroy detaches the banner from the layout the listener added it to.
        assertNull(loaded.getParent());
    }

    @Test
    public void aFailureReachesTheMediationListener() throws Exception
    {
        // No slot is registered in this test, so the bad-slot failure reaches the listener as
        // ERROR_CODE_INVALID_REQUEST.
        new UnicornCustomEventBanner().requestBannerAd(activity, listener, null, AdSize.BANNER, null, null);
        idleUntil(() -> !events.isEmpty());
        assertEquals(List.of(AdRequest.ERROR_CODE_INVALID_REQUEST), events);
    }

    @Test
    public void eachErrorCodeMapsToItsMediationCode()
    {
        // The forwarder is driven directly, with no ad request behind it, and null as its second
        // argument.
        UnicornCustomBannerEventForwarder forwarder = new UnicornCustomBannerEventForwarder(listener, null);
        for (ErrorCode code : ErrorCode.values())
            forwarder.onAdLoadFailed(code);
        // The expected codes follow ErrorCode's declaration order: NO_FILL, NETWORK_ERROR,
        // BAD_SLOT_ID and INTERNAL_ERROR map to NO_FILL, NETWORK_ERROR, INVALID_REQUEST and
        // INTERNAL_ERROR.
        assertEquals(List.of(AdRequest.ERROR_CODE_NO_FILL, AdRequest.ERROR_CODE_NETWORK_ERROR,
                AdRequest.ERROR_CODE_INVALID_REQUEST, AdRequest.ERROR_CODE_INTERNAL_ERROR), events);
    }
}
