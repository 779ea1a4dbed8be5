// Stand-in for the Xposed framework's API (not served by any registry here): what a loaded package hands to a module.
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {
    }

    /**
     * Only packageName and classLoader are kept here; Xposed's LoadPackageParam also carries
     * processName, appInfo and isFirstApplication.
     */
    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
