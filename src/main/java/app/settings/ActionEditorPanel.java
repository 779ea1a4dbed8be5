/*
 * Edits one EditableAction across three rows: the wrapped action, an optional label, and an
 * optional custom icon whose row expands into five icon-source choices. Each choice opens a child
 * screen, a dialog or the system picker under a request code. onActionResult or onActivityResult
 * then replaces the held action with an updated copy, writes it back into the arguments under
 * "action" and refreshes the affected rows. getItemCount must run before the row builders, because
 * it is what fills the action field, and the OK icon returns the result under "result" and closes.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.Action;
import app.Action.EditableAction;
import app.Action.IconFiles;
import app.base.ItemListFragment.HeaderItem;
import app.base.ItemListFragment.IconItemView;
import app.base.TextInputDialog;
import app.drawable.ViewUtils;
import app.util.AppCatalog;

import com.landetro.xedge.R;

import java.io.IOException;
import java.io.InputStream;

public class ActionEditorPanel extends ActionEditorBase {
    /**
     * Held edit state; null until getItemCount loads it, then replaced on every change and
     * mirrored into the arguments so a rebuilt screen restarts from the latest copy.
     */
    private EditableAction action = null;

    private void onOkClicked(View view) {
        EditableAction finalResult = action;
        if (finalResult == null) {
            // Before getItemCount runs, falls back to the action held in the arguments.
            finalResult = getArgs().getParcelable("action");
        }
        if (finalResult != null) {
            // Unwrap to the plain action when neither icon nor label is customized.
            Action prunedResult = (finalResult.hasCustomIcon() || finalResult.hasLabel() ? finalResult : finalResult.inner);
            sendParcelableResult("result", prunedResult);
        }
        // closeFragment runs even when nothing was sent, so OK always leaves the screen.
        closeFragment();
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.action_editable_action);
        setActionIcon(R.drawable.ic_ok, this::onOkClicked);
    }

    @Override
    protected int getItemCount() {
        // The arguments are read first so a copy saved by an earlier result survives a rebuild; a
        // missing argument falls back to wrapping the default action.
        if (action == null) {
            action = getArgs().getParcelable("action");
        }
        if (action == null) {
            action = new EditableAction(Action.getDefault());
        }
        // Fixed rows: 0 the inner action, 1 the label, 2 the icon header whose detail items come
        // from createDetailItemView.
        return 3;
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        CharSequence text;
        HeaderItem headerItem;
        Drawable icon;
        // Request codes map to sources: 0 the action picker, 1 the label dialog, 3 a built-in icon
        // name, 5 an app package whose icon is taken, 6 a saved icon file name; code 4 arrives
        // through onActivityResult instead. Cases 0 and 1 break to set the row subtext after the
        // switch, while the icon cases return after refreshing row 2.
        switch (requestCode) {
            case 0:
                Action action = result.getParcelable("result");
                if (action == null) return;
                // The held action is replaced by merging in the picked one, while row 0 shows the
                // picked action's own label and icon.
                this.action = this.action.mergeWith(action);
                getArgs().putParcelable("action", this.action);
                IconItemView actionItem = (IconItemView) getItemView(0);
                headerItem = actionItem;
                actionItem.setImageDrawable(getActionIcon(action));
                text = action.getLabel(getActivity());
                break;
            case 1:
                text = result.getCharSequence("result");
                if (text == null) return;
                headerItem = (HeaderItem) getItemView(1);
                if (text.length() == 0) {
                    // An empty entry clears the label, so the row then shows "-" rather than an
                    // empty string.
                    this.action = this.action.withLabel(null);
                } else {
                    this.action = this.action.withLabel(text.toString());
                }
                getArgs().putParcelable("action", this.action);
                text = (this.action.hasLabel() ? this.action.getLabel(getActivity()) : "-");
                break;
            case 5:
                String pkgName = result.getString("result");
                if (pkgName != null) {
                    Context hostCxt = getActivity();
                    try {
                        icon = AppCatalog.getInstance(hostCxt).getApplicationIcon(pkgName);
                        // Any tint on the app icon is cleared before it is rasterized into the
                        // action's bitmap.
                        icon.clearColorFilter();
                        // A failure looking up or converting the icon is reported, and the held
                        // action stays as it was when the exception comes before this assignment.
                        this.action = this.action.withBitmap(ViewUtils.toBitmap(icon), hostCxt);
                        getArgs().putParcelable("action", this.action);
                        ((IconItemView) getItemView(2)).setImageDrawable(getActionIcon(this.action));
                        ((HeaderItem) getItemViewAt(0)).refresh();
                    } catch (Throwable e) {
                        reportError(e);
                    }
                }
                return;
            case 6:
                String path = result.getString("result");
                if (path == null) return;
                // The drawable is loaded from the file name and set directly on the icon row
                // instead of going through getActionIcon.
                icon = IconFiles.getDrawable(path);
                this.action = this.action.withIconFile(path);
                getArgs().putParcelable("action", this.action);
                ((IconItemView) getItemView(2)).setImageDrawable(icon);
                ((HeaderItem) getItemViewAt(0)).refresh();
                return;
            case 3:
                String iconResName = result.getString("result");
                if (iconResName == null) return;
                this.action = this.action.withIconResName(iconResName);
                getArgs().putParcelable("action", this.action);
                ((IconItemView) getItemView(2)).setImageDrawable(getActionIcon(this.action));
                ((HeaderItem) getItemViewAt(0)).refresh();
                return;
            default:
                return;
        }
        headerItem.setSubText(text);
    }

    /**
     * Call before the screen is shown, since getItemCount reads "action"; the add mode is later
     * passed to the action picker, which defaults to 1 when it is absent.
     */
    public ActionEditorPanel withAction(EditableAction action, int addMode) {
        Bundle args = getArgs();
        args.putParcelable("action", action);
        args.putInt("flag", addMode);
        return this;
    }

    @Override
    protected boolean isItemExpandable(int index) {
        // Only the icon row expands; it holds the five detail items.
        return (index == 2);
    }

    @Override
    protected View createItemView(int item) {
        View itemView;
        switch (item) {
            case 0:
                // Row 0 shows the wrapped action, so the custom label and icon appear only in rows
                // 1 and 2.
                Action action = this.action.inner;
                itemView = new IconItemView(getTextRes(R.string.action), action.getLabel(getActivity()), getActionIcon(action));
                break;
            case 1:
                itemView = new HeaderItem(getTextRes(R.string.label), (this.action.hasLabel() ? this.action.getLabel(getActivity()) : "-"));
                break;
            case 2:
                // Row 2 shows an image only when a custom icon is set.
                Drawable icon = (this.action.hasCustomIcon() ? getActionIcon(this.action) : null);
                itemView = new IconItemView(getTextRes(R.string.icon), null, icon);
                break;
            default:
                itemView = null;
        }
        return itemView;
    }

    @Override
    protected View createDetailItemView(int item) {
        HeaderItem headerItem;

        // Detail items under the icon row, in the order onDetailItemClick handles them: 0 delete,
        // 1 built-in, 2 gallery, 3 app icons, 4 saved icons.
        switch (item) {
            case 0:
                headerItem = new HeaderItem(getTextRes(R.string.delete), null);
                // Delete starts hidden with no custom icon; the icon handlers call refresh on it
                // after setting an icon, and delete hides it again.
                if (!action.hasCustomIcon()) {
                    headerItem.hide();
                }
                break;
            case 1:
                headerItem = new HeaderItem(getTextRes(R.string.built_in), null);
                break;
            case 2:
                headerItem = new HeaderItem(getTextRes(R.string.gallery_apps), null);
                break;
            case 3:
                headerItem = new HeaderItem(getTextRes(R.string.app_icons), null);
                break;
            case 4:
                headerItem = new HeaderItem(getTextRes(R.string.saved_icons), null);
                break;
            default:
                headerItem = null;
                break;
        }

        return headerItem;
    }

    @Override
    protected void onItemClick(int item) {
        switch (item) {
            case 0:
                // Request code 0 sends the picked action to the merge case in onActionResult.
                showChildFragment(new ActionPickerFragment().setFlagWithSubtitle(getArgs().getInt("flag", 1), getSubtitle()), 0);
                break;
            case 1:
                TextInputDialog d = new TextInputDialog();
                // The dialog starts with the current label, or empty when there is none, and an
                // empty answer clears the label.
                d.configureDefaults(getTextRes(R.string.enter_name), getTextRes(R.string.empty_as_default),
                        (action.hasLabel() ? action.getLabel(getActivity()) : ""));
                showDialog(d, 1);
                break;
            case 2:
                // Expands or collapses the five detail items under row 2.
                toggleGroup(2, 5);
                break;
        }
    }

    @Override
    protected boolean onItemLongClick(int item) {
        if (item == 0) {
            // Long-press acts on the wrapped action with request code 0 and mode 1, so a
            // replacement goes through the same merge path as a normal pick.
            showActionMenu(action.inner, 0, 1);
            return true;
        } else {
            return super.onItemLongClick(item);
        }
    }

    @Override
    protected void onDetailItemClick(int item) {
        switch (item) {
            case 0:
                // Deleting resets only the icon; the row image is cleared and the delete entry
                // hidden.
                action = action.withoutIcon();
                getArgs().putParcelable("action", action);
                ((IconItemView) getItemView(2)).setImageDrawable(null);
                ((HeaderItem) getItemViewAt(0)).hide();
                break;
            case 1:
                showChildFragment(new IconSelectFragment(), 3);
                break;
            case 2:
                // The gallery pick uses the system content picker with request code 4; a failure
                // to start it, such as no app handling the intent, is reported.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    startActivityForResult(intent, 4);
                } catch (Throwable e) {
                    reportError(e);
                }
                break;
            case 3:
                showChildFragment(new IconPickerFragment(), 5);
                break;
            case 4:
                showChildFragment(new IconPickerPanel(), 6);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick is handled; canceled results and other codes are ignored.
        if ((requestCode == 4) && (resultCode == Activity.RESULT_OK)) {
            Uri uri = data.getData();
            if (uri == null) return;
            try {
                InputStream in = getActivity().getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("Failed to open input stream!");
                }
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                // Unreadable or empty images show a toast and leave the action untouched.
                if ((bmp == null) || (bmp.getByteCount() == 0)) {
                    showToastRes(R.string.invalid_file);
                    return;
                }

                // Images larger than 192px are scaled down to the icon size, capped at 192px.
                final int maxIconSize_dp = 72;
                // Example: at a density of 2, 72dp is 144px; at 3 it is 216px and is capped to
                // 192. A 300x200 image is then cropped to 144x144 or 192x192, while a 150x150
                // image stays as it is even where the limit is 144.
                int maxIconSize = ViewUtils.dpToPx(maxIconSize_dp);
                if (maxIconSize > 192) maxIconSize = 192;

                if ((bmp.getWidth() > 192) || (bmp.getHeight() > 192)) {
                    bmp = ViewUtils.centerCropBitmap(bmp, maxIconSize, maxIconSize);
                }
                action = action.withBitmap(bmp, getActivity());
                getArgs().putParcelable("action", action);
                ((IconItemView) getItemView(2)).setImageDrawable(getActionIcon(action));
                ((HeaderItem) getItemViewAt(0)).refresh();

            } catch (Throwable e) {
                reportError(e);
            }
        }
    }
}
