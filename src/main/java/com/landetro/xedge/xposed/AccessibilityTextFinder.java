/*
 * Finds the text shown at a screen point by walking one of three trees: a View hierarchy, an
 * AccessibilityNodeInfo tree, or the virtual tree of a view's AccessibilityNodeProvider. Each walk
 * skips hidden subtrees and subtrees whose screen bounds miss the point, visits children from last
 * to first, and adds candidate TextNodes to a list. pickFirstNode then sorts that list by priority
 * and returns its head. A childless ViewGroup yields a placeholder that keeps its view, so a
 * caller can pass it to findTextAtNode to search that view's provider tree. All searches share
 * static counters, one scratch Rect and lazily computed pixel margins.
 */
package com.landetro.xedge.xposed;

import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseLongArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.drawable.ViewUtils;
import app.util.DebugLog;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class AccessibilityTextFinder {
    private static int visitCount;
    private static long startTime;
    /**
     * Scratch rectangle reused by every bounds check. Each check fills and reads it before
     * recursing, so nested calls that overwrite it later do not disturb the check already made.
     */
    private static final Rect tmpBounds = new Rect();
    private static Method getChildIdMethod = null;
    private static Method getChildNodeIdsMethod = null;
    /**
     * Both margins are derived from the display xdpi on the first isPointNear call; zero means
     * they have not been computed yet.
     */
    private static int verticalMargin = 0;
    private static int smallHeightThreshold = 0;

    /**
     * A candidate hit, where the lower priority wins. Text nodes carry text and no view, while
     * ViewGroup placeholders carry the view and no text.
     */
    static class TextNode implements Comparable<TextNode> {
        final CharSequence text;
        final String className;
        final int priority;
        final View view;

        TextNode(int priority, CharSequence text, String className) {
            this.priority = priority;
            this.text = text;
            this.className = className;
            this.view = null;
        }

        TextNode(ViewGroup viewGroup) {
            String clzName = viewGroup.getClass().getName();
            // A childless WebView gets 1, which ranks it behind real text (0) but ahead of content
            // descriptions (2, 6) and plain views (4). Any other empty group gets 8 and sorts
            // last.
            this.priority = (viewGroup instanceof WebView || clzName.contains("WebView") ? 1 : 8);
            this.text = null;
            this.className = clzName;
            this.view = viewGroup;
        }

        @Override
        public int compareTo(TextNode other) {
            // Priorities stay within 0..8, so this subtraction cannot overflow.
            return priority - other.priority;
        }

        String getTruncatedText() {
            return truncateText(text);
        }

        @Override
        public String toString() {
            return "Node{" + AccessibilityTextFinder.describeFlags(priority) + ", " + className + ", [" + text + "]}";
        }
    }

    /**
     * The default branch decodes bit flags, so priority 2 gives "d", 4 gives "u" and 6 gives "ud".
     */
    private static String describeFlags(int priority) {
        switch (priority) {
            case 0: // text view
                return "T";

            case 1: // WebView
                return "W";

            case 8: // ViewGroup
                return "V";

            default: {
                StringBuilder res = new StringBuilder();
                if ((priority & 0x10) != 0) res.append('o');
                if ((priority & 0x4) != 0) res.append('u');
                if ((priority & 0x2) != 0) res.append('d');
                return res.toString();
            }
        }
    }

    static String truncateText(CharSequence charSequence) {
        if (charSequence == null) return null;
        // Caps the text at 65536 characters; a 100000-character text keeps only its first 65536.
        if (charSequence.length() > 65536) charSequence = charSequence.subSequence(0, 65536);
        return charSequence.toString();
    }

    /**
     * Turns one accessibility node into at most one TextNode. Image classes add nothing, and
     * neither do nodes with no visible text and no visible description.
     */
    private static void collectNodeText(AccessibilityNodeInfo info, List<TextNode> results) {
        if (info == null) {
            DebugLog.info("node == null");
            return;
        }

        final String clzName = info.getClassName().toString();

        // This is a substring match, so any class name containing "Image", such as an ImageButton,
        // is dropped.
        if (clzName.contains("Image")) return;

        // 优先级数值越小越靠前: 0 文本, 1 WebView, 2 contentDescription, 4 非文本 View, 8 空 ViewGroup
        int priority = (clzName.contains("Text") || info.isEditable() ? 0 : 4);

        // 优先取 text, 然后是 contentDescription; 优先级加 1 << 1
        CharSequence text = info.getText();
        if (!hasVisibleText(text)) {
            text = info.getContentDescription();
            // For a description-only node, 0 becomes 2 for a text class and 4 becomes 6 otherwise,
            // so every node with real text outranks it.
            if (hasVisibleText(text)) priority |= 2;
            else return;
        }
        results.add(new TextNode(priority, text, clzName));
    }

    /**
     * Searches a live View tree and returns null when nothing under the point has text.
     */
    static TextNode findTextAt(View view, int x, int y) {
        if (view == null) return null;
        visitCount = 0;
        startTime = SystemClock.uptimeMillis();
        List<TextNode> results = new ArrayList<> ();

        collectViewText(view, x, y, results);

        return pickFirstNode(results);
    }

    static TextNode findTextAtInfo(AccessibilityNodeInfo info, int x, int y) {
        if (info == null) return null;
        visitCount = 0;
        startTime = SystemClock.uptimeMillis();
        List<TextNode> results = new ArrayList<> ();
        collectInfoText(info, x, y, results);
        return pickFirstNode(results);
    }

    /**
     * Returns node unchanged if it has no view, if the view has no provider, or if the provider
     * yields no root. Otherwise it returns the result of the virtual-tree search, which is null
     * when that search finds nothing.
     */
    static TextNode findTextAtNode(TextNode node, int x, int y) {
        if (node.view == null) return node;
        visitCount = 0;
        startTime = SystemClock.uptimeMillis();
        AccessibilityNodeProvider accessibilityNodeProvider = node.view.getAccessibilityNodeProvider();
        if (accessibilityNodeProvider == null) return node;
        AccessibilityNodeInfo info = accessibilityNodeProvider.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID);
        if (info == null) return node;
        List<TextNode> results = new ArrayList<> ();
        collectProviderText(accessibilityNodeProvider, info, x, y, results);
        return pickFirstNode(results);
    }

    private static void collectViewText(View view, int x, int y, List<TextNode> nodes) {
        if (view == null) {
            DebugLog.info("view == null");
            return;
        }
        ++visitCount;
        // A view that is invisible or gone, or has zero alpha or transition alpha, is skipped
        // together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getAlpha() <= 0) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && view.getTransitionAlpha() <= 0) return; // Android 10

        Rect bounds = tmpBounds;
        // The global visible rect is the clipped on-screen area, so the point is tested in screen
        // coordinates.
        view.getGlobalVisibleRect(bounds);
        if (!isPointNear(x, y, bounds)) return;

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            // The last child is drawn on top, so it is visited first. Because the later sort keeps
            // insertion order for ties, the topmost match wins among equal priorities.
            for (int i = count - 1; i >= 0; --i) {
                collectViewText(vg.getChildAt(i), x, y, nodes);
            }
            // Only a group with no children becomes a placeholder. A group whose children all miss
            // the point adds nothing.
            if (count == 0) nodes.add(new TextNode(vg));
            return;
        }

        if (view instanceof ImageView) return;

        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (hasVisibleText(text)) {
                nodes.add(new TextNode(0, text, view.getClass().getName()));
            }
            return;
        }
        else {
            // Views that are not TextViews but act as text editors, or have "Text" in their class
            // name, are asked for getText by reflection. Any non-null result is taken. A null
            // result or a failure falls through to the accessibility node below.
            boolean isTextView = view.onCheckIsTextEditor(); // EditText
            if (!isTextView) isTextView = view.getClass().getName().contains("Text"); // SwitchText, ..
            if (isTextView) {
                try {
                    CharSequence text = (CharSequence) XposedHelpers.callMethod(view, "getText");
                    if (text != null) {
                        nodes.add(new TextNode(0, text, view.getClass().getName()));
                        return;
                    }
                }
                catch (Throwable e) {
                    DebugLog.info(e.toString());
                }
            }
        }

        // Remaining leaf views fall back to the text or content description of their accessibility
        // node.
        AccessibilityNodeInfo info = view.createAccessibilityNodeInfo();
        collectNodeText(info, nodes);
    }

    private static void collectInfoText(AccessibilityNodeInfo info, int x, int y, List<TextNode> nodes) {
        if (info == null) return;

        ++visitCount;
        if (!info.isVisibleToUser()) return;

        Rect bounds = tmpBounds;
        info.getBoundsInScreen(bounds);
        if (!isPointNear(x, y, bounds)) return;

        // Only leaf nodes are turned into text; a parent's own text is never collected.
        int count = info.getChildCount();
        if (count > 0) {
            for (int i = count - 1; i >= 0; --i) {
                collectInfoText(info.getChild(i), x, y, nodes);
            }
        }
        else {
            collectNodeText(info, nodes);
        }
    }

    /**
     * Works like collectInfoText, except that the children are virtual views the provider creates
     * from child IDs.
     */
    private static void collectProviderText(AccessibilityNodeProvider accessibilityNodeProvider, AccessibilityNodeInfo info, int x, int y, List<TextNode> nodes) {
        if (info == null) {
            DebugLog.info("node == null");
            return;
        }

        ++visitCount;
        if (!info.isVisibleToUser()) return;

        Rect bounds = tmpBounds;
        info.getBoundsInScreen(bounds);
        if (!isPointNear(x, y, bounds)) return;

        // 子节点通过 child id 由 provider 创建
        try {
            int count = info.getChildCount();
            if (count > 0) {
                SparseLongArray idArray = null; // Android 4.4
                for (int i = count - 1; i >= 0; --i) {
                    long id;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0
                        if (getChildIdMethod == null) {
                            getChildIdMethod = XposedHelpers.findMethodExact(
                                    AccessibilityNodeInfo.class, "getChildId", int.class);
                        }
                        // getChildId is looked up once by reflection and cached in a static for
                        // every later node.
                        id = (long) getChildIdMethod.invoke(info, i);
                    }
                    else {
                        if (idArray == null) {
                            if (getChildNodeIdsMethod == null) {
                                getChildNodeIdsMethod = XposedHelpers.findMethodExact(
                                        AccessibilityNodeInfo.class, "getChildNodeIds");
                            }
                            // Before 5.0 the child ID array is fetched once per node, then indexed
                            // by child position.
                            idArray = (SparseLongArray) getChildNodeIdsMethod.invoke(info);
                        }
                        id = idArray.get(i);
                    }
                    // The virtual view ID sits in the upper 32 bits of the child node ID, hence
                    // the shift. The provider then builds the child node from that ID.
                    collectProviderText(accessibilityNodeProvider, accessibilityNodeProvider.createAccessibilityNodeInfo((int) (id >> 32)), x, y, nodes);
                }
            }
            else {
                collectNodeText(info, nodes);
            }
        }
        catch (Throwable e) {
            // Reflection failures escape unchecked with their original type.
            throw rethrow(e);
        }
    }

    /**
     * Horizontal containment is exact and inclusive, and short rectangles are padded vertically.
     * With xdpi 400 the threshold is 40 and the margin is 5. Bounds 100..130 (height 30) accept y
     * from 95 to 135, while bounds 100..150 get no padding.
     */
    private static boolean isPointNear(int x, int y, Rect bounds) {
        if (verticalMargin <= 0) {
            float xdpi = ViewUtils.getDisplayXdpi();
            smallHeightThreshold = (int) (xdpi / 10); // in pixel
            verticalMargin = (int) (xdpi / 80); // in pixel
        }
        int top = bounds.top, bottom = bounds.bottom;
        // The top < bottom test keeps empty or inverted rectangles from being padded.
        if (top < bottom && bottom - top < smallHeightThreshold) {
            top -= verticalMargin; bottom += verticalMargin;
        }
        return (x >= bounds.left && x <= bounds.right && y >= top && y <= bottom);
    }

    static boolean hasVisibleText(CharSequence charSequence) {
        if (charSequence == null) return false;
        int len = charSequence.length();
        switch (len) {
            case 0:
                return false;

            case 1: {
                char c = charSequence.charAt(0);
                // A single character counts as visible if it is printable ASCII other than space,
                // or above 0xa0. A lone space, a control character or a no-break space (0xa0) is
                // not visible.
                return (c > ' ' && c <= '~') || c > 0xa0;
            }

            case 2:
                // Two characters are invisible only when both are spaces. Three or more always
                // count as visible.
                return !(charSequence.charAt(0) == ' ' && charSequence.charAt(1) == ' ');

            default:
                return true;
        }
    }

    private static TextNode pickFirstNode(List<TextNode> nodes) {
        // Collections.sort is stable, so nodes with equal priority keep their collection order.
        if (nodes.size() > 1) Collections.sort(nodes);
        if (nodes.size() > 0) {
            return nodes.get(0);
        }
        else {
            return null;
        }
    }

    // rethrows the original throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // Due to erasure the cast is unchecked at run time, and T is inferred as RuntimeException
        // at call sites. Checked exceptions therefore escape without a throws clause, and the
        // return type lets callers write throw rethrow(e).
        throw (T) e;
    }

}
