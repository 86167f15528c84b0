/*
 * Serves banners to Google Mobile Ads mediation: requestBannerAd builds an AdView, attaches a
 * UnicornCustomBannerEventForwarder so load results reach the mediation listener, and starts
 * loading. onDestroy removes that view from its parent, and onPause and onResume only log.
 */
package jp.telsabex.MaouCnt;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.calbevik.ad.AdView;

public class UnicornCustomEventBanner implements CustomEventBanner{

	
	private static final String TAG = UnicornCustomEventBanner.class.toString();			

	@Override
	public void onDestroy() {
		Log.d(TAG, "UnicornCustomEventBanner.onDestroy");
		// adView is still null when onDestroy comes before any requestBannerAd, and removal
		// happens only when the parent is a ViewGroup.
		if(this.adView != null){
			ViewParent parent = this.adView.getParent();
			if(parent instanceof ViewGroup){
				((ViewGroup) parent).removeView(this.adView);
			}
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "UnicornCustomEventBanner.onPause");		
	}

	@Override
	public void onResume() {
		Log.d(TAG, "UnicornCustomEventBanner.onResume");
	}

	@Override
	public void requestBannerAd(Context context,
			CustomEventBannerListener listener, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest,
			Bundle customEventExtras) {
		Log.d(TAG, "UnicornCustomEventBanner.requestBannerAd");
		// Each request replaces adView, and the forwarder is given this same view so onAdLoaded
		// hands over the banner that was loaded.
		this.adView = new AdView(context, "YOUR_UNICORN_SLOT_ID", false);
		// The listener is attached before startAd, so results from loading are delivered to it.
		this.adView.setAdListener(new UnicornCustomBannerEventForwarder(listener, this.adView));	
		this.adView.startAd();		
	}
	
	private AdView adView;
	
	public UnicornCustomEventBanner(){
		Log.d(TAG, "construct UnicornCustomEventBanner");	
	}

}
