/*
 * Coordinates one ad slot. fetchAd asks the AdSelector for an ad, and onAdResult stores the
 * result. When the view is both visible and the screen is on, onAdResult also posts an
 * ImpressionTask and restarts a 30-second refresh timer. setVisible and setScreenOn feed
 * updateVisibility, which starts or stops location updates and the timer whenever the combined
 * on/off state changes. Loading state, the current ad and the waiting-caller count are guarded by
 * lock. Listener callbacks are posted to the Handler's thread after the lock is released.
 */
package com.calbevik.ad;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

class AdController
{
    static final String TAG = AdController.class.getName();

    private Context context;
    private AdView adView;

    private Handler handler;
    private Timer timer;

    private TimerTask refreshTask;

    AdTracker tracker;
    private AdSelector selector;
    AdRequester requester;
    /**
     * setAdListener can replace this from any thread while posted notifier tasks read it, so it is
     * held atomically; null makes those tasks do nothing.
     */
    AtomicReference listener = new AtomicReference();
    private LocationProvider locationProvider;
    private DeviceInfo deviceInfo;

    // //////////////////////////////////////////////// 以下のメンバ変数はlockで保護
    private Object lock = new Object();

    private boolean loading = false;
    private AdItem currentAd = null;
    /**
     * True once currentAd has been posted for display; fetchAd reuses currentAd only while this is
     * false.
     */
    private boolean impressionSent = false;

    private boolean wantsAd = false; // set once an ad has been requested
    private boolean visible = false;
    private boolean screenOn;
    /**
     * Callers waiting on the in-flight request; each one gets its own AdResultNotifier when the
     * request finishes.
     */
    private int pendingCount;

    public AdController(Context context, AdView adView, String slotId, boolean isTest)
    {
        this.context = context;
        this.adView = adView;

        this.deviceInfo = new DeviceInfo(context);
        this.locationProvider = new LocationProvider(context);
        this.requester = new AdRequester(context, deviceInfo, locationProvider, slotId, isTest);
        this.selector = new AdSelector(context, requester);
        this.tracker = new AdTracker(context, adView, requester, this);

        // A Handler made with no arguments binds to the constructing thread's looper, so every
        // posted notifier and ImpressionTask runs there.
        handler = new Handler();
        screenOn = isScreenOn();
    }
    
    
    /**
     * Reached through AdResultCallback. A failed result leaves currentAd and impressionSent
     * unchanged. Example: two startAd calls during one load leave pendingCount at 2, so two
     * AdResultNotifier tasks are posted.
     */
    void onAdResult(AdResult result)
    {
        int count;

        synchronized (lock)
        {
            loading = false;

            count = pendingCount;
            pendingCount = 0;
            if (result.isSuccess())
            {
                currentAd = (AdItem) result.getData();
                // If the ad is off screen, impressionSent stays false so that updateVisibility
                // shows the ad on the next off-to-on transition.
                if (visible && screenOn)
                {
                    scheduleAdDisplay(currentAd);
                    impressionSent = true;
                    startRefreshTimer();
                }
                else
                {
                    impressionSent = false;
                }
            }
        }

        // one notification for every caller waiting on this request
        for (; count > 0; count--)
        {
            handler.post(new AdResultNotifier(this, result));
        }

    }

    private boolean isScreenOn()
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Callers must hold lock. Only changes of visible && screenOn act, so setting the same value
     * twice does nothing.
     */
    private void updateVisibility(boolean visible, boolean screenOn)
    {
        boolean wasOn = this.visible && this.screenOn;
        boolean onNow = visible && screenOn;
        this.visible = visible;
        this.screenOn = screenOn;

        if (!wasOn && onNow)
        {
            locationProvider.start();

            // Before any startAd or requestAdSilently, only location updates start.
            if (!wantsAd)
                return;
            // An ad that has already been shown is not shown again; only the refresh timer
            // restarts.
            if (currentAd != null && !impressionSent)
            {
                scheduleAdDisplay(currentAd);
                impressionSent = true;
            }
            startRefreshTimer();
        }
        else if (wasOn && !onNow)
        {
            locationProvider.stop();
            cancelRefreshTimer();
        }
    }

    private void scheduleAdDisplay(AdItem ad)
    {
        handler.post(new ImpressionTask(this, ad));
    }

    /**
     * With notify false and a load already running, nothing is requested and no waiting caller is
     * added. Example: requestAdSilently while idle still starts a request and counts one caller,
     * so one AdResultNotifier is posted.
     */
    private void fetchAd(boolean notify)
    {
        boolean shouldNotify = false;
        boolean shouldRequest = false;

        synchronized (lock)
        {
            wantsAd = true;

            if (currentAd != null && !impressionSent)
            {
                // an ad is already loaded but not yet shown
                shouldNotify = true;
            }
            else
            {
                if (!loading)
                {
                    loading = true;
                    shouldRequest = true;
                }

                if (shouldRequest || notify)
                {
                    pendingCount++;
                }
            }
        }

        // Started after lock is released, so the lock is not held while selection runs and its
        // result re-enters onAdResult.
        if (shouldRequest)
        {
            selector.selectAd(new AdResultCallback(this));
        }

        // Reports the loaded but unshown ad to the listener without making a new request.
        if (shouldNotify && notify)
        {
            handler.post(new AdLoadedNotifier(this));
        }

    }

    /**
     * Cancelling first keeps at most one schedule alive. A cancelled java.util.Timer cannot
     * schedule again, so a new one is made. The first run comes after 30000 ms and then repeats
     * every 30000 ms.
     */
    private void startRefreshTimer()
    {
        cancelRefreshTimer();

        this.refreshTask = new RefreshTask(this);
        timer = new Timer();
        timer.scheduleAtFixedRate(refreshTask, 30000, 30000);
    }

    private void cancelRefreshTimer()
    {
        if (refreshTask == null)
            return;
        refreshTask.cancel();
        timer.cancel();
        refreshTask = null;
    }

    final void requestAdSilently()
    {
        fetchAd(false);

    }

    // //////////////////////////////////////////////// API
    public void startAd()
    {
        fetchAd(true);
    }

    public void setAdListener(AdListener listener)
    {
        this.listener.set(listener);
    }

    public void setVisible(boolean newVisible)
    {
        synchronized (lock)
        {
            updateVisibility(newVisible, screenOn);
        }
    }

    public void setScreenOn(boolean screenOn)
    {
        synchronized (lock)
        {
            updateVisibility(visible, screenOn);
        }
    }

    /**
     * Posting means AdListener.onAdClicked runs on the handler thread, whatever thread reports the
     * click.
     */
    public void onAdClicked()
    {
        handler.post(new AdClickNotifier(this));
    }
}
