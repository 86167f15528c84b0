/*
 * Robolectric tests for AdView and its helpers, run against a local AdServer that holds slot
 * "slot" with ads a1 and a2. A shared listener records each callback as a string in events, and
 * the load helper creates a view, attaches it if asked, starts it and waits for the next event.
 * Server-side checks read the recorded /ad and /imp request URIs and their query parameters. Tests
 * that need another slot register it on the same server before loading.
 */
package com.calbevik.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.idle;
import static testing.MainLooper.idleUntil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calbevik.ad.AdListener.ErrorCode;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
public class AdViewTest
{
    private AdServer server;
    private Activity activity;
    private String image;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AdListener listener = new AdListener()
    {
        public void onAdLoaded()
        {
            events.add("loaded");
        }

        public void onAdLoadFailed(ErrorCode errorCode)
        {
            events.add(errorCode.name());
        }

        public void onAdClicked()
        {
            events.add("clicked");
        }
    };

    @Before
    public void setUp() throws Exception
    {
        server = new AdServer();
        image = server.addImage("a.png", Files.readAllBytes(Paths.get("stubs/ad.png")));
        // Two ads in one slot. The refresh test shows them served in turn: a1, then a2, then a1
        // again.
        server.addSlot("slot", 320, 50, ad("a1", image, null), ad("a2", image, null));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        // detached views stop their 30 s refresh timers, which would otherwise call a later test's server
        activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Builds one ad entry. putOpt leaves "r" out entirely when restriction is null, so those ads
     * load with no rule to pass.
     */
    private static JSONObject ad(String contentMeta, String img, Object restriction) throws Exception
    {
        return new JSONObject().put("cm", contentMeta).put("cmv", "1").put("cr", "b").put("img", img)
                .putOpt("r", restriction);
    }

    /**
     * Counts events before startAd and waits for the count to grow, so it returns after at least
     * one new result, success or failure, even when earlier events exist.
     */
    private AdView load(String slot, boolean isTest, boolean onScreen) throws InterruptedException
    {
        AdView view = new AdView(activity, slot, isTest);
        view.setAdListener(listener);
        // A view that is not on screen stays detached, which the hidden and timer tests rely on.
        if (onScreen)
            activity.setContentView(view);
        int before = events.size();
        view.startAd();
        idleUntil(() -> events.size() > before);
        return view;
    }

    /**
     * Waits for count beacons, idles once more and asserts no extra beacon arrived. It returns the
     * "a" parameter of the newest beacon, which equals that ad's cm; for example, impressions(2)
     * after one refresh gives "a2".
     */
    private String impressions(int count) throws InterruptedException
    {
        idleUntil(() -> server.requests("/imp").size() >= count);
        idle();
        assertEquals(count, server.requests("/imp").size());
        return query(server.requests("/imp").get(count - 1), "a");
    }

    private static String query(URI uri, String name)
    {
        return Uri.parse(uri.toString()).getQueryParameter(name);
    }

    @Test
    public void loadsShowsAndCountsAnAd() throws Exception
    {
        AdView view = load("slot", true, true);

        assertEquals(List.of("loaded"), events);
        assertEquals("a1", impressions(1));
        // An intrinsic width of 320 shows that the image bytes were decoded into the ImageView.
        assertEquals(320, ((ImageView) view.getChildAt(0)).getDrawable().getIntrinsicWidth());
        URI request = server.requests("/ad").get(0);
        assertEquals("slot", query(request, "i"));
        // s carries the app's package name, and i carries the slot.
        assertEquals("jp.telsabex.MaouCnt", query(request, "s"));
        assertEquals("1", query(request, "test"));
        // ty must equal the id that DeviceInfo stored in the default preferences under
        // com.calbevik.ad.uuid.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(activity).getString("com.calbevik.ad.uuid", null),
                query(request, "ty"));
    }

    @Test
    public void layoutAttributesStartTheAd() throws Exception
    {
        // Inflating the ad_view layout is enough to start a request, without a startAd call, and
        // that request carries test=1.
        int layout = activity.getResources().getIdentifier("ad_view", "layout", activity.getPackageName());
        AdView view = (AdView) LayoutInflater.from(activity).inflate(layout, null);
        view.setAdListener(listener);

        idleUntil(() -> events.contains("loaded"));
        assertEquals("1", query(server.requests("/ad").get(0), "test"));
    }

    @Test
    public void eachFailureReachesTheListenerWithItsCode() throws Exception
    {
        // Each slot leads to one failure path: a slot with no ads, an ad whose rule names a
        // package that is not installed, an ad with cmv removed (org.json's put with null removes
        // the key), and an ad whose image the server does not have.
        server.addSlot("empty", 320, 50);
        server.addSlot("noEligible", 320, 50, ad("x", image, "com.example.absent"));
        server.addSlot("badJson", 320, 50, ad("x", image, null).put("cmv", null));
        server.addSlot("badImage", 320, 50, ad("x", "https://ad.adnetwork.example/img/none.png", null));

        // unknown was never registered with the server.
        load("unknown", false, true);
        load("empty", false, true);
        load("noEligible", false, true);
        load("badJson", false, true);
        load("badImage", false, true);
        // With the server stopped, the known slot now fails at the network level.
        server.stop();
        load("slot", false, true);

        // Expected order: unknown gives BAD_SLOT_ID, empty and noEligible give NO_FILL, badJson
        // and badImage give INTERNAL_ERROR, and the stopped server gives NETWORK_ERROR. No failure
        // sends a beacon.
        assertEquals(List.of("BAD_SLOT_ID", "NO_FILL", "NO_FILL", "INTERNAL_ERROR", "INTERNAL_ERROR", "NETWORK_ERROR"),
                events);
        assertEquals(0, server.requests("/imp").size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNullSlotIdIsRefused()
    {
        // The slot id is checked in the constructor, before any request is made.
        new AdView(activity, null, false);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aViewWithoutSlotIdIsRefused()
    {
        // The context-only constructor supplies no slot id, so it is refused the same way.
        new AdView(activity);
    }

    @Test
    public void restrictionsDecideWhichAdsMayBeShown() throws Exception
    {
        // Only com.example.installed is installed; com.example.absent is not.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // Each row is a slot name and the JSON of its rule, and the expected results follow row
        // order. A plain string passes only when that package is installed. Op "n" passes with
        // just the absent package but fails once the installed one is added. Op "a" fails because
        // one package is absent. Op "o" passes through its nested second element. An unknown op
        // and a number both give NO_FILL.
        String[][] rules = {
                {"present", "\"com.example.installed\""},
                {"absent", "\"com.example.absent\""},
                {"not", "{\"op\":\"n\",\"v\":[\"com.example.absent\"]}"},
                {"notTwo", "{\"op\":\"n\",\"v\":[\"com.example.absent\",\"com.example.installed\"]}"},
                {"and", "{\"op\":\"a\",\"v\":[\"com.example.installed\",\"com.example.absent\"]}"},
                {"or", "{\"op\":\"o\",\"v\":[\"com.example.absent\",{\"op\":\"n\",\"v\":[\"com.example.absent\"]}]}"},
                {"unknownOp", "{\"op\":\"x\",\"v\":[]}"},
                {"number", "7"}};
        for (String[] rule : rules)
        {
            // The rule is parsed inside a wrapping object so the value keeps its JSON type,
            // whether string, object or number.
            server.addSlot(rule[0], 320, 50, ad(rule[0], image, new JSONObject("{\"r\":" + rule[1] + "}").get("r")));
            load(rule[0], false, true);
        }

        assertEquals(List.of("loaded", "NO_FILL", "loaded", "NO_FILL", "NO_FILL", "loaded", "NO_FILL", "NO_FILL"),
                events);
    }

    @Test
    public void aTapOpensTheClickUrlAndTellsTheListener() throws Exception
    {
        AdView view = load("slot", false, true);
        impressions(1);

        view.getChildAt(0).performClick();
        idle();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
        assertEquals("bc.adnetwork.example", browser.getData().getHost());
        assertEquals("/r", browser.getData().getPath());
        assertEquals("a1", browser.getData().getQueryParameter("a"));
        assertEquals(List.of("loaded", "clicked"), events);
    }

    @Test
    public void refreshShowsTheNextAdThenRequestsAgain() throws Exception
    {
        AdView view = load("slot", false, true);
        assertEquals("a1", impressions(1));

        // The task is run directly instead of waiting for the timer. The first refresh shows a2
        // from the ads already fetched, with no new /ad request. The second refresh finds the list
        // used up, fetches again and starts over at a1.
        new RefreshTask(view.adLoader).run();
        assertEquals("a2", impressions(2));
        assertEquals(1, server.requests("/ad").size());

        new RefreshTask(view.adLoader).run();
        assertEquals("a1", impressions(3));
        assertEquals(2, server.requests("/ad").size());
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number by default, so any such thread
     * missing from the snapshot started after it.
     */
    private static boolean noNewTimerThread(Set<Thread> earlier)
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && !earlier.contains(thread))
                return false;
        return true;
    }

    @Test
    public void noRefreshTimerOutlivesTheScreen() throws Exception
    {
        // Snapshot of the live threads before the view exists, so Timer threads left by earlier
        // tests are not counted.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        AdView view = load("slot", false, true);
        impressions(1);
        ((ViewGroup) view.getParent()).removeView(view);
        // Detaching the view must end its timer thread. The test waits until no Timer thread newer
        // than the snapshot remains.
        idleUntil(() -> noNewTimerThread(earlier));

        load("slot", false, false); // the ad arrives while off screen
        // The absence of a new thread cannot be awaited with a condition, so the test waits a
        // fixed 200 ms and then checks.
        Thread.sleep(200);
        assertTrue(noNewTimerThread(earlier));
    }

    @Test
    public void noImpressionWhileHiddenOrScreenOff() throws Exception
    {
        // Off screen the ad still loads and reports loaded, but nothing is shown and no beacon is
        // sent.
        AdView view = load("slot", false, false);
        assertEquals(List.of("loaded"), events);
        assertEquals(0, view.getChildCount());
        assertEquals(0, server.requests("/imp").size());

        // Attaching the view shows the ad that was waiting and sends its impression.
        activity.setContentView(view);
        assertEquals("a1", impressions(1));

        // After SCREEN_OFF a refresh still produces a second listener event, yet the beacon count
        // stays at 1.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        new RefreshTask(view.adLoader).run();
        idleUntil(() -> events.size() == 2);
        // A missing beacon cannot be awaited with a condition, so the test sleeps before counting.
        Thread.sleep(200);
        assertEquals(1, server.requests("/imp").size());

        // USER_PRESENT releases the held ad, and a2's beacon follows without another refresh.
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals("a2", impressions(2));
    }

    @Test
    public void deviceIdIsMadeOnceKeptAndReused() throws Exception
    {
        List<Object> ids = new CopyOnWriteArrayList<>();
        // The first answer creates the id and stores it, and a second DeviceInfo reads the same id
        // back from preferences. The third call is not awaited and its result is read at once, so
        // a DeviceInfo that already holds an id answers synchronously with an equal DeviceId.
        DeviceInfo first = new DeviceInfo(activity);
        first.requestDeviceId(ids::add);
        idleUntil(() -> ids.size() == 1);
        new DeviceInfo(activity).requestDeviceId(ids::add);
        idleUntil(() -> ids.size() == 2);
        first.requestDeviceId(ids::add);

        String id = ((DeviceId) ids.get(0)).getId();
        assertTrue(id.startsWith("r"));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(activity).getString("com.calbevik.ad.uuid", null));
        assertEquals(id, ((DeviceId) ids.get(1)).getId());
        assertEquals(ids.get(0), ids.get(2));
    }

    /**
     * Sends a second /ad request through the view's requester with the chosen DeviceId and returns
     * its URI. Index 1 assumes load made exactly one request before.
     */
    private URI requestAgain(AdView view, DeviceId deviceId) throws InterruptedException
    {
        List<Object> results = new CopyOnWriteArrayList<>();
        view.adLoader.requester.fetchAd(results::add, deviceId);
        idleUntil(() -> results.size() == 1);
        return server.requests("/ad").get(1);
    }

    @Test
    public void aLocationLearntWhileShownIsSentWithTheNextRequest() throws Exception
    {
        AdView view = load("slot", false, true);
        assertNull(query(server.requests("/ad").get(0), "la"));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        // The fix is simulated after load, so only a request made later can carry it; the first
        // request had no la.
        shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(location);
        idle();

        URI request = requestAgain(view, new DeviceId("id", false));
        assertEquals("35.5", query(request, "la"));
        assertEquals("139.25", query(request, "lo"));
    }

    @Test
    public void optionalParametersOnlyWhenTheyApply() throws Exception
    {
        AdView view = load("slot", false, true);
        assertNull(query(server.requests("/ad").get(0), "test"));
        assertNull(query(server.requests("/ad").get(0), "nt"));

        // A DeviceId marked limited adds nt=1 and still sends its id as ty. With a normal id and
        // the test flag off, neither test nor nt appeared.
        URI request = requestAgain(view, new DeviceId("limited", true));
        assertEquals("1", query(request, "nt"));
        assertEquals("limited", query(request, "ty"));
    }
}
