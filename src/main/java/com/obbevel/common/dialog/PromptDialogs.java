/*
 * Decides when to show the rate and share prompts and builds those dialogs. showPromptIfDue shows
 * at most one of them, and only while ads are on, using the play count and flags kept in
 * PreferenceStore. Both builders size the window, header and text from the screen width, use the
 * game typeface, and give both buttons the same text size, taken from the longer label. Accept and
 * reject clicks go to Tracker and set prefs flags that stop later prompts. The dialogs reach the
 * activity through ActivityHolder and write the static displayMetrics, so they must be called on
 * the UI thread.
 */
package com.obbevel.common.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.GameContext;
import com.obbevel.common.ResourceIds;
import com.obbevel.common.activity.ActivityHolder;
import com.obbevel.common.alerts.DialogUtils;
import com.obbevel.common.util.LayoutHelper;
import com.obbevel.common.prefs.PreferenceStore;
import com.obbevel.common.tracking.Tracker;
import com.obbevel.common.tracking.Tracker.ActionResult;
import com.obbevel.common.tracking.Tracker.FeatureType;
import com.obbevel.common.tracking.Tracker.ReferAction;
import com.obbevel.common.ui.AutoResizeTextViewNew;

public class PromptDialogs {

    /**
     * Static and overwritten by each dialog call.
     */
    protected static DisplayMetrics displayMetrics = null;

    /**
     * Any failure is caught and printed, so a prompt can never break the caller.
     */
    public static void showPromptIfDue(PreferenceStore prefs, boolean longInterval ) {

        try {

            // Example: with longInterval the share prompt needs a play count that is a multiple of
            // 55 instead of 11.
            int intervalK=(longInterval ? 5:1); // multiply interval by this value

            if(!ObbevelActivity.adsRemoved) {

                // The rate prompt needs a play count above 5 that is a multiple of 7 (7, 14, 21 …)
                // and no earlier accept. It is checked first, so at a count of 77, which is also a
                // multiple of 11, the rate prompt wins.
                if(prefs.getPlayCount()>5&&prefs.getPlayCount()%7==0&&!prefs.getBoolean("gamerate",false)) {

                    PromptDialogs.showRateDialog(prefs);

                } else if(prefs.getInt("sharegamenum",0)<1&&prefs.getPlayCount()>0&&prefs.getPlayCount()%(11*intervalK)==0&&!prefs.getBoolean("sharegame",false)) {

                    // The share prompt appears at most once ever, because sharegamenum counts
                    // displays and must still be 0.
                    PromptDialogs.showShareDialog(prefs);

                }

            }

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public static void showShareDialog(final PreferenceStore prefs) {

        final ActivityHolder holder = ActivityHolder.getInstance();
        GameContext gameContext = holder.getGameContext();
        final Dialog dialog = new Dialog(gameContext.getActivity(), android.R.style.Theme_Translucent);
        // Fills the shared metrics with the current display size; all sizes below come from its
        // widthPixels.
        displayMetrics = new DisplayMetrics();
        gameContext.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenW = displayMetrics.widthPixels;

        final Button[] buttons = new Button[2];

        // Example for screenW 1080: width (1080*11/14 = 848, integer division) * 1.15 = 975 px;
        // height 1080*8/11 = 785 px.
        dialog.getWindow().setLayout((int)((screenW*11/14)*1.15f), screenW*8/11);
        // Must come before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIds.layout.share);

        // Counted when the dialog is shown, not on accept, so dismissing it also stops future
        // share prompts.
        prefs.putInt("sharegamenum", prefs.getInt("sharegamenum", 0) + 1);


        AutoResizeTextViewNew _header = (AutoResizeTextViewNew)dialog.findViewById(ResourceIds.id.share_title);
        _header.setTextSize(200);
        _header.setTypeface(holder.getGameContext().getTypeface());
        // Example for 1080: width 848 * 1.07 = 907 px, height 135 * 1.15 = 155 px.
        LinearLayout.LayoutParams _headerParams = new LinearLayout.LayoutParams((int)((screenW*11/14)*1.07), (int)((screenW/8)*1.15f));
        _header.setLayoutParams(_headerParams);
        // Gravity is set on the same params object after it is attached; this works because layout
        // has not run yet.
        _headerParams.gravity=Gravity.CENTER;
        _header.setBackgroundResource(ResourceIds.drawable.bg_header_menu1x);
        _header.setPadding(screenW/15, screenW/50, screenW/15, screenW/40);
        _header.setGravity(Gravity.LEFT);

        Resources r = gameContext.getActivity().getResources();

        AutoResizeTextViewNew _text = (AutoResizeTextViewNew)dialog.findViewById(ResourceIds.id.share_text);
        // The message resource takes the app name as its only format argument.
        _text.setText(String.format(r.getString(ResourceIds.string.dialog_share_message), r.getText(ResourceIds.string.app_name)));
        _text.setTextSize((screenW/20));
        _text.setShadowLayer(0,0,0,0);
        _text.setTypeface(holder.getGameContext().getTypeface());
        LinearLayout.LayoutParams _textParams = new LinearLayout.LayoutParams( (int) ((screenW*10/16)*1.15f), (int) ((screenW/1.6)*1.15f/2));
        _text.setPadding(screenW/15,0,screenW/15,0);
        _textParams.gravity=Gravity.CENTER;
        _text.setLayoutParams(_textParams);
        _text.setGravity(Gravity.CENTER);

        Button _ok = (Button) dialog.findViewById(ResourceIds.id.share_ok);
        _ok.setTypeface(holder.getGameContext().getTypeface());
        _ok.setGravity(Gravity.CENTER);
        buttons[0] = _ok;
        _ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Tracker.getInstance().track(FeatureType.FEATURE, ReferAction.REFER, ActionResult.ACCEPT, 1);

                // The flag is set before the chooser opens; this button does not dismiss the
                // dialog.
                prefs.putBoolean("sharegame", true);

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // The format arguments are, in order, the app name, the referral count from prefs
                // and the package name.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(holder.getGameContext().getActivity().getResources().getString(ResourceIds.string.send_text),
                        holder.getGameContext().getActivity().getResources().getText(ResourceIds.string.app_name),
                        prefs.getReferCount(),
                        holder.getGameContext().getActivity().getPackageName()));
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format((holder.getGameContext().getActivity().getResources().getText(ResourceIds.string.send_subj))+"", holder.getGameContext().getActivity().getResources().getText(ResourceIds.string.app_name)));
                sharingIntent.setType("text/plain");
                holder.getGameContext().getActivity().startActivity(Intent.createChooser(sharingIntent, holder.getGameContext().getActivity().getResources().getText(ResourceIds.string.send_to)));

            }
        });

        Button _cancel = (Button) dialog.findViewById(ResourceIds.id.share_close);
        _cancel.setTypeface(holder.getGameContext().getTypeface());
        _cancel.setGravity(Gravity.CENTER);
        buttons[1] = _cancel;
        _cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Tracker.getInstance().track(FeatureType.FEATURE, ReferAction.REFER, ActionResult.REJECT, 0);

                dialog.dismiss();

            }
        });

        LayoutHelper.prepare(displayMetrics);
        _ok.setLayoutParams(LayoutHelper.getOkLayoutParams(displayMetrics));
        _cancel.setLayoutParams(LayoutHelper.getCloseLayoutParams(displayMetrics));

        // Picks the button with the longer label; on a tie the first, OK, is kept.
        int maxTextLength = 0;
        int maxIndex = 0;
        for(int i = 0; i < buttons.length; i++) {
            if(buttons[i].getText().length() > maxTextLength) {
                maxTextLength = buttons[i].getText().length();
                maxIndex = i;
            }
        }

        // Requires the GameContext to be an ObbevelActivity, or this cast throws; both buttons
        // then get the measured size divided by 1.5.
        float size = ((ObbevelActivity) holder.getGameContext()).measureTextSize(buttons[maxIndex]);
        _ok.setTextSize(size/1.5f);
        _cancel.setTextSize(size/1.5f);

        DialogUtils.show(dialog);

    }

    /**
     * Builds the same dialog as showShareDialog from the rate layout and resources. Accepting
     * records gamerate and opens the store listing; both buttons dismiss the dialog.
     */
    public static void showRateDialog(final PreferenceStore prefs) {

        final ActivityHolder holder = ActivityHolder.getInstance();
        GameContext gameContext = holder.getGameContext();
        final Dialog dialog = new Dialog(gameContext.getActivity(), android.R.style.Theme_Translucent);
        displayMetrics = new DisplayMetrics();
        gameContext.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenW = displayMetrics.widthPixels;

        final Button[] buttons = new Button[2];

        dialog.getWindow().setLayout((int)((screenW*11/14)*1.15f), screenW*8/11);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIds.layout.rate);

        // Counts rate displays; showPromptIfDue does not read this counter, so only an accept
        // stops the rate prompt.
        prefs.putInt("gameratenum", prefs.getInt("gameratenum", 0) + 1);


        AutoResizeTextViewNew _header = (AutoResizeTextViewNew)dialog.findViewById(ResourceIds.id.rate_title);
        _header.setTextSize(200);
        _header.setTypeface(holder.getGameContext().getTypeface());
        LinearLayout.LayoutParams _headerParams = new LinearLayout.LayoutParams( (int) ((screenW*11/14)*1.07), (int) ((screenW/8)*1.15f) );
        _headerParams.gravity=Gravity.CENTER;
        _header.setBackgroundResource(ResourceIds.drawable.header_rate);
        _header.setLayoutParams(_headerParams);
        _header.setPadding(screenW/15, screenW/50, screenW/15, screenW/40);
        _header.setGravity(Gravity.LEFT);


        AutoResizeTextViewNew _text = (AutoResizeTextViewNew)dialog.findViewById(ResourceIds.id.rate_text);
        // Float division here, unlike the share dialog: 1070 px gives 53.5 instead of 53.
        _text.setTextSize((screenW / 20.0f));
        _text.setShadowLayer(0,0,0,0);
        _text.setTypeface(holder.getGameContext().getTypeface());
        // Example for 1080: width (675 * 1.15) = 776 px, height (675 * 1.15 / 2) = 388 px.
        LinearLayout.LayoutParams _textParams = new LinearLayout.LayoutParams((int) ((screenW*10/16)*1.15f), (int) ((screenW/1.6)*1.15f/2.0));
        _text.setPadding(screenW/15,0,screenW/15,0);
        _textParams.gravity=Gravity.CENTER;
        _text.setLayoutParams(_textParams);
        _text.setGravity(Gravity.CENTER);

        Button _ok = (Button) dialog.findViewById(ResourceIds.id.rate_ok);
        _ok.setTypeface(holder.getGameContext().getTypeface());
        _ok.setGravity(Gravity.CENTER);
        buttons[0] = _ok;
        _ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Tracker.getInstance().track(FeatureType.FEATURE, ReferAction.RATE, ActionResult.ACCEPT, 1);

                // Once set, showPromptIfDue never offers the rate prompt again.
                prefs.putBoolean("gamerate",true);

                // Builds the store listing address from this app's package name.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + holder.getGameContext().getActivity().getPackageName()));
                holder.getGameContext().getActivity().startActivity(intent);

                dialog.dismiss();

            }
        });

        Button _cancel = (Button) dialog.findViewById(ResourceIds.id.rate_close);
        _cancel.setTypeface(holder.getGameContext().getTypeface());
        _cancel.setGravity(Gravity.CENTER);
        buttons[1] = _cancel;
        _cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Tracker.getInstance().track(FeatureType.FEATURE, ReferAction.RATE, ActionResult.REJECT, 0);

                dialog.dismiss();

            }
        });

        LayoutHelper.prepare(displayMetrics);
        _cancel.setLayoutParams(LayoutHelper.getCloseLayoutParams(displayMetrics));
        _ok.setLayoutParams(LayoutHelper.getOkLayoutParams(displayMetrics));

        int maxTextLength = 0;
        int maxIndex = 0;
        for(int i = 0; i < buttons.length; i++) {
            if(buttons[i].getText().length() > maxTextLength) {
                maxTextLength = buttons[i].getText().length();
                maxIndex = i;
            }
        }

        // Same sizing as the share dialog: the longer label decides the size, and both buttons get
        // size / 1.5.
        float size = ((ObbevelActivity) holder.getGameContext()).measureTextSize(buttons[maxIndex]);
        _ok.setTextSize(size/1.5f);
        _cancel.setTextSize(size/1.5f);

        DialogUtils.show(dialog);

    }

}
