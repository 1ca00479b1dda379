/*
 * The start callbacks run the superclass first and then forward; the pause, stop and destroy
 * callbacks forward first and then run the superclass. Both helpers therefore run only while the
 * activity is in the matching state. The device getters turn a missing service, a null value or a
 * refused permission into "" rather than null.
 */
package com.velmenex.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

/**
 * The start: creates the Fusion game center and the share manager, and passes the activity's
 * lifecycle on to both. The game reaches them through the getters.
 */
public class MainActivity extends NativeActivity {

    /**
     * Set in onCreate; a getter or lifecycle call that comes before onCreate would meet null here.
     */
    private GameCenter mGameCenter;
    private ShareManager mShareManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameCenter = new FusionGameCenterFactory().create(this);
        mShareManager = new ShareSDKShareManager(this);
        // labelRes and icon are resource ids, not text or bitmaps, and either is 0 when the
        // manifest sets none.
        mShareManager.setAppName(getApplicationInfo().labelRes);
        mShareManager.setAppIcon(getApplicationInfo().icon);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGameCenter.onStart();
        mShareManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGameCenter.onResume();
        mShareManager.onResume();
    }

    @Override
    protected void onPause() {
        // Forwarded before super.onPause, mirroring onResume, so both helpers pause while the
        // activity is still resumed.
        mGameCenter.onPause();
        mShareManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mGameCenter.onStop();
        mShareManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both helpers are torn down before the activity. Neither field is cleared, so the getters
        // still hand out the destroyed objects.
        mGameCenter.onDestroy();
        mShareManager.onDestroy();
        super.onDestroy();
    }

    public GameCenter getGameCenter() {
        return mGameCenter;
    }

    public ShareManager getShareManager() {
        return mShareManager;
    }

    /**
     * The Wi-Fi MAC address, "" when unknown.
     */
    public String getMacAddress() {
        // Uses the application context for the Wi-Fi service, so the lookup does not hold this
        // activity.
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * The phone's device id, "" when unknown or not permitted.
     */
    public String getPhoneDeviceId() {
        try {
            // getDeviceId needs the phone-state permission. Without it the SecurityException is
            // turned into "", the same as a null id.
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String id = manager == null ? null : manager.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * "" when the package is not found.
     */
    public String getVersionName() {
        try {
            // Flag 0 asks for the bare PackageInfo; versionName is null when the manifest sets
            // none, which also yields "".
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
