/*
 * Drives one ListView whose positions mix two kinds of rows: top rows kept in itemViews and, right
 * after the open group, that group's child rows in detailViews. RowAdapter converts list positions
 * with childIndexOf, topIndexOf and listPositionOf, and builds each row lazily through the
 * subclass hooks. The open group, its size and the last clicked rows live in the fragment
 * arguments, so showItems can reopen the group after recreation. A guide shared by all instances
 * walks rows one at a time through the activity's overlay, and the ConfigHolder callbacks advance
 * or stop it.
 */
package app.base;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.Switch;
import android.widget.TextView;

import com.landetro.xedge.R;

import java.util.ArrayList;

import app.Action;
import app.drawable.DrawableFactory;
import app.util.AsyncExecutor;
import app.util.DebugLog;
import app.util.SafeHandler;

/**
 * A screen that is one ListView of rows the subclass builds: top rows (getItemCount,
 * createItemView), of which one at a time can open a group of child rows right under it
 * (toggleGroup, createDetailItemView). A subclass that needs time to load its rows returns a
 * placeholder from createEmptyView; the count is then read off the main thread. Row views are
 * built once and kept, so a subclass can fetch a row later (getItemView, getItemViewAt) and change
 * it in place.
 */
public abstract class ItemListFragment extends BaseActivity.ElemFragment implements ConfigHolder {
    /** Swallows every touch, so the row it is set on can be neither pressed nor clicked. */
    public static final View.OnTouchListener NO_TOUCH = (view, event) -> true;

    /**
     * Where HeaderItem places its icon; with ICON_NONE the constructor adds no icon view, and one
     * appears only when setImageDrawable is called.
     */
    private static final int ICON_NONE = 0, ICON_START = 1, ICON_END = 2;
    // Kept in the arguments so that results arriving after recreation still find their row.
    private static final String KEY_SELECTED = "ItemListFragment_selected";
    private static final String KEY_SLOT = "ItemListFragment_slot";
    private static final String KEY_GROUP = "ItemListFragment_group";
    private static final String KEY_GROUP_SIZE = "ItemListFragment_group_size";

    /** The steps of the guide that HelpFragment hands over; the next list shown runs them. */
    private static HelpItem[] guideItems = null;
    /**
     * Both fields are static, so a guide set by one fragment is run by whichever list is shown
     * next, and clearing it anywhere ends it for every instance.
     */
    private static int guideStep = 0;

    /** Top rows, null until a row is first needed. */
    private final ArrayList<View> itemViews = new ArrayList<>();
    /** Child rows of the expanded group, null until needed. */
    private final ArrayList<View> detailViews = new ArrayList<>();
    /**
     * The field is final, so one adapter serves the fragment for its whole life; onCreateView
     * attaches it to each new ListView.
     */
    private final RowAdapter adapter = new RowAdapter();
    /**
     * -1 means no group is open; otherwise it is the index of the top row whose children follow it
     * in the list.
     */
    private int expandedIndex = -1;
    /**
     * False until the row count has been read; before that the notify and refresh methods return
     * at once, and the rows come from the count alone.
     */
    private boolean loaded = false;
    /** Set when the screen was shown before its rows were loaded while a guide was pending. */
    private boolean guideWaiting = false;
    /**
     * Identifies the current view, so a count that arrives after that view was destroyed is
     * dropped.
     */
    private FrameLayout rootView = null;
    private ListView listView = null;
    private View emptyView = null;
    /**
     * Created on first use by getActionIcon and dropped by refreshItems, so icons are built anew
     * after a refresh.
     */
    private DrawableFactory iconFactory = null;

    // hooks

    /** Number of top rows; read before any row is built and again by refreshItems. */
    protected abstract int getItemCount();

    /** Builds top row position. */
    protected abstract View createItemView(int position);

    /** Builds child row index of the expanded group (getCurrentIndex). */
    protected View createDetailItemView(int index) {
        // A null here becomes an empty placeholder row in getItemViewAt.
        return null;
    }

    /** Whether top row position opens a group of child rows; such rows show an arrow. */
    protected boolean isItemExpandable(int position) {
        return false;
    }

    protected void onItemClick(int position) {
        // empty method
    }

    protected boolean onItemLongClick(int position) {
        return false;
    }

    /** A click on child row index of the expanded group. */
    protected void onDetailItemClick(int index) {
        // empty method
    }

    /** A long click on child row index of the expanded group. */
    protected boolean onSubItemLongClick(int index) {
        return false;
    }

    /**
     * Opens group with childCount rows. Also called to open the group again after recreation, so
     * an override may decline by not calling super when its data no longer fits.
     */
    protected void onSectionExpanded(int group, int childCount) {
        // The child list is filled with nulls so that its size equals childCount before
        // setExpanded records it; the views are built when the list asks for them.
        detailViews.clear();
        for (int i = 0; i < childCount; ++i) {
            detailViews.add(null);
        }
        setExpanded(group);
        adapter.notifyDataSetChanged();
    }

    /**
     * A non-null placeholder is shown while getItemCount runs off the main thread; null builds the
     * rows at once.
     */
    protected EmptyState createEmptyView() {
        return null;
    }

    /** Receives the object kept with setStoredObject when the fragment is recreated. */
    protected void restoreState(Object data) {
        // empty method
    }

    // members for subclasses

    /** Top row position, built on first use; null when there is no such row. */
    protected final View getItemView(int position) {
        // Out-of-range positions give null instead of throwing, so callers may ask for rows that
        // have since been removed.
        if (position < 0 || position >= itemViews.size()) {
            return null;
        }
        View view = itemViews.get(position);
        // A null hook result becomes an empty View, so the adapter never hands the list a null
        // row; the result is stored, so later calls return the same instance.
        if (view == null) {
            view = createItemView(position);
            if (view == null) {
                view = new View(rowContext());
            }
            itemViews.set(position, view);
        }
        return view;
    }

    /** Child row index of the expanded group; null when no group is open or there is no such row. */
    protected final View getItemViewAt(int index) {
        // Also null whenever no group is open, because detailViews is then empty.
        if (index < 0 || index >= detailViews.size()) {
            return null;
        }
        View view = detailViews.get(index);
        if (view == null) {
            view = createDetailItemView(index);
            if (view == null) {
                view = new View(rowContext());
            }
            // Child rows are indented under their group.
            view.setPaddingRelative(resolveMetrics().largePadding, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
            detailViews.set(index, view);
        }
        return view;
    }

    /** The top row whose child rows are open, or -1. */
    protected final int getCurrentIndex() {
        return expandedIndex;
    }

    /** The top row clicked or long-clicked last. */
    protected final int getSelectedPosition() {
        // onRowClick and onRowLongClick store this before the subclass hook runs, so it is already
        // current inside onItemClick; it is -1 until a row has been clicked.
        return getArgs().getInt(KEY_SELECTED, -1);
    }

    /** The child row clicked or long-clicked last. */
    protected final int getSelectedSlot() {
        return getArgs().getInt(KEY_SLOT, -1);
    }

    /** Opens childCount rows under top row group, or closes them when that group is open. */
    protected final void toggleGroup(int group, int childCount) {
        // Decided before closing, because closing resets expandedIndex. With group 2 open,
        // toggleGroup(2, n) closes it and stops, while toggleGroup(5, n) closes 2 and opens 5 with
        // n children.
        boolean wasOpen = (group == expandedIndex);
        if (expandedIndex >= 0) {
            detailViews.clear();
            setExpanded(-1);
        }
        if (wasOpen) {
            // Closing alone does not pass through onSectionExpanded, so the list is told about the
            // change here.
            adapter.notifyDataSetChanged();
        } else {
            onSectionExpanded(group, childCount);
        }
    }

    protected final int getCurrentItemCount() {
        return itemViews.size();
    }

    protected final ListView getListView() {
        return listView;
    }

    protected final void scrollToItem(int position) {
        if (listView != null) {
            // The top row index is turned into a list position so that the open group's children
            // are skipped over.
            listView.setSelection(listPositionOf(position));
        }
    }

    // The notify methods follow a change the subclass made to its top rows.

    protected final void notifyItemInserted(int position) {
        // With group 3 open, inserting at 3 or before moves the group to 4, because the new row
        // takes a place above it; inserting at 4 or later leaves the group where it is.
        if (!loaded) return;
        itemViews.add(position, null);
        if (expandedIndex >= position) setExpanded(expandedIndex + 1);
        adapter.notifyDataSetChanged();
    }

    protected final void notifyItemRemoved(int position) {
        if (!loaded) return;
        itemViews.remove(position);
        // Removing the open group's own row closes the group and drops its child rows.
        if (expandedIndex == position) {
            detailViews.clear();
            setExpanded(-1);
        } else if (expandedIndex > position) {
            setExpanded(expandedIndex - 1);
        }
        adapter.notifyDataSetChanged();
    }

    protected final void notifyItemMoved(int from, int to) {
        if (!loaded) return;
        // Removal shifts the rows after from up by one, then insertion at to shifts the rows from
        // to onward down. From 1 to 4 with group 3 open, rows 2 to 4 move up, so the group becomes
        // 2. From 4 to 1 with group 2 open, the group moves down to 3.
        itemViews.add(to, itemViews.remove(from));
        if (expandedIndex == from) {
            setExpanded(to);
        } else if (from < expandedIndex && expandedIndex <= to) {
            setExpanded(expandedIndex - 1);
        } else if (to <= expandedIndex && expandedIndex < from) {
            setExpanded(expandedIndex + 1);
        }
        adapter.notifyDataSetChanged();
    }

    protected final void notifyItemChanged(int position) {
        if (!loaded) return;
        // Clearing the stored view makes the next getView call createItemView again for that row.
        itemViews.set(position, null);
        adapter.notifyDataSetChanged();
    }

    /** Reads the count again and builds every row anew; an open group stays open if it still exists. */
    protected final void refreshItems() {
        if (!loaded) return;
        int count = getItemCount();
        itemViews.clear();
        for (int i = 0; i < count; ++i) {
            itemViews.add(null);
        }
        // The open group keeps its child count while its child views are rebuilt; if the group's
        // row lies past the new count, the group closes instead.
        int childCount = detailViews.size();
        detailViews.clear();
        if (expandedIndex >= count) {
            setExpanded(-1);
        } else if (expandedIndex >= 0) {
            for (int i = 0; i < childCount; ++i) {
                detailViews.add(null);
            }
        }
        iconFactory = null;
        adapter.notifyDataSetChanged();
    }

    /** The trailing row that adds an entry. */
    protected final HeaderItem createAddItemView() {
        // With no title or subtitle, the row shows only the add icon at its start.
        return new IconItemView(getTintedDrawable(android.R.drawable.ic_input_add), null, null);
    }

    /** A row of plain text of any length. */
    protected final View createTextView(CharSequence text) {
        BaseActivity.ViewStyle style = resolveMetrics();
        TextView view = new TextView(rowContext());
        // Sizes are pixel values from the activity's style, the same ones HeaderItem uses.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
        view.setPadding(style.padding, style.padding, style.padding, style.padding);
        view.setText(text);
        return view;
    }

    /** A row for an app widget; null gives a row saying the widget is invalid. */
    protected final HeaderItem createWidgetView(AppWidgetProviderInfo info) {
        if (info == null) {
            return new IconItemView(getDrawableNoTint(R.drawable.ic_floating_widget), getTextRes(R.string.invalid_widget), null);
        }
        Context context = rowContext();
        // The icon is loaded for the display's density.
        Drawable icon = info.loadIcon(context, getResourcesRef().getDisplayMetrics().densityDpi);
        return new IconItemView(icon, info.loadLabel(context.getPackageManager()), null);
    }

    /** The action's icon in the style chosen for the app's lists (IntPrefs 4). */
    protected final Drawable getActionIcon(Action action) {
        if (iconFactory == null) {
            iconFactory = new DrawableFactory.ColorCycleFactory(getResourcesRef());
        }
        return iconFactory.wrapDrawable(action.getIcon(rowContext()));
    }

    /**
     * Hands a guide to the list shown next: each step scrolls to its row, highlights it and shows
     * its text over the screen until the user continues.
     */
    protected final void setGuideItems(HelpItem[] items) {
        guideItems = items;
        guideStep = 0;
    }

    // internals

    private Context rowContext() {
        Activity activity = getActivity();
        // A detached fragment falls back to the application context, so rows can still be built
        // while no activity is attached.
        return (activity != null) ? activity : getAppContext();
    }

    /**
     * Every change to the open group goes through here so that the arguments always match it; the
     * recorded size is detailViews' current size, so callers fill detailViews first.
     */
    private void setExpanded(int group) {
        expandedIndex = group;
        Bundle args = getArgs();
        if (group < 0) {
            args.remove(KEY_GROUP);
            args.remove(KEY_GROUP_SIZE);
        } else {
            args.putInt(KEY_GROUP, group);
            args.putInt(KEY_GROUP_SIZE, detailViews.size());
        }
    }

    /** The child index that list position is at, or -1 for a top row. */
    private int childIndexOf(int listPosition) {
        // With group 2 open and 3 children, list positions 3, 4 and 5 are children 0, 1 and 2;
        // position 6 gives 3, which is out of range, so the result is -1.
        int index = listPosition - expandedIndex - 1;
        return (expandedIndex >= 0 && index >= 0 && index < detailViews.size()) ? index : -1;
    }

    /** The top row at list position, or the group for a child row. */
    private int topIndexOf(int listPosition) {
        if (expandedIndex < 0 || listPosition <= expandedIndex) return listPosition;
        // In the same layout, positions up to 2 map to themselves. A child position such as 4
        // gives max(2, 1) = 2, which is the group, and position 6 gives 6 - 3 = 3.
        return Math.max(expandedIndex, listPosition - detailViews.size());
    }

    private int listPositionOf(int position) {
        // The inverse for top rows: row 3 sits at list position 3 + 3 = 6, while rows up to the
        // group keep their index.
        return (expandedIndex >= 0 && position > expandedIndex) ? position + detailViews.size() : position;
    }

    private void onRowClick(AdapterView<?> parent, View view, int listPosition, long id) {
        // Child rows record their index under KEY_SLOT and top rows under KEY_SELECTED; each key
        // keeps its last value when the other kind of row is clicked.
        int index = childIndexOf(listPosition);
        if (index >= 0) {
            getArgs().putInt(KEY_SLOT, index);
            onDetailItemClick(index);
        } else {
            int position = topIndexOf(listPosition);
            getArgs().putInt(KEY_SELECTED, position);
            onItemClick(position);
        }
    }

    private boolean onRowLongClick(AdapterView<?> parent, View view, int listPosition, long id) {
        int index = childIndexOf(listPosition);
        if (index >= 0) {
            getArgs().putInt(KEY_SLOT, index);
            return onSubItemLongClick(index);
        }
        // The hook's result tells the list whether the long click was consumed.
        int position = topIndexOf(listPosition);
        getArgs().putInt(KEY_SELECTED, position);
        return onItemLongClick(position);
    }

    private void showItems(FrameLayout root, int count) {
        if (root != rootView) {
            return; // the view this load was for is gone
        }
        if (emptyView != null) {
            rootView.removeView(emptyView);
            emptyView = null;
        }
        // onCreateView cleared itemViews before this call, so the nulls added here make its size
        // equal count.
        for (int i = 0; i < count; ++i) {
            itemViews.add(null);
        }
        loaded = true;
        // A group that was open before recreation is opened again.
        Bundle args = getArgs();
        int group = args.getInt(KEY_GROUP, -1);
        int childCount = args.getInt(KEY_GROUP_SIZE, 0);
        // Only the group index is removed; onSectionExpanded writes both keys again when it
        // accepts the reopen.
        args.remove(KEY_GROUP);
        // A group past the new count is not reopened.
        if (group >= 0 && group < count) {
            onSectionExpanded(group, childCount);
        }
        adapter.notifyDataSetChanged();
        // Only now: the fast-scroll bar reads the row names, which exist once the count is read.
        listView.setFastScrollEnabled(this instanceof NamedItems);
        // A guide that onShown could not start, because the rows were missing, starts here
        // instead.
        if (guideWaiting) {
            guideWaiting = false;
            if (guideItems != null) {
                showGuideStep();
            }
        }
    }

    private void setGuideHighLight(boolean on) {
        // Requires guideItems to be non-null and guideStep in range; it builds the step's row if
        // needed, and only HeaderItem rows show the highlight.
        View view = getItemView(guideItems[guideStep].position);
        if (view instanceof HeaderItem) {
            ((HeaderItem) view).setHighLight(on);
        }
    }

    private void showGuideStep() {
        BaseActivity activity = getBaseActivityRef();
        // Stepping past the last item ends the guide: the shared steps are cleared and the overlay
        // is removed.
        if (guideStep >= guideItems.length) {
            guideItems = null;
            activity.removeOverlay();
            return;
        }
        HelpItem item = guideItems[guideStep];
        scrollToItem(item.position);
        setGuideHighLight(true);
        // The delay is in seconds and becomes long milliseconds, so 5 gives 5000.
        activity.showOverlay(item.text, item.delay * 1000L);
    }

    @Override
    public void onOverlayContinue() {
        if (guideItems != null) {
            // The current row loses its highlight before the step moves on, so only one row is
            // marked at a time.
            setGuideHighLight(false);
            ++guideStep;
            showGuideStep();
        }
    }

    @Override
    public void onOverlayCancel() {
        if (guideItems != null) {
            setGuideHighLight(false);
            // Cancel ends the guide; guideStep is left as it is and is reset by the next
            // setGuideItems.
            guideItems = null;
        }
    }

    @Override
    protected void onShown() {
        super.onShown();
        // While the count is still loading, the guide waits for showItems.
        if (guideItems != null) {
            if (loaded) {
                showGuideStep();
            } else {
                guideWaiting = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment receives the kept object.
        if (savedInstanceState != null) {
            Object kept = getStoredObject();
            if (kept != null) {
                restoreState(kept);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = rowContext();
        final FrameLayout root = new FrameLayout(context);
        rootView = root;
        listView = new ListView(context);
        applyViewId(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onRowClick);
        listView.setOnItemLongClickListener(this::onRowLongClick);
        root.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The fragment can outlive its view, so state left by an earlier view is reset before this
        // one is filled.
        itemViews.clear();
        detailViews.clear();
        expandedIndex = -1;
        loaded = false;
        guideWaiting = false;
        EmptyState empty = createEmptyView();
        if (empty == null) {
            // Without a placeholder, the count is read on the main thread and the rows appear at
            // once.
            showItems(root, getItemCount());
        } else {
            emptyView = empty.createView(context);
            root.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            AsyncExecutor.execute(() -> {
                int count = 0;
                try {
                    // A failing count is logged and treated as zero, so the screen still leaves
                    // its loading state, showing no rows.
                    count = getItemCount();
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }
                final int loadedCount = count;
                // root is captured so that showItems can tell whether this view is still current
                // when the post arrives.
                SafeHandler.getMainHandler().post(() -> showItems(root, loadedCount));
            });
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView makes any pending showItems for this view return early.
        rootView = null;
        listView = null;
        emptyView = null;
        itemViews.clear();
        detailViews.clear();
        loaded = false;
    }

    /** Maps list positions to the top rows and the open group's child rows. */
    private final class RowAdapter extends BaseAdapter implements SectionIndexer {
        private String[] sections = null;
        private int[] sectionStarts = null;

        @Override
        public void notifyDataSetChanged() {
            sectionStarts = null; // the names are read again
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Children count only while a group is open, since detailViews is empty otherwise.
            return itemViews.size() + detailViews.size();
        }

        @Override
        public Object getItem(int listPosition) {
            return null;
        }

        @Override
        public long getItemId(int listPosition) {
            // Ids are list positions, so a row's id changes when a group above it opens or closes.
            return listPosition;
        }

        /** Rows are kept by the fragment, so the list must not recycle them. */
        @Override
        public int getItemViewType(int listPosition) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int listPosition, View convertView, ViewGroup parent) {
            int index = childIndexOf(listPosition);
            if (index >= 0) {
                return getItemViewAt(index);
            }
            int position = topIndexOf(listPosition);
            View view = getItemView(position);
            // The arrow appears only on HeaderItem rows the subclass marks expandable, and it
            // points up for the open group.
            if (view instanceof HeaderItem && isItemExpandable(position)) {
                ((HeaderItem) view).showExpander(position == expandedIndex);
            }
            return view;
        }

        /** Sections are the first letters of NamedItems.getItemNames, in row order. */
        private void buildSections() {
            if (sectionStarts != null) return;
            String[] names = (ItemListFragment.this instanceof NamedItems) ? ((NamedItems) ItemListFragment.this).getItemNames() : new String[0];
            // Names "Apple", "avocado", "Banana", "" give sections A, B and # starting at rows 0,
            // 2 and 3, because a letter opens a new section only when it differs from the one
            // before.
            int count = Math.min(names.length, itemViews.size());
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> starts = new ArrayList<>();
            for (int i = 0; i < count; ++i) {
                String label = TextUtils.isEmpty(names[i]) ? "#" : names[i].substring(0, 1).toUpperCase();
                if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(label)) {
                    labels.add(label);
                    starts.add(i);
                }
            }
            sections = labels.toArray(new String[0]);
            sectionStarts = new int[starts.size()];
            for (int i = 0; i < sectionStarts.length; ++i) {
                sectionStarts[i] = starts.get(i);
            }
        }

        @Override
        public Object[] getSections() {
            buildSections();
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            buildSections();
            if (sectionStarts.length == 0) return 0;
            // The section index is clamped to the known range, and its start row is turned into a
            // list position so that open children are skipped.
            return listPositionOf(sectionStarts[Math.max(0, Math.min(section, sectionStarts.length - 1))]);
        }

        @Override
        public int getSectionForPosition(int listPosition) {
            buildSections();
            int position = topIndexOf(listPosition);
            int section = 0;
            // A linear scan for the last section that starts at or before the top row; with starts
            // 0, 2 and 3, row 2 gives section 1.
            while (section + 1 < sectionStarts.length && sectionStarts[section + 1] <= position) {
                ++section;
            }
            return section;
        }
    }

    // row views

    /**
     * A row: an optional icon at the start or the end, a title with an optional line below it,
     * and an optional widget at the end.
     */
    public class HeaderItem extends LinearLayout {
        private final TextView titleView;
        private final TextView subView;
        private ImageView expander = null;
        /**
         * Set by the constructor or by setImageDrawable; IconItemView exposes it as actionButton.
         */
        ImageView iconView = null;
        /** The view at the end that the expander arrow goes before. */
        View endView = null;

        public HeaderItem(CharSequence title) {
            this(title, null);
        }

        public HeaderItem(CharSequence title, CharSequence subText) {
            this(null, ICON_NONE, title, subText);
        }

        public HeaderItem(int titleRes, int subTextRes) {
            this(getTextRes(titleRes), getTextRes(subTextRes));
        }

        HeaderItem(Drawable icon, int iconPlace, CharSequence title, CharSequence subText) {
            super(rowContext());
            Context context = getContext();
            BaseActivity.ViewStyle style = resolveMetrics();
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // The row uses AbsListView layout params because it is a direct child of a ListView.
            setLayoutParams(new AbsListView.LayoutParams(style.listItemParams));
            setPadding(style.padding, 0, style.padding, 0);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            subView = new TextView(context);
            // The second line is three quarters of the title size, so 48 px becomes 36 px.
            subView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize * 3 / 4f);
            subView.setTextColor(style.textColor);
            subView.setSingleLine(true);
            subView.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(titleView);
            texts.addView(subView);
            setText(title);
            setSubText(subText);

            // A start icon goes in at index 0 through setImageDrawable; an end icon follows the
            // texts and becomes endView.
            if (iconPlace == ICON_START) {
                setImageDrawable(icon);
            }
            addView(texts, new LayoutParams(style.fillParams));
            if (iconPlace == ICON_END) {
                iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                addView(iconView, new LayoutParams(style.iconParams));
                endView = iconView;
            }
        }

        public void setText(CharSequence title) {
            titleView.setText(title);
        }

        public void setSubText(CharSequence subText) {
            subView.setText(subText);
            // Empty or null sub text removes the second line, so the title stands alone.
            subView.setVisibility(TextUtils.isEmpty(subText) ? GONE : VISIBLE);
        }

        public void setSubText(int subTextRes) {
            setSubText(getTextRes(subTextRes));
        }

        /** Sets the icon; a row built without one gets it at the start. */
        public void setImageDrawable(Drawable icon) {
            // A row built with an end icon already has iconView, so the new drawable replaces that
            // icon rather than adding one at the start.
            if (iconView == null) {
                iconView = new ImageView(getContext());
                addView(iconView, 0, new LayoutParams(resolveMetrics().iconParams));
            }
            iconView.setImageDrawable(icon);
        }

        /** Marks the row with a light shade of the contrast colour. */
        public void setHighLight(boolean highLight) {
            // The contrast colour's RGB is kept and its alpha replaced by 0x30, tinting the row at
            // about a fifth of full opacity; passing false clears the background to 0.
            setBackgroundColor(highLight ? (resolveMetrics().contrastColor & 0x00FFFFFF) | 0x30000000 : 0);
        }

        /** Takes the row out of the list until refresh is called. */
        public void hide() {
            setVisibility(GONE);
            requestLayout();
        }

        /** Shows the row again after hide. */
        public void refresh() {
            setVisibility(VISIBLE);
            requestLayout();
            invalidate();
        }

        /** A disabled row shows its text greyed and its widgets do not react, but the row still gets clicks. */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Title and sub text sit inside a nested layout rather than directly in the row, so
            // they are set separately after the direct children.
            for (int i = getChildCount() - 1; i >= 0; --i) {
                getChildAt(i).setEnabled(enabled);
            }
            titleView.setEnabled(enabled);
            subView.setEnabled(enabled);
        }

        /** A hidden row takes no height in the list. */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (getVisibility() == GONE) {
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        void showExpander(boolean expanded) {
            if (expander == null) {
                expander = new ImageView(getContext());
                // The arrow goes before endView, placing it left of an end icon or check box; with
                // no end view it is appended last.
                addView(expander, (endView == null) ? getChildCount() : indexOfChild(endView), new LayoutParams(resolveMetrics().smallParams));
            }
            expander.setImageResource(expanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        }
    }

    /**
     * A row with an icon: (icon, title, subText) puts it at the start; (title, subText, icon)
     * puts it at the end, where it serves as actionButton once a click listener is set.
     */
    public class IconItemView extends HeaderItem {
        public final View actionButton;

        public IconItemView(Drawable icon, CharSequence title, CharSequence subText) {
            super(icon, ICON_START, title, subText);
            // Both forms point actionButton at the icon view, which exists even when icon is null.
            actionButton = iconView;
        }

        public IconItemView(CharSequence title, CharSequence subText, Drawable icon) {
            super(icon, ICON_END, title, subText);
            actionButton = iconView;
        }
    }

    /** A row with a check box at the end. */
    public class CheckItem extends HeaderItem {
        private final CompoundButton button;

        public CheckItem(CharSequence title, CharSequence subText, boolean checked) {
            this(null, ICON_NONE, title, subText, checked, false);
        }

        CheckItem(Drawable icon, int iconPlace, CharSequence title, CharSequence subText, boolean checked, boolean asSwitch) {
            super(icon, iconPlace, title, subText);
            // asSwitch picks the widget; both kinds are CompoundButton, so the methods below
            // behave the same for either.
            button = asSwitch ? new Switch(getContext()) : new CheckBox(getContext());
            button.setChecked(checked);
            // A focusable widget would keep the list from reporting clicks on the row.
            button.setFocusable(false);
            addView(button, new LayoutParams(resolveMetrics().wrapParams));
            // This replaces an end icon as endView, so an expander goes between the icon and this
            // widget.
            endView = button;
        }

        public boolean isChecked() {
            return button.isChecked();
        }

        /** Calls the listener when the state changes. */
        public void setChecked(boolean checked) {
            button.setChecked(checked);
        }

        public void toggle() {
            button.toggle();
        }

        public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            button.setOnCheckedChangeListener(listener);
        }
    }

    /** A row with a switch at the end and an icon at the start or, in the second form, the end. */
    public class SwitchItem extends CheckItem {
        public SwitchItem(Drawable icon, CharSequence title, CharSequence subText, boolean checked) {
            super(icon, ICON_START, title, subText, checked, true);
        }

        public SwitchItem(CharSequence title, CharSequence subText, Drawable icon, boolean checked) {
            super(icon, ICON_END, title, subText, checked, true);
        }
    }

    /** What the screen shows before its rows are there. */
    public abstract static class EmptyState {
        abstract View createView(Context context);

        /** A spinning progress indicator. */
        public static class Loading extends EmptyState {
            @Override
            View createView(Context context) {
                ProgressBar bar = new ProgressBar(context);
                bar.setIndeterminate(true);
                return bar;
            }
        }
    }

    /** A list whose rows have names; the names index the fast-scroll bar. */
    public interface NamedItems {
        String[] getItemNames();
    }

    /** One step of a guide: top row position is highlighted and text shown, delay seconds before continuing is accepted. */
    public static class HelpItem {
        /**
         * A top row index, not a list position; scrollToItem does the conversion.
         */
        final int position;
        final int delay;
        final String text;

        public HelpItem(int position, int delay, String text) {
            this.position = position;
            this.delay = delay;
            this.text = text;
        }
    }
}
