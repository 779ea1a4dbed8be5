/*
 * Tracks which Android user the app treats as main, starting from the user of its own uid until
 * switchUser changes it, and answers profile questions against that user. Hidden UserManager
 * methods are reached by reflection through Reflector and cached. After a failure, a flag disables
 * that path for the rest of the process, and public fallbacks are used. switched gates filtering:
 * before any switch, every id passes. UserHandle objects are built from a parcel and cached per
 * id.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.SparseArray;

import java.lang.reflect.Method;
import java.util.List;

public class UserHelper {

    private static final int[] EMPTY_IDS = new int[0];

    /**
     * Static initializers run in order, so mainUserOnlyIds below reads the value set here.
     */
    private static int mainUserId = getMyUserId();
    private static int[] mainUserOnlyIds = new int[]{ mainUserId };
    private static boolean switched = false;
    private static boolean sameGroupSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    private static Method isSameGroupMethod = null;
    private static boolean profileIdsApiOk = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    private static Method getEnabledProfilesMethod = null;
    private static SparseArray<UserHandle> userCache;

    public static int getMainUserId() {
        return mainUserId;
    }

    /**
     * First tries the hidden per-user query for the main user. getUserProfiles describes only the
     * calling user, so it is used only while the main user is still the process's own user.
     * Otherwise the single main id is returned.
     */
    public static int[] getProfileIds(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                if (userManager != null) {
                    if (profileIdsApiOk) try {
                        if (getEnabledProfilesMethod == null) {
                            getEnabledProfilesMethod = Reflector.getCurrent().getDeclaredMethod(UserManager.class, "getEnabledProfileIds", int.class);
                        }

                        return (int[]) getEnabledProfilesMethod.invoke(userManager, mainUserId);
                    } catch (Throwable t) {
                        profileIdsApiOk = false;
                        DebugLog.info(t.toString());
                    }
                    if (mainUserId == getMyUserId()) {
                        List<UserHandle> userHandles = userManager.getUserProfiles();
                        int numProfiles = userHandles.size();
                        int[] profileIds = new int[numProfiles];
                        for (int i = 0; i < numProfiles; ++i) {
                            // Takes each handle's hashCode as its user id.
                            profileIds[i] = userHandles.get(i).hashCode();
                        }

                        return profileIds;
                    }
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        return mainUserOnlyIds;
    }

    public static ProfileFilter createFilter(Context context) {
        return new ProfileFilter(context);
    }

    /**
     * Returns 0 for the main user, user 0, or before Lollipop. Other ids below 500, such as 10,
     * give 1; ids of 500 or more give 2.
     */
    public static int getAppKind(int userId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && userId != 0 && userId != mainUserId) {
            return userId < 500 ? 1 : 2;
        }

        return 0;
    }

    public static int getUserIdFromUid(int uid) {
        // A uid packs the user as uid / 100000, so uid 1010123 belongs to user 10.
        return uid / 100000;
    }

    public static boolean isSameProfile(Context context, int id) {
        // Before any switch, every id counts as the same profile.
        if (id == mainUserId || !switched) return true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        if (sameGroupSupported) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) try {
                // Call isSameProfileGroup via reflection.
                if (isSameGroupMethod == null) {
                    isSameGroupMethod = Reflector.getCurrent().getDeclaredMethod(UserManager.class, "isSameProfileGroup", int.class, int.class);
                }
                return (Boolean) isSameGroupMethod.invoke(userManager, id, mainUserId);
            } catch (Throwable t) {
                sameGroupSupported = false;
                DebugLog.info(t.toString());
            }
        }

        // Fallback when the reflective check is unavailable: membership in the main user's profile
        // list.
        int[] profileIds = getProfileIds(context);
        if (profileIds != null && profileIds.length > 0) {
            for (int i : profileIds) {
                if (i == id) return true;
            }
        }

        return false;
    }

    public static boolean isSecondaryUser(int id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && id != 0 && id != mainUserId;
    }

    public static boolean isMainOnly(int[] ids) {
        return ids == null || ids.length == 0 || (ids.length == 1 && ids[0] == mainUserId);
    }

    public static boolean isSystemUid() {
        // True for uids from 0 up to SYSTEM_UID (1000).
        return Process.myUid() <= Process.SYSTEM_UID;
    }

    public static int getMyUserId() {
        return getUserIdFromUid(Process.myUid());
    }

    public static class ProfileFilter {

        /**
         * Captured when the filter is built, so a later switchUser does not change an existing
         * filter.
         */
        private final int userId = mainUserId;
        private int[] allowedIds = null;

        ProfileFilter(Context context) {
            if (switched) {
                allowedIds = getProfileIds(context);
                if (allowedIds != null && allowedIds.length == 1 && allowedIds[0] == userId) {
                    // A list holding only the main user collapses to EMPTY_IDS, which allows
                    // userId alone.
                    allowedIds = EMPTY_IDS;
                }
            }
        }

        /**
         * allowedIds null (no switch yet) allows everything. Empty allows only userId. Otherwise
         * the id must be in the list.
         */
        public boolean allows(int id) {
            if (allowedIds == null) return true;

            if (allowedIds.length == 0) return id == userId;

            for (int i : allowedIds) {
                if (i == id) return true;
            }

            return false;
        }

        public boolean isUnrestricted() {
            return allowedIds == null;
        }

    }

    /**
     * Depends on the UserHandle(Parcel) constructor reading a single int as the id.
     */
    private static UserHandle makeUserHandle(int id) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(id);
        parcel.setDataPosition(0);
        UserHandle handle = new UserHandle(parcel);
        parcel.recycle();

        return handle;
    }

    public static void switchUser(int main) {
        if (main == mainUserId) {
            return;
        }

        mainUserId = main;
        switched = true;
        mainUserOnlyIds = new int[]{ mainUserId };

        DebugLog.info(main == 0 ? "Switching to main user." : ("Switching to user " + main + ", multi-user not full supported."));
    }

    public static UserHandle getAllUsersHandle() {
        // -1 is the id the platform uses for all users.
        return getUserHandle(-1);
    }

    public static UserHandle getUserHandle(int id) {
        UserHandle ret;
        SparseArray<UserHandle> map = userCache;
        // Readers use a snapshot of the map. A miss clones it, adds the entry, and publishes the
        // copy by reassignment, so a map already read is never modified.
        if (map != null && ((ret = map.get(id)) != null)) {
            return ret;
        }

        ret = makeUserHandle(id);
        map = map != null ? map.clone() : new SparseArray<>();
        map.append(id, ret);
        userCache = map;

        return ret;
    }

    public static UserHandle getSystemHandle() {
        return getUserHandle(0);
    }

}
