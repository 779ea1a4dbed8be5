/*
 * Draws up to four action icons as a diagonal stack over an optional base drawable. Every drawable
 * is painted through TintedDrawable.drawWithTint. The constructor keeps the icons of the first
 * four actions. setBounds sizes each icon from the layer count and moves each layer one step up
 * and to the right. draw paints the base first and then the layers from last to first, so the
 * first icon ends up on top at the bottom-left corner.
 */
package app.drawable;

import app.Action;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class LayeredStackDrawable extends TintedDrawable {
	
	/**
	 * Indexed by the number of layers, with index 0 unused. SCALES gives icon size and OFFSETS the
	 * diagonal step, both as fractions of the width.
	 */
	private static final float[] SCALES = { 0.0f, 0.75f, 0.60f, 0.50f, 0.40f };
	private static final float[] OFFSETS = { 0.0f, 0.00f, 0.40f, 0.25f, 0.20f };
	
	private final Drawable baseDrawable;
	private final Drawable[] layers;
	private final int count;
	
	public LayeredStackDrawable(Context context, Action[] actions) {
		this(context, actions, null);
	}
	
	public LayeredStackDrawable(Context context, Action[] actions, Drawable baseDrawable) {
		super();
		this.baseDrawable = baseDrawable;
		this.count = Math.min(actions.length, 4);
		layers = new Drawable[this.count];
		for (int i = 0; i < this.count; ++i) {
			layers[i] = actions[i].getIconDrawable(context);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		drawWithTint(canvas, baseDrawable);
		for (int i = count - 1; i >= 0; --i) {
			drawWithTint(canvas, layers[i]);
		}
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		if (baseDrawable != null) {
			baseDrawable.setBounds(left, top, right, bottom);
		}
		
		final int width = right - left;
		int index = Math.min(count, SCALES.length - 1);
		// For width 100 and 3 layers, index 3 gives icons of size 50 and a step of 25, so the last
		// layer spans left+50 to left+100 and just reaches the top-right corner.
		int iconSize = (int) (width * SCALES[index]);
		int iconOffset = (int) (width * OFFSETS[index]);
		
		for (int i = 0; i < count; ++i) {
			if (layers[i] != null) {
				final int offset = iconOffset * i;
				layers[i].setBounds(
						left + offset,
						bottom - offset - iconSize,
						left + offset + iconSize,
						bottom - offset
						);
			}
		}
	}
	
	@Override
	public int getIntrinsicHeight() {
		// Intrinsic size comes from the base drawable, else from the first non-null layer, else
		// from the superclass.
		if (baseDrawable != null) {
			return baseDrawable.getIntrinsicHeight();
		}
		for (int i = 0; i < count; ++i) {
			if (layers[i] != null) {
				return layers[i].getIntrinsicHeight();
			}
		}
		return super.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		if (baseDrawable != null) {
			return baseDrawable.getIntrinsicWidth();
		}
		for (int i = 0; i < count; ++i) {
			if (layers[i] != null) {
				return layers[i].getIntrinsicWidth();
			}
		}
		return super.getIntrinsicWidth();
	}
}
