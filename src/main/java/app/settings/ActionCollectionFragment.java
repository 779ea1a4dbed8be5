/*
 * Shows the shared action collection as an editable list and writes each edit into the collection
 * store before updating the panel. getItemCount copies the store's actions into the panel and
 * opens a deferring period that cleanupActionBar closes, so edits made in between fall inside it.
 * In select mode a click returns the tapped action to the caller and closes the fragment;
 * otherwise clicks fall through to the panel.
 */
package app.settings;

import com.landetro.xedge.R;

import app.Action;
import app.CollectionStore;

public class ActionCollectionFragment extends MultiActionPanel
{
    /**
     * Assigned in getItemCount; the edit methods and onItemClick rely on it being set before any
     * row exists.
     */
    private CollectionStore store;

    @Override
    protected int getItemCount() {
        store = CollectionStore.getInstance();
        // Deferring starts here and is ended in cleanupActionBar, which receives a context for that step.
        store.startDeferring();
        int count = store.size();
        Action[] actions = new Action[count];
        for (int i = 0; i < count; i++)
            actions[i] = store.getAt(i);
        // The second argument is the inverse of select mode, so it is true when the list is
        // browsed rather than picked from.
        setActions(actions, !getArgs().getBoolean("select", false));
        return super.getItemCount();
    }

    @Override
    protected void cleanupActionBar() {
        super.cleanupActionBar();
        CollectionStore.getInstance().endDeferring(getActivity());
    }

    @Override
    protected int getAddMode() {
        return 7;
    }

    @Override
    protected void insertAt(int index, Action action) {
        try {
            // An index equal to the size appends through add, and smaller indexes go through
            // insertAt. For example, with 3 actions, index 3 appends and index 1 inserts.
            if (index == store.size())
                store.add(getActivity(), action);
            else
                store.insertAt(getActivity(), index, action);
            // The panel changes only after the store call returns; if the store throws,
            // reportError runs and the panel keeps its old rows. The same order holds for move,
            // replace and remove.
            super.insertAt(index, action);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    protected void moveAction(int index, boolean moveUp) {
        try {
            // The flag selects between moveUpAt and moveDownAt.
            if (moveUp)
                store.moveUpAt(index);
            else
                store.moveDownAt(index);
            super.moveAction(index, moveUp);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    protected void replaceAt(int index, Action action) {
        try {
            store.setAt(getActivity(), index, action);
            super.replaceAt(index, action);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    protected void removeAt(int index) {
        try {
            store.deleteAt(getActivity(), index);
            super.removeAt(index);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    protected void setupToolbar() {
        setTitleRes(R.string.action_collection);
    }

    /**
     * Kept in the fragment arguments, so it must be set before the list is built; returns this for
     * chaining.
     */
    public ActionCollectionFragment setSelectMode(boolean flag) {
        getArgs().putBoolean("select", flag);
        return this;
    }

    @Override
    protected void onItemClick(int index) {
        if (getArgs().getBoolean("select", false)) {
            sendParcelableResult("result", store.getAt(index));
            closeFragment();
        } else {
            super.onItemClick(index);
        }
    }

    @Override
    protected void onBack() {
        closeFragment();
    }
}
