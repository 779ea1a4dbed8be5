/*
 * Stateless helpers that each answer whether one device feature is on. Depending on the feature,
 * they read a system setting through ContentHelper, query a system service manager, or call a
 * hidden manager method by reflection through XposedHelpers. For Bluetooth, NFC, Wi-Fi and the
 * hotspot, a state that is still turning on already counts as on.
 */
package com.landetro.xedge.xposed;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.util.DebugLog;

import de.robv.android.xposed.XposedHelpers;

/**
 * 获取设备状态
 */
class DeviceStates {

    /**
     * 自动亮度是否开启
     */
    static boolean isAutoBrightnessEnabled(Context context) {
        // Any brightness mode other than manual counts as automatic. A missing setting defaults to
        // manual, so it reads as off.
        return ContentHelper.SystemSettings.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    }

    /**
     * 自动旋转是否开开
     */
    static boolean isAutoRotateEnabled(Context context) {
        // A nonzero value means rotation is unlocked. A missing setting defaults to 0 and reads as
        // off.
        return ContentHelper.SystemSettings.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
    }

    /**
     * 蓝牙是否开启
     */
    static boolean isBluetoothOn() {
        // Without a default adapter the device reports Bluetooth as off rather than failing.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        int state = adapter.getState();
        return (state == BluetoothAdapter.STATE_ON) || (state == BluetoothAdapter.STATE_TURNING_ON);
    }

    /**
     * 定位开关是否打开
     */
    static boolean isLocationEnabled(Context context) {
        // Any location mode other than off counts as enabled. A missing setting defaults to off.
        return ContentHelper.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * 流量是否开启
     */
    static boolean isMobileDataEnabled(Context context) {
        // Before Lollipop the flag comes from ConnectivityManager, later from TelephonyManager,
        // both through hidden methods called by reflection. A missing service gives false, and so
        // does any reflection error, which is logged first.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null)
                    return (boolean) XposedHelpers.callMethod(connectivityManager, "getMobileDataEnabled");
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null)
                    return (boolean) XposedHelpers.callMethod(telephonyManager, "getDataEnabled");
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return false;
    }

    /**
     * NFC是否开启
     */
    static boolean isNfcOn(Context context) {
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if (nfcManager == null)
            return false;
        NfcAdapter adapter = nfcManager.getDefaultAdapter();
        if (adapter == null)
            return false;
        // getAdapterState is called by reflection, and its result is compared against the public
        // NfcAdapter state constants.
        int state = (int) XposedHelpers.callMethod(adapter, "getAdapterState");
        return (state == NfcAdapter.STATE_ON)
                || (state == NfcAdapter.STATE_TURNING_ON);
    }

    /**
     * 自动同步是否打开
     */
    static boolean isAutoSyncEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * 热点是否开启
     */
    static boolean isWifiApEnabled(Context context) {
        // The hotspot state comes from the hidden getWifiApState method. The enabling state counts
        // as on, as with the other radios.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int state = (int) XposedHelpers.callMethod(wifiManager, "getWifiApState");
        return (state == 12) /* WIFI_AP_STATE_ENABLING */
                || (state == 13) /* WIFI_AP_STATE_ENABLED */;
    }

    /**
     * WiFi是否开启
     */
    static boolean isWifiOn(Context context) {
        // A missing Wi-Fi service is reported as off.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return false;
        int state = wifiManager.getWifiState();
        return (state == WifiManager.WIFI_STATE_ENABLED) || (state == WifiManager.WIFI_STATE_ENABLING);
    }

}
