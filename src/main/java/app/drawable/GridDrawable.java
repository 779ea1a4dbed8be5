/*
 * Draws an optional overlay and then a square grid of icon tiles, each through drawWithTint from
 * TintedDrawable. The grid side is 2, 3 or 4 depending on the icon count. setBounds splits the
 * given bounds into equal cells row by row, so bounds must be set before draw for tiles to be
 * placed. The intrinsic size comes from the overlay when present, otherwise from the first
 * non-null tile times the grid side.
 */
package app.drawable;

import app.Action;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class GridDrawable extends TintedDrawable {
    private final int gridSize;
    private final Drawable overlay;
    private final Drawable[] tiles;

    public GridDrawable(Context context, Action[] actions, Drawable overlay) {
        // Example: 5 actions give gridSize 3 and 9 cells; 12 actions give 4 and 16 cells, and
        // actions past the sixteenth get no cell.
        gridSize = actions.length == 0 ? 0 : actions.length <= 4 ? 2 : actions.length <= 9 ? 3 : 4;
        this.overlay = overlay;

        tiles = new Drawable[gridSize * gridSize];
        // Reads actions[i] for every grid cell. Cells beyond the action count, such as 5
        // actions in 9 cells, are left empty.
        for (int i = 0; i < tiles.length; ++i) {
            final Action action = i < actions.length ? actions[i] : null;
            // Cells whose action id is 0 or 1 stay null and are drawn blank.
            if (action != null && action.actionId != 0 && action.actionId != 1) {
                tiles[i] = action.getIconDrawable(context);
            }
        }
    }

    public GridDrawable(Drawable first, Drawable second, Drawable third, Drawable forth, Drawable overlay) {
        this(new Drawable[]{first, second, third, forth}, overlay);
    }

    public GridDrawable(Drawable[] icons, Drawable overlay) {
        // Uses the caller's array as the tile list; a null array falls back to
        // ViewUtils.EMPTY_DRAWABLES.
        tiles = icons != null ? icons : ViewUtils.EMPTY_DRAWABLES;
        this.overlay = overlay;
        // Unlike the Action constructor, an empty array still gets gridSize 2.
        gridSize = tiles.length <= 4 ? 2 : tiles.length <= 9 ? 3 : 4;
    }

    @Override
    public void draw(Canvas canvas) {
        drawWithTint(canvas, overlay);
        for (Drawable t : tiles) drawWithTint(canvas, t);
    }

    @Override
    public int getIntrinsicHeight() {
        if (overlay != null) return overlay.getIntrinsicHeight();
        for (Drawable tile : tiles) if (tile != null) return tile.getIntrinsicWidth() * gridSize;
        return super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        if (overlay != null) return overlay.getIntrinsicWidth();
        for (Drawable tile : tiles) if (tile != null) return tile.getIntrinsicWidth() * gridSize;
        return super.getIntrinsicWidth();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (overlay != null) overlay.setBounds(left, top, right, bottom);
        if (gridSize == 0) return;

        // Integer division: 100 px wide with gridSize 3 gives 33 px cells, leaving 1 px unused at
        // the right edge.
        final int iconWidth = (right - left) / gridSize;
        final int iconHeight = (bottom - top) / gridSize;

        for (int y = 0; y < gridSize; ++y) {
            final int iconTop = top + y * iconHeight;
            for (int x = 0; x < gridSize; ++x) {
                final int h = y * gridSize + x;
                // Cells fill row by row, so once the index passes the tile count no later cell can
                // hold a tile and the loop stops.
                if (h >= tiles.length) return;
                Drawable tile = tiles[h];
                if (tile == null) continue;
                final int iconLeft = left + x * iconWidth;
                tile.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
            }
        }
    }
}
