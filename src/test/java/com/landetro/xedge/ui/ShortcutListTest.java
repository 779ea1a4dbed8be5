/*
 * Starts ActivityShortcut with ACTION_CREATE_SHORTCUT, then checks its list of set 3's actions and
 * the result it finishes with. The public static helpers find the list by a depth-first search and
 * flatten a row's texts between bars. They click a row by building its view from the adapter, and
 * decode the result's shortcut intent back into an Action through ShortcutHelper. chosen()
 * requires the activity to be finishing with RESULT_OK and a shortcut aimed at
 * ActivityPerformAction before it decodes anything.
 */
package com.landetro.xedge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.Action;
import app.util.ShortcutHelper;
import app.util.Storable;

/** Android's CREATE_SHORTCUT: the action list, and the launcher shortcut for the chosen action. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutListTest {
    /**
     * Created per test instance the same way the list's actions are expected to be, so positions
     * line up with the adapter.
     */
    private final Action[] set = Action.createSet(3);

    public static ActivityShortcut start() {
        // setup() brings the activity to resumed, so its list is built when returned.
        return Robolectric.buildActivity(ActivityShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
    }

    public static ListView findList(View view) {
        // The first ListView in depth-first order, or null when the tree has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the row's text views, each between bars: "|title|sub|". */
    public static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Each non-empty text gets its own pair of bars, so texts "A" and "B" give "|A||B|". A
            // search for "|A|" then cannot match inside a longer text.
            return text.length() == 0 ? "" : "|" + text + "|";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    public static void click(ListView list, int position) {
        // The row is built fresh from the adapter, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The action that the finished activity's shortcut names, once it is started. */
    public static Action chosen(Activity activity) {
        // The activity must already be finishing before its result is read, or the result checks
        // would read an unset result.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent shortcut = shadow.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ActivityPerformAction.class.getName(), shortcut.getComponent().getClassName());
        // readAction decodes the action the shortcut intent carries, the same intent
        // ActivityPerformAction would receive.
        return ShortcutHelper.readAction(shortcut);
    }

    private int indexOf(int actionId) {
        // An id missing from the set fails the test here with the id named.
        for (int i = 0; i < set.length; i++) if (set[i].actionId == actionId) return i;
        throw new AssertionError("no action " + actionId);
    }

    @Test
    public void choosingAnActionFinishesWithItsLauncherShortcut() {
        ActivityShortcut activity = start();
        ListView list = findList(activity.getWindow().getDecorView());
        assertNotNull(list);
        // Every action of set 3 but the last (shown only to icon editors in pro builds), in order.
        assertEquals(set.length - 1, list.getAdapter().getCount());
        for (int i = 0; i < set.length - 1; i++) {
            // Matching "|label|" at the start means the label must be the row's first non-empty
            // text.
            assertTrue(texts(list.getAdapter().getView(i, null, list)).startsWith("|" + set[i].getLabelText(activity) + "|"));
        }

        int back = indexOf(2); // BackAction: applied straight away
        // Choosing back needs no further step, so the activity finishes on this click.
        click(list, back);

        // The two actions are compared through their shell command form.
        assertEquals(Action.toShellCommand(set[back]), Action.toShellCommand(chosen(activity)));
        // The shortcut's name is the chosen action's label.
        assertEquals(set[back].getLabel(activity).toString(), shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void proOnlyActionsShowLockedAndChoosingOneDoesNothing() {
        ActivityShortcut activity = start();
        ListView list = findList(activity.getWindow().getDecorView());
        int locked = 0;
        for (int i = 0; i < set.length - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The pro-only rows are those whose action is a Storable.
            boolean proOnly = set[i] instanceof Storable;
            // The label is the failure message, naming the row whose lock mark is wrong.
            assertEquals(set[i].getLabelText(activity).toString(), proOnly, texts(row).contains("|" + activity.getString(com.landetro.xedge.R.string.pro_only) + "|"));
            assertEquals(!proOnly, row.isEnabled());
            if (proOnly) {
                locked++;
                // Locked rows are clicked to check that they start nothing.
                click(list, i);
            }
        }
        // At least one row must be locked, or the loop above would have checked nothing.
        assertTrue(locked > 0);
        assertFalse(activity.isFinishing());
        // After the clicks on locked rows, neither a finish nor an extra fragment shows.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }
}
