/*
 * Offers a one-time in-app upgrade through the Google Play Billing library and records a completed
 * purchase in default shared preferences under "HAS_UPGRADE". onCreateDialog first starts billing
 * setup, which connects, queries the product "upgrade" and, when its details arrive, retitles the
 * dialog with the price and keeps the details. The upgrade button launches the purchase flow only
 * once those details exist. Purchase results return to the purchases listener, which unlocks the
 * upgrade and acknowledges the purchase.
 */
package com.prilario.common.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prilario.free3dgraphingcalculator.R;

import java.util.ArrayList;
import java.util.List;

public class UpgradeDialogFragment extends DialogFragment {

    private static Context mContext;

    /**
     * Created in setUpBilling on each onCreateDialog call; this one client serves the details
     * query, the purchase flow and the acknowledgement.
     */
    private BillingClient mBillingClient;

    /**
     * Stays null until the details query returns a product named "upgrade"; upgradeButtonPressed
     * checks for null to tell whether the query has finished.
     */
    private SkuDetails mUpgradeSkuDetails;

    /**
     * Kept so the details callback can change the title after the dialog has been built.
     */
    private AlertDialog mDialog;

    /**
     * Holds either the resource title or the price text set by the details callback.
     */
    private String mUpgradeIntroductionText;

    private AlertDialog.Builder mBuilder;

    private PurchasesUpdatedListener mPurchaseUpdateListener;

    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener;

    static public UpgradeDialogFragment newInstance(Context context) {
        mContext = context;
        return new UpgradeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Setup runs first so the listeners and the client exist before any button can be pressed;
        // the connection and the query finish later, asynchronously.
        setUpBilling();

        mBuilder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_upgrade, null);

        // Keeps a price title that the details callback has already set, and uses the resource
        // title otherwise.
        if(mUpgradeIntroductionText == null) {
            mUpgradeIntroductionText = getResources().getString(R.string.upgrade_dialog_title);
        }

        // Inflate and set the layout for the dialog
        mBuilder.setView(dialogView)
                .setTitle(mUpgradeIntroductionText)
                .setPositiveButton(R.string.upgrade_dialog_upgrade, (dialog, id) -> {upgradeButtonPressed();})
                .setNegativeButton(R.string.upgrade_dialog_cancel, (dialog, id) -> {getDialog().cancel();});

        //this object is needed outside of the onCreateDialog function so saving it for future reference
        mDialog = mBuilder.create();

        return mDialog;
    }

    private void setUpBilling() {
        //Here we initialize all the things billed app needs
        mPurchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Only an OK result with a non-null list is processed, each purchase in it going
                // through handlePurchase; cancellations and other errors change nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // nothing to do when the user cancels
                } else {
                    // other error codes are ignored
                }
            }
        };

        mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                // Only a successful acknowledgement shows the restart notice; a failed one shows
                // nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The purchase has now been acknowledged.
                    Toast.makeText(getActivity().getApplicationContext(), "Please, restart the app to finalize the upgrade!", Toast.LENGTH_LONG).show();
                }
            }
        };

        // enablePendingPurchases lets purchases arrive in the PENDING state, which handlePurchase
        // answers with a notice.
        mBillingClient = BillingClient.newBuilder(getActivity())
                .setListener(mPurchaseUpdateListener)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // The product query runs only after a successful connection; otherwise
                // mUpgradeSkuDetails stays null and the upgrade button shows the connection toast.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    List<String> skuList = new ArrayList<> ();
                    skuList.add("upgrade");

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // INAPP queries "upgrade" as a one-time product, not a subscription.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(
                                        BillingResult billingResult,
                                        List<SkuDetails> skuDetailsList) {
                                    // no details are delivered when the query fails
                                    if (skuDetailsList == null) {
                                        return;
                                    }
                                    // Process the result.
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        // Matching ignores case; for the matching entry a price
                                        // such as "$1.99" gives the title "Upgrade for $1.99 to
                                        // get:" and the details are stored for the purchase flow.
                                        if(skuDetails.getSku().equalsIgnoreCase("upgrade")) {
                                            String price = skuDetails.getPrice();

                                            mUpgradeIntroductionText = "Upgrade for " + price + " to get:";

                                            ((Activity)mContext).runOnUiThread(() -> {
                                                // The response may arrive off the UI thread, so the
                                                // title change is posted through runOnUiThread on
                                                // the stored activity.
                                                mDialog.setTitle(mUpgradeIntroductionText);
                                            });

                                            mUpgradeSkuDetails = skuDetails;
                                        }
                                    }
                                }
                            });

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // nothing to do
            }
        });
    }

    private void upgradeButtonPressed() {

        // Null details mean the query failed or has not returned yet, so no purchase flow is
        // started.
        if(mUpgradeSkuDetails == null) {
            //put up a toast - the sku details never arrived, most likely no connection
            Toast.makeText(getActivity().getApplicationContext(), "Connection issue - please, make sure you are connected to the internet!", Toast.LENGTH_LONG).show();
        } else {
            //launch the purchase flow, the result arrives in the purchases listener
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mUpgradeSkuDetails)
                    .build();

            // The returned result is not checked here; the outcome of the flow arrives in
            // mPurchaseUpdateListener.
            mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
        }
    }

    void handlePurchase(Purchase purchase) {
        // Any state other than PURCHASED or PENDING is ignored.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            //unlock the upgrade in the shared prefs
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The flag is written before the acknowledgement is requested, so it stays true even
            // if the acknowledgement fails.
            sharedPrefs.edit().putBoolean("HAS_UPGRADE",true).apply();

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The purchase token identifies this purchase, and
                // mAcknowledgePurchaseResponseListener receives the outcome.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            //pending purchases only get a notice
            Toast.makeText(getActivity().getApplicationContext(), "Your purchase of the upgrade is pending, once processed, please restart the app to enable the upgrade!", Toast.LENGTH_LONG).show();
        }
    }
}
