/*
 * Shows a dialog offering the no-ads purchase, unless ads are already removed, and starts the
 * purchase on the billing activity when the player confirms.
 */
package com.obbevel.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obbevel.common.ResourceIds;
import com.obbevel.common.activity.ActivityHolder;
import com.obbevel.common.ads.PurchaseListener;
import com.obbevel.common.alerts.DialogUtils;
import com.obbevel.common.billing.ObbevelBillingActivity;
import com.obbevel.common.prefs.PreferenceStore;

/**
 * Offers to remove the ads, unless they are removed already.
 */
public class DialogHelper {

    private final PurchaseListener purchaseListener;

    public DialogHelper(PreferenceStore prefs, PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public void show() {
        // Ads are already removed, so there is nothing to offer.
        if (purchaseListener.isPremium()) {
            return;
        }
        final Activity activity = ActivityHolder.getInstance().getGameContext().getActivity();
        // The click handler casts the holder's activity to ObbevelBillingActivity, so the
        // registered GameContext must return such an activity. DialogUtils.show drops the dialog
        // if that activity is finishing.
        DialogUtils.show(new AlertDialog.Builder(activity)
                .setTitle(ResourceIds.string.menu_remove_ads)
                .setMessage(ResourceIds.string.remove_ads_text)
                .setPositiveButton(ResourceIds.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ObbevelBillingActivity) activity).launchNoAdsPurchase();
                    }
                })
                .setNegativeButton(ResourceIds.string.dialog_cancel, null)
                .create());
    }
}
