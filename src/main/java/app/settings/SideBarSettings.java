/*
 * Edits the action list of a left or right side bar through MultiActionPanel's editing operations.
 * Each insert, move, remove or replace first runs the base operation and then saves the whole list
 * as one MultiAction into the gesture slot for the side held in the args. withSide must be called
 * first, so that the side and the starting actions are set.
 */
package app.settings;

import app.Action;
import app.ConfigController;
import app.EdgeSettings;
import com.landetro.xedge.R;

import java.util.ArrayList;

public class SideBarSettings extends MultiActionPanel {
    private void saveSideBar() {
        ConfigController edge = getAppInstance().getSettings();
        // Without settings nothing is saved, and the list change stays on screen only.
        if (edge != null) {
            ArrayList<Action> children = getActions();
            Action.MultiAction action = new Action.MultiAction(children);
            // The slot is the side stored by withSide; a missing value reads as 0.
            edge.setGestureSlot(getActivity(), getArgs().getInt("side"), action);
        }
    }

    @Override
    protected int getAddMode() {
        return 6;
    }

    @Override
    protected void insertAt(int pos, Action action) {
        super.insertAt(pos, action);
        saveSideBar();
    }

    @Override
    protected void moveAction(int pos, boolean up) {
        super.moveAction(pos, up);
        saveSideBar();
    }

    @Override
    protected void removeAt(int pos) {
        super.removeAt(pos);
        saveSideBar();
    }

    @Override
    protected void replaceAt(int pos, Action action) {
        super.replaceAt(pos, action);
        saveSideBar();
    }

    @Override
    protected void setupToolbar() {
        // Side 0 is the left bar; any other value is the right bar.
        setTitleRes(getArgs().getInt("side", 0) == 0 ? R.string.left_side_bar : R.string.right_side_bar);
    }

    public SideBarSettings withSide(EdgeSettings edge, int side) {
        getArgs().putInt("side", side);
        // setArgs must have the side stored before saveSideBar can save to the right slot.
        setActions(edge.getActionList(side).children, true);
        return this;
    }

    @Override
    protected void onBack() {
        // Back closes this fragment directly.
        closeFragment();
    }
}
