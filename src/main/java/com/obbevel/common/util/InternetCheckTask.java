/*
 * Checks connectivity on a background thread, using the ConnectivityManager of the activity that
 * ActivityHolder exposes. A network that is connected or still connecting counts as online. Any
 * exception, including a missing activity, yields false. onPostExecute hands the result to
 * onResult on the main thread.
 */
package com.obbevel.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.obbevel.common.activity.ActivityHolder;

/**
 * Tells whether the device has a connected network; no host is called.
 */
public abstract class InternetCheckTask extends AsyncTask<String, Void, Boolean> {

    public abstract void onResult(boolean online);

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ActivityHolder.getInstance().getGameContext()
                    .getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network, which is treated
            // as offline.
            return ni != null && ni.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean online) {
        onResult(online);
    }
}
