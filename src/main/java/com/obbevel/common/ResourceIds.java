/*
 * Gathers the app module's R ids in one class so the common code refers to ResourceIds rather than
 * R. The nested classes follow R's layout, id, drawable and string groups.
 */
package com.obbevel.common;

/**
 * The app's resource ids that the common part uses.
 */
public final class ResourceIds {

    public static final class layout {
        public static final int share = R.layout.share;
        public static final int rate = R.layout.rate;
    }

    public static final class id {
        public static final int share_title = R.id.share_title;
        public static final int share_text = R.id.share_text;
        public static final int share_ok = R.id.share_ok;
        public static final int share_close = R.id.share_close;
        public static final int rate_title = R.id.rate_title;
        public static final int rate_text = R.id.rate_text;
        public static final int rate_ok = R.id.rate_ok;
        public static final int rate_close = R.id.rate_close;
    }

    public static final class drawable {
        public static final int bg_header_menu1x = R.drawable.bg_header_menu1x;
        public static final int header_rate = R.drawable.header_rate;
        public static final int push_icon = R.drawable.push_icon;
    }

    /**
     * Ids here are passed to getString, menu titles and AlertDialog builders by ObbevelActivity,
     * DialogHelper, DialogUtils and LevelShare.
     */
    public static final class string {
        public static final int app_name = R.string.app_name;
        public static final int dialog_ok = R.string.dialog_ok;
        public static final int dialog_cancel = R.string.dialog_cancel;
        public static final int dialog_share_message = R.string.dialog_share_message;
        public static final int send_text = R.string.send_text;
        public static final int send_subj = R.string.send_subj;
        public static final int send_to = R.string.send_to;
        /**
         * LevelShare.share uses this as a format string with two arguments: the app name, then the
         * level link.
         */
        public static final int share_level = R.string.share_level;
        public static final int push_text = R.string.push_text;
        public static final int push_record_text = R.string.push_record_text;
        /**
         * ObbevelActivity passes this string as the name for openScores.
         */
        public static final int player = R.string.player;
        /**
         * menu_scores and menu_remove_ads are the titles of the two options-menu items;
         * DialogHelper also uses menu_remove_ads as its title, with remove_ads_text as the
         * message.
         */
        public static final int menu_scores = R.string.menu_scores;
        public static final int menu_remove_ads = R.string.menu_remove_ads;
        public static final int remove_ads_text = R.string.remove_ads_text;
        /**
         * These two pairs are the title and message of DialogUtils.showNoHints and showNoInternet.
         */
        public static final int no_hints = R.string.no_hints;
        public static final int no_hints_text = R.string.no_hints_text;
        public static final int no_internet = R.string.no_internet;
        public static final int no_internet_text = R.string.no_internet_text;
    }
}
