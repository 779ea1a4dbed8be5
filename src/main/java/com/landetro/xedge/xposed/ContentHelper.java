/*
 * Reads and writes integer settings for UserHelper's main user instead of the user of the calling
 * process. Each call passes that id to the ForUser variants of Settings.System and
 * Settings.Secure. The id is looked up on every call, so a user switch applies to the next read or
 * write.
 */
package com.landetro.xedge.xposed;

import android.content.ContentResolver;
import android.provider.Settings;

import app.util.UserHelper;

/**
 * Integer settings of the current user (UserHelper's main user), read and written from the system
 * server, whose own user is always 0.
 */
class ContentHelper {

    static class SystemSettings {
        static int getInt(ContentResolver cr, String name, int def) {
            return Settings.System.getIntForUser(cr, name, def, UserHelper.getMainUserId());
        }

        static void putInt(ContentResolver cr, String name, int value) {
            Settings.System.putIntForUser(cr, name, value, UserHelper.getMainUserId());
        }
    }

    static class Secure {
        static int getInt(ContentResolver cr, String name, int def) {
            return Settings.Secure.getIntForUser(cr, name, def, UserHelper.getMainUserId());
        }
    }
}
