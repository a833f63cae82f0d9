/*
 * Builds AlertDialogs on the activity of the GameContext held by ActivityHolder, and shows them
 * only while that activity is not finishing.
 */
package com.obbevel.common.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.obbevel.common.ResourceIds;
import com.obbevel.common.activity.ActivityHolder;

/**
 * Message dialogs on the running game's activity.
 */
public class DialogUtils {

    /**
     * The message view exists only after the dialog has been shown, so its gravity is set
     * afterwards. When show skipped the dialog, the lookup can return null and the gravity is left
     * as it is.
     */
    public static void showMessage(int titleRes, String text, int okRes, int gravity) {
        Activity activity = activity();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(text)
                .setPositiveButton(okRes, null).create();
        show(dialog);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setGravity(gravity);
        }
    }

    public static void showInfo(int titleRes, int textRes, int okRes) {
        show(new AlertDialog.Builder(activity()).setTitle(titleRes).setMessage(textRes)
                .setPositiveButton(okRes, null).create());
    }

    public static void showNoHints() {
        showInfo(ResourceIds.string.no_hints, ResourceIds.string.no_hints_text, ResourceIds.string.dialog_ok);
    }

    public static void showNoInternet() {
        showInfo(ResourceIds.string.no_internet, ResourceIds.string.no_internet_text, ResourceIds.string.dialog_ok);
    }

    /**
     * Shows the dialog unless its activity is going away.
     */
    public static void show(Dialog dialog) {
        // A dialog whose activity is finishing is dropped without being shown.
        Activity activity = activity();
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Expects ActivityHolder.init to have registered a GameContext.
     */
    private static Activity activity() {
        return ActivityHolder.getInstance().getGameContext().getActivity();
    }
}
