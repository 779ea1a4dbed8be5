// Stand-in for the Xposed framework's API (not served by any registry here): the zygote entry of a module.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    /** What the framework knows when the zygote starts. */
    final class StartupParam {
        public String modulePath;
        public boolean startsSystemServer;
    }
}
