/*
 * Takes a single last-known location when the object is built, from GPS first and from the network
 * provider when GPS has none, and also answers whether a connection is up. No updates are ever
 * requested, so the location is whatever the providers had cached at construction. A missing
 * permission or provider leaves the location null, which canGetLocation reports as false.
 */
package com.velvevex.android.photoprocessing.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * The last known location, from GPS or else the network, and the device's connection state.
 */
public class GPSTracker {

    private final Context mContext;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            location = null;
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Call only after canGetLocation() has returned true, because location is not checked here;
     * the same holds for getLongitude.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /**
     * Uses the context passed in, not the one from the constructor; returns false when there is no
     * connectivity service or no active network.
     */
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Offers the wireless settings when there is no connection. */
    public void showInternetSettingsAlert() {
        // The dialog is built on the constructor's context, and its Cancel button only closes it
        // because its listener is null.
        new AlertDialog.Builder(mContext)
                .setTitle("No internet connection")
                .setMessage("Turn on mobile data or Wi-Fi to upload your selfy.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
