/*
 * Edits the ordered list of pen colors. Each color row opens a choice dialog for edit, insert,
 * move or delete, and the trailing row appends a color picked in a ColorPickerDialog. The working
 * list lives in the colors field; onSaveInstanceState puts it into the args, and getItemCount
 * reloads it from there. Every edit sets the "changed" flag. Colors reach the settings controller
 * only through saveColors, which runs from the save icon or when the prompt shown on back is
 * confirmed while changes are pending.
 */
package app.settings;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import java.util.ArrayList;

import app.ConfigController;
import app.EdgeSettings;
import app.base.BaseActivity.ElemDialogFragment;
import app.base.ChoiceDialog;
import app.base.ColorPickerDialog;
import app.base.ConfirmDialog;
import app.base.ItemListFragment;

public class PenColorsScreen extends ItemListFragment {
    /**
     * onResultReceived indexes this array with the dialog choice, so it must match the order of the labels
     * built in onItemClick.
     */
    private static final int[] itemActions = new int[]{
            R.string.edit,
            R.string.insert,
            R.string.move_up,
            R.string.move_down,
            R.string.delete
    };

    /**
     * Working copy in display order: row N shows colors.get(N), and row colors.size() is the add
     * row.
     */
    private ArrayList<Integer> colors;

    /**
     * Copies the boxed list into an int array for the controller. The toast appears only when
     * setColors returns true.
     */
    private void saveColors() {
        final ConfigController controller = getAppInstance().getSettings();
        if (controller != null) {
            final int n = colors.size();
            final int[] colorArray = new int[n];
            for (int i = 0; i < n; i++) {
                colorArray[i] = colors.get(i);
            }
            if (controller.setColors(getActivity(), colorArray)) {
                showToastRes(R.string.saved);
            }
        }
        // Cleared even when no controller is available or setColors returns false, so back no
        // longer prompts afterwards.
        getArgs().putBoolean("changed", false);
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.pen_colors);
        setActionIcon(R.drawable.ic_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written when no change was made, but the screen closes either way.
                if (getArgs().getBoolean("changed", false)) {
                    saveColors();
                }
                closeFragment();
            }
        });
    }

    @Override
    protected int getItemCount() {
        // A list saved by onSaveInstanceState takes priority over the settings, so pending edits
        // survive recreation.
        colors = getArgs().getIntegerArrayList("colors");
        if (colors == null) {
            final EdgeSettings settings = getAppInstance().getSettings();
            // Without settings the list starts empty and only the add row shows.
            if (settings != null) {
                final int[] penColors = settings.getPenColors();
                colors = new ArrayList<>(penColors.length);
                for (final int color : penColors) {
                    colors.add(color);
                }
            } else {
                colors = new ArrayList<>();
            }
        }

        // One extra row for the add item.
        return colors.size() + 1;
    }

    protected void insertColor(int position, int color) {
        colors.add(position, color);
        notifyItemInserted(position);
        getArgs().putBoolean("changed", true);
    }

    protected void moveColor(int position, boolean up) {
        // Moves one step by removing and re-adding at newPos; callers check that newPos stays
        // inside the list. Example: [A, B, C] with position 1 moved down becomes [A, C, B].
        final int newPos = up ? position - 1 : position + 1;
        colors.add(newPos, colors.remove(position));
        notifyItemMoved(position, newPos);
        getArgs().putBoolean("changed", true);
    }

    protected void removeColor(int position) {
        colors.remove(position);
        notifyItemRemoved(position);
        getArgs().putBoolean("changed", true);
    }

    protected void replaceColor(int position, int color) {
        colors.set(position, color);
        // The visible row is updated in place rather than rebuilt through the adapter.
        final IconItemView view = (IconItemView) getItemView(position);
        view.setImageDrawable(new ColorDrawable(color));
        view.setText(PreferencesFragment.formatArgb(color));
        getArgs().putBoolean("changed", true);
    }

    @Override
    protected void onResultReceived(Bundle result, int requestId) {
        if (null == result) return;

        // Read before the switch; for requests 1, 3 and 4 it is the color row that was tapped.
        final int position = getSelectedPosition();

        switch (requestId) {
            case 1:
                final int choice = result.getInt("result", -1);
                // A negative choice ends handling with no change.
                if (choice < 0) return;

                switch (itemActions[choice]) {
                    case R.string.edit:
                        showDialog(new ColorPickerDialog().setColor(colors.get(position)), 4);
                        break;
                    case R.string.insert:
                        // Insert uses request 3, which puts the new color at the tapped row and
                        // pushes the old one down.
                        showDialog(new ColorPickerDialog(), 3);
                        break;
                    case R.string.move_up:
                        if (position > 0) {
                            moveColor(position, true);
                        }
                        break;
                    case R.string.move_down:
                        // The last color cannot move down past the add row.
                        if (position < colors.size() - 1) {
                            moveColor(position, false);
                        }
                        break;
                    case R.string.delete:
                        removeColor(position);
                        break;
                }
                break;
            case 2:
                // The add row appends at the end.
                insertColor(colors.size(), result.getInt("result"));
                break;
            case 3:
                insertColor(position, result.getInt("result"));
                break;
            case 4:
                // TRANSPARENT is also the default for a missing value, so a picked fully
                // transparent color is rejected the same way as no result.
                if (result.getInt("result", Color.TRANSPARENT) == Color.TRANSPARENT) {
                    showToastRes(R.string.invalid_color);
                } else {
                    replaceColor(position, result.getInt("result"));
                }
                break;
            case 5:
                // Only a confirmation saves, but the screen closes either way.
                final boolean confirmed = result.getBoolean("result", false);
                if (confirmed) {
                    saveColors();
                }
                closeFragment();
                break;
        }
    }

    @Override
    protected View createItemView(int position) {
        if (position < colors.size()) {
            final ColorDrawable icon = new ColorDrawable(colors.get(position));
            return new IconItemView(icon, PreferencesFragment.formatArgb(colors.get(position)), null);
        } else {
            return createAddItemView();
        }
    }

    @Override
    protected void onItemClick(int position) {
        ElemDialogFragment dialog;
        int requestId;
        if (position < colors.size()) {
            final CharSequence[] items = new CharSequence[itemActions.length];
            for (int i = 0; i < itemActions.length; i++) {
                items[i] = getText(itemActions[i]);
            }
            dialog = new ChoiceDialog().setItems(items);
            requestId = 1;
        } else {
            dialog = new ColorPickerDialog();
            requestId = 2;
        }
        showDialog(dialog, requestId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts the working list into the args so that getItemCount restores it instead of
        // rereading the settings.
        getArgs().putIntegerArrayList("colors", colors);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onBack() {
        if (getArgs().getBoolean("changed", false)) {
            // With unsaved edits, back asks first, and the answer arrives as request 5.
            showDialog(new ConfirmDialog().setMessage(getText(R.string.check_save_message)), 5);
        } else {
            super.onBack();
        }
    }
}
