/*
 * Donation screen using in-app billing. A spinner picks an item from donation_item_codes, and each
 * purchase is started and then consumed. onCreate builds the helper with the string from
 * constructKey, sets it up asynchronously and then queries the inventory. Any donation item still
 * owned is consumed at that point. A non-cancelable progress dialog is shown while a purchase or
 * consumption runs, and the callback that ends it closes the dialog. onActivityResult forwards
 * results to the helper so the purchase flow can complete.
 */
package com.elrinia.android.keepscn.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.vending.billing.util.Base64;
import com.android.vending.billing.util.Base64DecoderException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.log.Log;

import java.util.ArrayList;
import java.util.List;

public class DonationActivity extends SherlockActivity {

	/**
	 * Request code given to launchPurchaseFlow; handleActivityResult uses it to recognise the
	 * purchase result in onActivityResult.
	 */
	private static final int PURCHASE_RC = 10001;

    private static final String TAG = DonationActivity.class.getSimpleName();

	// The helper object
	private IabHelper billingHelper;

	// Called when the inventory query is finished
	private GotInventoryListener gotInventoryListener;

	// Callback for when a purchase is finished
	private PurchaseFinishedListener purchaseFinishedListener;

	// Called when consumption is complete
	private ConsumeFinishedListener consumeFinishedListener;

	private Spinner donationSelector;

	private ProgressDialog progressDialog;
	
	/**
	 * Each entry is Base64 text that constructKey decodes and transforms by its position, so
	 * reordering entries changes the assembled string.
	 */
	private static final String[] KEY_PARTS = new String[] {
		"TEhIQ0hrQE9DZmpwaWo=", "a0U7dTJAQ1NHRENDTUE=", "QlI7Qk5KSkFAZEhAQlI=", 
		"QUVoSWl1ay8yY01tdEc=", "VV1VXURRQkQ3ZmJ0XTE=", "SkspV0A/R0BXP39ON1E=", 
		"V3R0Q0pIV2leN1F1SGA=", "a0leeHhnSidjS386STo=", "RmN7XmZFP0xlWFxqeVE=", 
		"fVhEa2NuYWJta1hiYzI=", "UmM/WDlOXD05Q3pDe0M=", "TllcWks9RFlGZno+Z3g=", 
		"d2I/XzVARzh0XVpce3w=", "OzxhQ3Q9OkBAOnRBQn8=", "QjZJdUpCPz96TV1hSXY=", 
		"SFx7JXdDSCF4W1kmU3g=", "OiVGYVpcRmZLWyR/PkU=", "fX1YfF1ld2g5VVd5YCc=", 
		"Jlh0IEpXaSt3KzwiInk=", "eyFWX3wjYiR3YCQ7XV0=", "cnRARk98VEFkdnp/ZXw=", 
		"XXxPXXhhVEV9V18hY34=", "ZXonZU1HZU9uUmR1Zmc=", "LmIzdFZzW111XXpCb0E=", 
		"UHxfKlRgICBDLi5pTFo=", "Wy9bUklOfikrLn5yLis=", "Um1CUClhU21WVyxvVik=", 
		"WlAtS09Qdk1VWF1NXV4=" ,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Created before setup starts, because the setup callback passes gotInventoryListener on
        // to the inventory query.
        gotInventoryListener = new GotInventoryListener();
        consumeFinishedListener = new ConsumeFinishedListener();
        purchaseFinishedListener = new PurchaseFinishedListener();

		setContentView(R.layout.donation);

		donationSelector = (Spinner) findViewById(R.id.donation_google_play_store_spinner);
		// A spinner position is also an index into donation_item_codes, so the names and codes
		// arrays must keep the same length and order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.donation_item_names,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		donationSelector.setAdapter(adapter);

		try {
			// If constructKey throws Base64DecoderException, setup never starts. The user sees an
			// alert, and pressing OK finishes the activity.
			billingHelper = new IabHelper(this, constructKey());
			billingHelper.enableDebugLogging(false);
			billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					// A setup failure ends the screen after the alert. Success moves straight to
					// the inventory query, whose result goes to GotInventoryListener.
					if (!result.isSuccess()) {
						complainAndFinishActivity(String.format(getString(R.string.donation_complain), result));
					} else {
						billingHelper.queryInventoryAsync(gotInventoryListener);
					}
				}
			});
		} catch (Base64DecoderException e) {
			Log.e(TAG, "Failed to initialize billing subsystem.", e);
			complainFailedToInitializeAndFinishActivity();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// billingHelper is null when onCreate failed before creating it. An error from dispose is
		// only logged, and the field is cleared either way.
		if (billingHelper != null) {
			try {
				billingHelper.dispose();
			} catch (Exception e) {
				Log.w(TAG, "Error occured disposing billing helper.", e);
			}
			billingHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		// The helper returns true for a result that belongs to its purchase flow (request code
		// PURCHASE_RC); other results get the default handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} 
	}

	public void onCloseClicked(View view) {
		finish();
	}

	public void onDonateClicked(View view) {
		// The selected position indexes the codes array; e.g. position 1 picks
		// donation_item_codes[1].
		String itemSku = getResources().getStringArray(
				R.array.donation_item_codes)[donationSelector
				.getSelectedItemPosition()];
		
		// This dialog stays up until the purchase or consumption callback closes it, or until both
		// launch attempts below fail.
		showProgressDialog(R.string.donation_in_progress);

		try {
			// The developer payload is empty. If the launch throws, it is tried once more; if that
			// also throws, the user is alerted and the dialog closed.
			billingHelper.launchPurchaseFlow(this, itemSku, PURCHASE_RC,
					purchaseFinishedListener, "");
		} catch (Exception e) {
			try {
				billingHelper.launchPurchaseFlow(this, itemSku, PURCHASE_RC,
						purchaseFinishedListener, "");
			} catch (Exception e1) {
				complain(getString(R.string.donation_failed_to_launch_purchase_flow));
				closeProgressDialog();
			}
		}
	}

	private void alert(String message) {
		alert(message, null);
	}
	
	/**
	 * A null listener still gives an OK button, which only dismisses the dialog.
	 */
	private void alert(String message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(android.R.string.ok, onClickListener);
		bld.create().show();
	}

	private void complain(String message) {
		alert(message);
	}
	
	private void complain(IabResult result) {
		// The IabResult's string form fills the donation_complain format string.
		complain(String.format(getString(R.string.donation_complain), result));
	}
	
	private void complainAndFinishActivity(String message) {
		alert(message, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
	}
	
	private void complainFailedToInitializeAndFinishActivity() {
		complainAndFinishActivity(getString(R.string.donation_failed_to_initialize_billing_subsystem));
	}

	/**
	 * Runs after a successful inventory query and consumes every donation item still owned in one
	 * batch call. If none are owned, no dialog appears and nothing else happens.
	 */
	private void consumeOwningItems(Inventory inventory) {
		List<Purchase> owningPurchases = new ArrayList<Purchase>();

		final String[] items = getResources().getStringArray(
				R.array.donation_item_codes);
		for (int i = 0; i < items.length; i++) {
			String item = items[i];

			Purchase itemPurchase = inventory.getPurchase(item);
			if (itemPurchase != null && verifyDeveloperPayload(itemPurchase)) {
				owningPurchases.add(itemPurchase);
			}
		}
		
		if (!owningPurchases.isEmpty()) {
			showProgressDialog(R.string.donation_loading);
			
			billingHelper.consumeAsync(owningPurchases, new IabHelper.OnConsumeMultiFinishedListener() {
				@Override
				public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
					// The batch callback gives purchases and results in matching order, so index i
					// pairs them. The dialog opened above closes once the whole batch is done.
					for (int i = 0; i < purchases.size(); i++) {
						Log.d(TAG, "Consumption finished. Purchase: " + purchases.get(i) + ", result: " + results.get(i) + ".");
					}
					closeProgressDialog();
				}
			});
		}
	}
	
	/**
	 * Developer payload is not checked; every purchase is accepted.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}
	
	private void showProgressDialog(int messageResourceId) {
		// Non-cancelable so the user cannot dismiss it while billing runs. The field keeps the
		// dialog so closeProgressDialog can dismiss it.
		progressDialog = ProgressDialog.show(this, null,
				getString(messageResourceId));
		progressDialog.setCancelable(false);
	}
	
	private void closeProgressDialog() {
		// The null check and reset let close be called more than once, e.g. by a failure path
		// after the dialog was already closed.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		/*
		 * Called when consumption is complete
		 */
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result + ".");
			closeProgressDialog();
		}
	}

	private class GotInventoryListener implements IabHelper.QueryInventoryFinishedListener {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// An inventory failure is handled like a setup failure: an alert, then the activity
			// finishes.
			if (result.isFailure()) {
				complainFailedToInitializeAndFinishActivity();
			} else {
				consumeOwningItems(inventory);
			}
		}
	}

	private class PurchaseFinishedListener implements
			IabHelper.OnIabPurchaseFinishedListener {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + ".");

			// On failure the user is alerted and the dialog closed. On success the dialog stays
			// open through consumption, and ConsumeFinishedListener closes it.
			if (result.isFailure()) {
				complain(result);
				closeProgressDialog();
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				closeProgressDialog();
				return;
			}

			Log.d(TAG, "Starting " + purchase.getSku() + " consumption.");
			billingHelper.consumeAsync(purchase, consumeFinishedListener);
		}
	}

	/**
	 * Decodes each part from Base64, turns the bytes into chars with the default charset, and XORs
	 * every char with the part's 1-based position. The first part uses 1, the second 2, and the
	 * last of the 28 uses 28. The results are concatenated in array order.
	 */
	private String constructKey() throws Base64DecoderException {
		StringBuilder keyBuilder = new StringBuilder();
		int i = 1;
		for (String part : KEY_PARTS) {
			String s = new String(Base64.decode(part));
			keyBuilder.append(transformString(s, i++));
		}
		return keyBuilder.toString();
	}
	
	private String transformString(String s, int i) {
		char[] chars = s.toCharArray();
		for (int j = 0; j < chars.length; j++) {
			// The compound XOR casts back to char. E.g. with i = 3, code 0x41 becomes 0x42, and
			// applying the same XOR again restores it.
			chars[j] ^= i;
		}
		return String.valueOf(chars);
	}
}
