package com.landetro.xedge.xposed;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Xml;

import de.robv.android.xposed.XposedHelpers;

import app.util.AppUtils;
import app.util.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AppPolicy {

    private static final String[] MODE_NAMES = {
            "allowed", // MODE_ALLOWED
            "ignored", // MODE_IGNORED
            "denied", // MODE_ERRORED, actually denied
            "default", // MODE_DEFAULT
            "foreground"
    };

    /**
     * Returns the saved network SSIDs with surrounding quotes removed, or null when both the
     * config file and the WifiManager fallback fail.
     */
    static String[] getWifiSsids(Context context) {
        try {
            ArrayList<String> ssids = readWifiSsids();
            return ssids.toArray(new String[ssids.size()]);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            // fallback
            try {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> configurations = wm.getConfiguredNetworks();
                // Throws if getConnectedNetworks returns null; the outer catch then yields null.
                final int count = configurations.size();
                String[] ssids2 = new String[count];
                for (int i = 0; i < count; ++i) {
                    ssids2[i] = stripQuotes(configurations.get(i).SSID);
                }
                return ssids2;
            } catch (Throwable t2) {
                DebugLog.logThrowable(t2);
            }
            return null;
        }
    }

    /**
     * Reads SSIDs directly from the system wifi config file. Android 8+ uses the XML store; older
     * versions use wpa_supplicant.conf.
     */
    private static ArrayList<String> readWifiSsids() throws IOException, XmlPullParserException {
        FileInputStream is = null;
        String fileName;

        // check if running on Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // conditions for reading WifiConfigStore.xml
            fileName = Environment.getDataDirectory() + (
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
                            ? "/misc/apexdata/com.android.wifi/WifiConfigStore.xml"
                            : "/misc/wifi/WifiConfigStore.xml"
            );
            File file = new File(fileName);

            final XmlPullParser parser = Xml.newPullParser();

            // Set by a start tag whose first attribute value is "SSID", and cleared at any end
            // tag, so only that element's text is collected.
            boolean isKey = false;
            try {
                is = new FileInputStream(file);
                parser.setInput(is, "UTF-8");
                ArrayList<String> ssids = new ArrayList<>();
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                        case XmlPullParser.START_TAG: {
                            // Only the first attribute is checked; a start tag with no attributes
                            // leaves isKey unchanged.
                            if (parser.getAttributeCount() > 0) {
                                String name = parser.getAttributeValue(0);
                                isKey = "SSID".equals(name);
                            }
                            break;
                        }
                        case XmlPullParser.TEXT: {
                            if (isKey) {
                                String value = parser.getText();
                                if (value != null) {
                                    ssids.add(stripQuotes(value.trim()));
                                }
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            isKey = false;
                        }
                    }
                    eventType = parser.next();
                }
                // The stream is closed and nulled on success so the finally block does not close
                // it a second time.
                is.close();
                is = null;
                return ssids;
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        // conditions for reading wpa_supplicant.conf
        fileName = Environment.getDataDirectory() + "/misc/wifi/wpa_supplicant.conf";
        File file = new File(fileName);

        FileInputStream fis = null;
        InputStreamReader reader = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            reader = new InputStreamReader(fis);
            br = new BufferedReader(reader);
            ArrayList<String> ssids = new ArrayList<>();
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("ssid=")) {
                    String ssid;
                    // Throws StringIndexOutOfBoundsException for a bare "ssid=" line; the caller
                    // catches it and uses the WifiManager fallback.
                    if (line.charAt(5) == '"') {
                        // Quoted form: for ssid="home", this drops the opening quote at index 5
                        // and the last character, giving home.
                        ssid = line.substring(6, line.length() - 1);
                    } else {
                        // hex-encoded ssid: decode it as percent-escaped bytes
                        StringBuilder sb = new StringBuilder();
                        // Unquoted form is hex: ssid=6869 becomes "%68%69", which Uri.decode turns
                        // into "hi". An odd-length string leaves a short final escape.
                        line = line.substring(5);
                        int count = line.length();
                        for (int i = 0; i < count; ++i) {
                            if (i % 2 == 0) {
                                sb.append('%');
                            }
                            sb.append(line.charAt(i));
                        }
                        ssid = Uri.decode(sb.toString());
                    }
                    ssids.add(ssid);
                }
            }
            // Each reader is closed and nulled in outer-to-inner order, so the finally block only
            // closes whatever a thrown exception left open.
            br.close(); br = null;
            reader.close(); reader = null;
            fis.close(); fis = null;
            return ssids;
        } finally {
            if (br != null) {
                br.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Sets an app-op mode for the package's uid through hidden AppOpsManager methods, writing only
     * when the current mode differs. Every failure is logged and swallowed.
     */
    static void setAppOpMode(Context context, String packageName, int op, int mode) {
        try {
            AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            int m = (Integer) XposedHelpers.callMethod(aom, "checkOpNoThrow", op, info.uid, packageName);
            if (m != mode) {
                XposedHelpers.callMethod(aom, "setMode", op, info.uid, packageName, mode);
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    static void applyBackgroundPolicy(Context context, String packageName, boolean allow) {
        int mode;
        if (allow) {
            mode = AppOpsManager.MODE_ALLOWED;
        } else {
            // When background running is disallowed, Lollipop and later reset to MODE_DEFAULT;
            // earlier versions use MODE_IGNORED.
            mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? AppOpsManager.MODE_DEFAULT
                    : AppOpsManager.MODE_IGNORED;
        }

        setAppOpMode(context, packageName, 24, mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setAppOpMode(context, packageName, 70, mode);
            setAppOpMode(context, packageName, 76, mode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                //noinspection ConstantConditions
                if (AppUtils.requestsPermission(context, packageName, Manifest.permission.QUERY_ALL_PACKAGES)) {
                    setAppOpMode(context, packageName, 91, mode);
                }
                //noinspection ConstantConditions
                if (AppUtils.requestsPermission(context, packageName, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    setAppOpMode(context, packageName, 92, mode);
                }
            }
        }

        // The battery whitelist always follows the same allow flag as the app ops.
        setBatteryWhitelist(context, packageName, allow);
    }

    @SuppressWarnings("deprecation")
    static void setBatteryWhitelist(Context context, String packageName, boolean add) {
        // Battery-optimization whitelisting only exists from Android M onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        try {
            //noinspection ConstantConditions,DataFlowIssue
            if (((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .isIgnoringBatteryOptimizations(packageName) == add) {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                Object instance = ServiceLocator.getOuterInstance("com.android.server.DeviceIdleController$LocalService");
                if (add) {
                    XposedHelpers.callMethod(instance, "addPowerSaveWhitelistAppInternal", packageName);
                } else {
                    XposedHelpers.callMethod(instance, "removePowerSaveWhitelistAppInternal", packageName);
                }
            } else {
                // From Android R the whitelist is reached through DeviceIdleInternal, whose add
                // method takes a list of packages.
                Object instance = ServiceLocator.getOuterInstance("com.android.server.DeviceIdleInternal");
                if (add) {
                    ArrayList<String> apps = new ArrayList<>(1);
                    apps.add(packageName);
                    XposedHelpers.callMethod(instance, "addPowerSaveWhitelistAppsInternal", apps);
                } else {
                    XposedHelpers.callMethod(instance, "removePowerSaveWhitelistAppInternal", packageName);
                }
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * Removes one leading and one trailing character, but only when the first character is a quote
     * and the length is at least 2. Null is returned unchanged.
     */
    static String stripQuotes(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.charAt(0) == '"') {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
