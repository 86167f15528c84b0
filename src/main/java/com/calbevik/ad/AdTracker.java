/*
 * Shows a loaded ad inside the AdView and handles taps on it. trackAd decodes the ad's image into
 * a new ImageView that replaces any earlier child, and remembers the ad so that a tap can open
 * that ad's click URL and tell the controller.
 */
package com.calbevik.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

class AdTracker implements View.OnClickListener
{
    private Context context;
    private AdView adView;
    private AdRequester requester;
    private AdController controller;
    private AdItem shownAd;

    AdTracker(Context context, AdView adView, AdRequester requester, AdController controller)
    {
        this.context = context;
        this.adView = adView;
        this.requester = requester;
        this.controller = controller;
    }

    void trackAd(AdItem ad)
    {
        shownAd = ad;
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(ad.imageBytes, 0, ad.imageBytes.length));
        imageView.setOnClickListener(this);
        // Clearing first keeps a single child, so a refresh replaces the previous ad instead of
        // stacking it.
        adView.removeAllViews();
        adView.addView(imageView);
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requester.buildClickUrl(shownAd)));
        // NEW_TASK is needed because Android refuses to start an activity from a context that is
        // not an Activity without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        controller.onAdClicked();
    }
}
