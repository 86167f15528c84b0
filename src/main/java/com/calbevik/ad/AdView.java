/*
 * Transparent layout that owns one AdController and forwards view lifecycle events to it. Window
 * visibility changes become setVisible calls. While the view is attached to a window, a
 * ScreenReceiver is registered for screen-off and user-present broadcasts. Apps configure it
 * through XML attributes or the three-argument constructor, then call setAdListener and startAd.
 */
package com.calbevik.ad;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

@SuppressLint( {"SetJavaScriptEnabled", "NewApi"})
public class AdView extends RelativeLayout
{
    private final String className = AdView.class.getName();
    private BroadcastReceiver screenReceiver;
    AdController adLoader;
    private Context context;
       
    // Always throws, so only the constructors that supply a slot id can be used.
    public AdView(Context context)
    {
        super(context);
        throw new IllegalArgumentException("Please use other constructor to set slotId and isTest.");
    }

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Read with no namespace. A missing isTest or autoStart defaults to false; a missing
        // slotId is null and makes init throw.
        String slotId = attrs.getAttributeValue(null, "slotId");
        boolean isTest = attrs.getAttributeBooleanValue(null, "isTest", false);
        boolean autoStart = attrs.getAttributeBooleanValue(null, "autoStart", false);
        init(context, slotId, isTest, autoStart);
    }

    public AdView(Context context, String slotId, boolean isTest)
    {
        super(context);
        init(context, slotId, isTest, false);

    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        
        screenReceiver = new ScreenReceiver(this);
        context.registerReceiver(screenReceiver, filter);
    }


    // context must be stored before onAttachedToWindow registers the receiver with it. With
    // autoStart, the first fetch starts here, before a listener can be set.
    private void init(Context context, String slotId, boolean isTest, boolean autoStart)
    {
        if (slotId == null)
        {
            String message = "slotId for " + this.getClass().getName() + " must not be null.";
            throw new IllegalArgumentException(message);
        }
        this.context = context;

        adLoader = new AdController(context, this, slotId, isTest);
        setBackgroundColor(Color.TRANSPARENT);

        if (autoStart) startAd();
    }

    // Any exception is ignored, including the one unregisterReceiver raises for a receiver that is
    // not registered.
    private void unregisterScreenReceiver() {
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
            
    }
    
    // //////////////////////////////////////////////// イベント通知用
    @Override
    protected void onAttachedToWindow()
    {
        // Each attach creates a new receiver, and detach releases it.
        registerScreenReceiver();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        unregisterScreenReceiver();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE and GONE both count as not visible.
        if (visibility == View.VISIBLE)
            adLoader.setVisible(true);
        else
            adLoader.setVisible(false);
    }

    // //////////////////////////////////////////////// API
    public void setAdListener(AdListener listener)
    {
        adLoader.setAdListener(listener);
    }

    public void startAd()
    {
        adLoader.startAd();
    }
}
