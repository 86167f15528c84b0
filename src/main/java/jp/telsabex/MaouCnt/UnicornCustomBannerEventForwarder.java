/*
 * Passes the ad library's banner callbacks on to a Google Mobile Ads mediation
 * CustomEventBannerListener, handing over the AdView that UnicornCustomEventBanner created. Loads
 * pass the view on, failures are turned into AdRequest error codes, and a click is reported as a
 * click followed by leaving the application.
 */
package jp.telsabex.MaouCnt;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.calbevik.ad.AdListener;
import com.calbevik.ad.AdView;

public class UnicornCustomBannerEventForwarder implements AdListener{
	
	private static final String TAG = UnicornCustomBannerEventForwarder.class.toString();			

	private final CustomEventBannerListener listener;
	private final AdView adView;
						
	public UnicornCustomBannerEventForwarder(CustomEventBannerListener listener, AdView unicornAdView){
		Log.d(TAG, "construct UnicornCustomBannerEventForwarder");
		this.listener = listener;
		this.adView = unicornAdView;
	}

	@Override
	public void onAdLoaded() {
		Log.i(TAG, "onAdLoaded called");
		listener.onAdLoaded(this.adView);
	}

	@Override
	public void onAdLoadFailed(ErrorCode errorCode) {
		Log.i(TAG, "onAdLoadFailed called with ErrorCode: " + errorCode.name());
		// There is no default case, so an error code outside these four reaches the listener not
		// at all.
		switch(errorCode){
		case NO_FILL:
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			break;
		case NETWORK_ERROR:
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
			break;
		case BAD_SLOT_ID:
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			break;
		case INTERNAL_ERROR:
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			break;
		}
	}

	@Override
	public void onAdClicked() {
		Log.i(TAG, "onAdClicked called");
		listener.onAdClicked();
		// Each click is always reported as leaving the application as well, after the click
		// itself.
		listener.onAdLeftApplication();
	}

}
