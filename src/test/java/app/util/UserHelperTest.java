/*
 * Checks that UserHelper's handles carry the user id asked for, here 10, and that the all-users
 * handle carries -1.
 */
package app.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserHelperTest {
    /** The module's replies and launches for a user go through these handles. */
    @Test
    public void handlesKeepTheirUser() {
        assertEquals(10, UserHelper.getUserHandle(10).getIdentifier());
        assertEquals(-1, UserHelper.getAllUsersHandle().getIdentifier());
    }
}
