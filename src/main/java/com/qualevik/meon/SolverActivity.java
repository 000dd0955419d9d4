package com.qualevik.meon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualevik.meon.util.Soluce;

import java.util.Locale;

/**
 * Solver Activity
 * Include in app-purchase
 */
public class SolverActivity extends Activity implements View.OnClickListener {
	
    /**
     * Private-preference flag so restoreTransactions runs only until one restore returns
     * RESULT_OK.
     */
    private static final String DB_INITIALIZED = "db_initialized";	
	//Purchase
	private static String mSku = "pack_5_solvers_meon";
		
	private MeonPurchaseObserver mMeonPurchaseObserver;
    private Handler mHandler;    
    private BillingService mBillingService;
    private String mItemName;
        
    private ProgressDialog progressDialog;
    	
    //TODO: PASSSER A 0 
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    /**
     * Ids for showDialog and onCreateDialog; each must map to its own case.
     */
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;    
    private static final int DIALOG_USER_CANCELED_ID = 3;
    private static final int DIALOG_PURCHASE_CANCELED_ID = 4;
    private static final int DIALOG_PURCHASE_OK_ID = 5;
    private static final int DIALOG_ERROR_ID = 6;
    
	private Button mBuyButton;

	/**
	 * Called when the activity is first created
	 * @param savedInstanceState
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solver);
		Soluce.setContext(getApplicationContext());		
		
		//Initialisation du handler pour le service billing
		mHandler = new Handler();
        mMeonPurchaseObserver = new MeonPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        // The context must be set before checkBillingSupported is called below.
        mBillingService.setContext(this);
        
        progressDialog = new ProgressDialog(this);
                
        // Resets the count to 0 on every creation; a PURCHASED state later sets it to 5.
        Soluce.setNbSoluce(0);
            
        setupWidgets();
        
        // Check if billing is supported.
        ResponseHandler.register(mMeonPurchaseObserver);
        // A false return means the request could not be sent. Otherwise the answer arrives later
        // through onBillingSupported.
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }        
    }; 
    
    /**
     * onbackpressed 
     */
    public void onBackPressed() {
    	// The superclass handles back first, then the layout's drawables and children are
    	// detached.
    	super.onBackPressed();  
    	unbindDrawables( findViewById(R.id.solverLayout));
    	System.gc();
		Utils.log("back solver");
		Utils.log(Debug.getNativeHeapAllocatedSize());    	
	}
    
    /**
     * Ajout du service dans la queue d'action du service 
     */
    protected void onStart() {
    	// Registered here and unregistered in onStop, so purchase callbacks reach the UI only
    	// between onStart and onStop.
    	super.onStart();
    	//On ajoute le service à la queue 
    	ResponseHandler.register(mMeonPurchaseObserver);
    }    
    
    /**
     * Suppression du service à la fin de la queue des actions
     */
    protected void onStop() {
    	super.onStop();    	
    	//On retire le service de la queue
    	ResponseHandler.unregister(mMeonPurchaseObserver);
    }
    
    /**
     * onDestroy
     */
    protected void onDestroy() {
    	super.onDestroy();
    	// Unbinds the billing service before the rest of the teardown.
    	mBillingService.unbind();    	
    	cleanUp();
    	unbindDrawables( findViewById(R.id.solverLayout));
    	System.gc();
    }
    
    /**
     * onSaveInstanceState 
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * onRestoreInstanceState 
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Dialog creator
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // An unknown id falls through and returns null.
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                
                dialog = createDialog(
                        R.string.cannot_connect_title, R.string.cannot_connect_message,
                        true, true, false);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(
                        R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message, true, true, false);
                break;
            case DIALOG_USER_CANCELED_ID:
                dialog = createDialog(
                        R.string.user_cancel_title,
                        R.string.user_cancel_message, false, true, false);
               break;
            case DIALOG_PURCHASE_CANCELED_ID:
                dialog = createDialog(
                        R.string.purchase_canceled_title,
                        R.string.purchase_canceled_message, true, true, false);
                break; 
            case DIALOG_PURCHASE_OK_ID:
                dialog = createDialog(
                        R.string.purchase_ok_title,
                        R.string.purchase_ok_message, false, false, true);
               break; 
            case DIALOG_ERROR_ID:
                dialog = createDialog(
                        R.string.purchase_error_title,
                        R.string.purchase_error_message, true, true, false);
                break;  
        }
        return dialog;
    }
    
    /**
     * Dialog creator detail
     * @param titleId
     * @param messageId
     * @param showIcon
     * @param showNegative
     * @param finish
     */
    private Dialog createDialog(int titleId, int messageId, 
    		Boolean showIcon, Boolean showNegative, Boolean finish) {

        // Fills in the device language and region so the "learn more" button opens the localized
        // help page.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so a button must be pressed. OK finishes the activity only when finish
        // is true, which is only the purchase-OK dialog.
        builder.setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	if (finish) {
                    		Utils.log("FINISH SOLVER");
                    		SolverActivity.this.finish();
                    	}
                    }
                });

        if (showIcon)
            builder.setIcon(android.R.drawable.stat_sys_warning);

        if (showNegative)
        	builder.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                    startActivity(intent);
                }
            });
        
        return builder.create();
    }
    
    /**
     *  Replaces the language and/or country of the device into the given string.
     *  The pattern "%lang%" will be replaced by the device's language code and 
     *  the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
   private String replaceLanguageAndRegion(String str) {        
    	// Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            // Both codes are lowercased, e.g. locale en_US turns "%lang%" into "en" and "%region%"
            // into "us".
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
		return str;
    }
   
   /**
    * Setup du bouton buy
    */
   private void setupWidgets() {
       //TODO: Positionner style
       mBuyButton = (Button) findViewById(R.id.buy_button);      
       // Stays disabled until onBillingSupported reports true.
       mBuyButton.setEnabled(false);		
       mBuyButton.setOnClickListener(this);
       
       //Police
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BradBunR.ttf");
		TextView tv = (TextView)findViewById(R.id.solvertext);
		tv.setTypeface(tf);
		tv.setText(Html.fromHtml(getString(R.string.buytext))); 
  }    
   
   /**
    * Restore des transactions si la base n'est pas encore initialisée
    */
   private void restoreDatabase() {
       // Restores past purchases only while the flag is still false.
       boolean initialized = getPreferences(MODE_PRIVATE).getBoolean(DB_INITIALIZED, false);
       if (!initialized) {
           mBillingService.restoreTransactions();
       }
   }

	/**
	 * onClick : click -> message
	 * en fonction du bouton pressé (envoi des messages)
	 */
	public void onClick(View v){
		
		if (v == mBuyButton) {
			// The dialog is shown before the request. It is dismissed right away if the request
			// fails, otherwise by an observer callback.
			progressDialog.setMessage(getText(R.string.pending_purchase));
			progressDialog.show();
			if (!mBillingService.requestPurchase(mSku, null)) {
				progressDialog.dismiss();
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
		}
	}
	
	/******** OBSERVER DE LA BAG PURCHASe *********/
	
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class MeonPurchaseObserver extends PurchaseObserver {
        /**
         * Binds the observer to this activity and the handler created in onCreate.
         */
        public MeonPurchaseObserver(Handler handler)  {
            super(SolverActivity.this, handler);
        }

        /**
         * On Billing supported
         */
        @Override
        public void onBillingSupported(boolean supported) {
            if (supported) {
            	// Restoring runs before the buy button is enabled.
            	restoreDatabase();
                mBuyButton.setEnabled(true);
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        /**
         * On purchage state change
         */
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {  
        	
        	// The progress dialog closes on any state change, but only PURCHASED and CANCELED
        	// change the count.
        	progressDialog.dismiss();
				
        	if(purchaseState == Consts.PurchaseState.PURCHASED) {
        		// Sets the count to 5 rather than adding to it.
        		Soluce.setNbSoluce(5);
        		showDialog(DIALOG_PURCHASE_OK_ID);
        	}
        	
        	if (purchaseState == Consts.PurchaseState.CANCELED) {
        		Soluce.setNbSoluce(0);
        		showDialog(DIALOG_PURCHASE_CANCELED_ID);
        	}
        }

        /**
         * On request purchase response
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // Only USER_CANCELED and ERROR dismiss the progress dialog here; on RESULT_OK it stays
            // up until onPurchaseStateChange.
            if (responseCode != Consts.ResponseCode.RESULT_OK) {
                if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                	progressDialog.dismiss();
                    showDialog(DIALOG_USER_CANCELED_ID);
                } else if (responseCode == Consts.ResponseCode.RESULT_ERROR) {
                	progressDialog.dismiss();
                    showDialog(DIALOG_ERROR_ID);
                }
            }
        }                
                                
        /**
         * On restore transaction response
         */
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Any other code leaves the flag false, so restoring runs again the next time billing
            // is reported as supported.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
        } 
    }   
    
    private void cleanUp() {
    }
    
    /**
     * The view must be a RelativeLayout or the cast throws. Clearing the background callback keeps
     * the drawable from holding the view.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        	Utils.log("unbindDrawables solver");
            view.getBackground().setCallback(null);
        }
        view.destroyDrawingCache();
        ((RelativeLayout) view).removeAllViews();
    }    
}
