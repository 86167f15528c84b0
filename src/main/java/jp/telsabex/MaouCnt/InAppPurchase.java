/*
 * Runs one in-app billing purchase for the product id passed in the launching intent's "item_id"
 * extra. onCreate binds to the Play billing service, and the connection callback calls
 * requestPurchasing, which asks for a buy intent (API version 3, type "inapp") and launches it
 * with request code 1001. The result comes back to onActivityResult, which consumes the purchase
 * by its token, shows a dialog and reports to native code through onSuccess, or through onCancel
 * when the result is not OK. The dialog's OK button calls chkShowMap and finishes the activity,
 * and onDestroy then unbinds the service.
 */
package jp.telsabex.MaouCnt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

public class InAppPurchase extends Activity {
	
	/**
	 * Set in onCreate to the most recently created instance; the dialog buttons finish the
	 * activity through it.
	 */
	private static Activity mActivity = null;
	private static Context mContext = null;
	
	public static native void onSuccess(String item_id);
	public static native void onCancel();
	
	/**
	 * Called from either result dialog's OK button, just before the activity finishes.
	 */
	public static native void chkShowMap();
	
	/**
	 * Compared against the bundle's "RESPONSE_CODE" in requestPurchasing.
	 */
	private static final Integer BILLING_RESPONSE_RESULT_OK = 0;
	private static final Integer BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	
	private IInAppBillingService billingService = null;
	private ServiceConnection serviceConnection = null;
	
	/**
	 * The launching intent must carry extras with an "item_id" string, or onCreate fails on
	 * getExtras().
	 */
	private String item_id = null;

	@Override
	protected void onCreate(Bundle oldInstance) {
		super.onCreate(oldInstance);

		item_id = this.getIntent().getExtras().getString("item_id");
		
		mActivity = this;
		mContext = this;
		
		// The purchase is started only from onServiceConnected, so requestPurchasing never runs
		// before billingService is assigned there.
		if(this.serviceConnection == null){
			this.serviceConnection = new ServiceConnection(){

				@Override
				public void onServiceConnected(ComponentName compName, IBinder service) {
					billingService = IInAppBillingService.Stub.asInterface(service);
					requestPurchasing(item_id);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					InAppPurchase.this.billingService = null;					
				}
				
			};
		}
		
		final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store app; BIND_AUTO_CREATE starts the
		// service if it is not running.
		serviceIntent.setPackage("com.android.vending");
		this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(this.serviceConnection != null) {
			this.unbindService(this.serviceConnection);
		}
	}
	
	/**
	 * Needs a connected billingService. Any exception is printed and nothing further happens; a
	 * non-OK response code is only logged, so neither native callback fires.
	 */
	public void requestPurchasing(final String product_id){
        
    	try {
	    	final Bundle buy_bundle = billingService.getBuyIntent(3, getPackageName(), product_id, "inapp", "developerPayload");
	    	final int responseCode = buy_bundle.getInt("RESPONSE_CODE");
	    	if(responseCode == BILLING_RESPONSE_RESULT_OK){
		    	PendingIntent pending_intent = buy_bundle.getParcelable("BUY_INTENT");
		    	// Request code 1001 is the one onActivityResult checks; the zeros add no intent or
		    	// launch flags.
		    	startIntentSenderForResult(pending_intent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
	    	} else {
	            Log.i("BillTest","BillTestOrder not OK ret =>" + responseCode);
	    	}
        }
    	catch (Exception e) {
            e.printStackTrace();
        }
    	
    }
	
    /**
     * Maps the four known product ids to display amounts, e.g. "maoucnt.g12000" gives "12000G";
     * any other id gives null.
     */
    protected String getItemName(final String product_id){
    	String item_name=null;
    	if(product_id.equals("maoucnt.g2000")){
    		item_name="2000G";
    	} else if(product_id.equals("maoucnt.g12000")){
    		item_name="12000G";
    	} else if(product_id.equals("maoucnt.g60000")){
    		item_name="60000G";
    	} else if(product_id.equals("maoucnt.g200000")){
    		item_name="200000G";
    	}    	
    	return item_name;
    }

    /**
     * Drops the "maoucnt." prefix for the four known ids, e.g. "maoucnt.g60000" gives "g60000";
     * any other id gives null.
     */
    protected String getItemId(final String product_id){
    	String item_id=null;
    	if(product_id.equals("maoucnt.g2000")){
    		item_id="g2000";
    	} else if(product_id.equals("maoucnt.g12000")){
    		item_id="g12000";
    	} else if(product_id.equals("maoucnt.g60000")){
    		item_id="g60000";
    	} else if(product_id.equals("maoucnt.g200000")){
    		item_id="g200000";
    	}    	
    	return item_id;
    }
    
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
    	if (requestCode == 1001) {

    		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    		if (resultCode == RESULT_OK) {
	    		String purchase_data = data.getStringExtra("INAPP_PURCHASE_DATA");
	    		try {
	                // A parse failure, missing key or remote error jumps to the catch, so no
	                // dialog is shown and onSuccess is not called.
	                JSONObject object = new JSONObject(purchase_data);
	                String productId = object.getString("productId");
	                // Consuming by this token lets the same product be bought again.
	                String token = object.getString("purchaseToken");
	                int restNum;
	                
	                // consume
	                restNum = billingService.consumePurchase(3, getPackageName(), token);
	                
				    //dialog
				    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				    builder.setTitle("\u91d1\u5e63\u5132\u503c");
				    builder.setCancelable(false);
				    builder.setMessage(getItemName(productId)+ "\u91d1\u5e63\u5132\u503c\u5b8c\u6210");
				    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	chkShowMap();
				        	mActivity.finish();
				        }
				    });
				    builder.show();
				    
				    String item_id = getItemId(productId);
	                
				    // show() does not wait for the user, so native code hears of the success while
				    // the dialog is still open, e.g. with "g2000".
				    this.onSuccess(item_id);
	            }
	            catch (Exception e) {
	            	e.printStackTrace();
	            }
    		}
    		else {
			    //dialog
			    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			    builder.setTitle("\u91d1\u5e63\u5132\u503c");
			    // Every result other than RESULT_OK, a user cancel included, takes this branch.
			    builder.setMessage("\u5132\u503c\u5df2\u53d6\u6d88");
			    builder.setCancelable(false);
			    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	chkShowMap();
			        	mActivity.finish();
			        }
			    });
			    builder.show();

			    // Like onSuccess, this runs as soon as the dialog appears, before OK is tapped.
			    this.onCancel();
    		}
    	}
    }

	
}
