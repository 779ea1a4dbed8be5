package app.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable shrunk by a fixed scale factor beneath a second drawable that fills the full
 * bounds, painting both with drawWithTint. onBoundsChange places the scaled drawable either
 * centred or anchored to the top-left corner. Intrinsic size follows the full drawable, or else
 * the scaled drawable's size divided by scale, which gives the outer size that would fit it.
 */
public class ScaledOverlayDrawable extends TintedDrawable {

	private final boolean alignTopLeft;
	private final Drawable scaledDrawable;
	private final Drawable fullDrawable;
	/**
	 * The fraction of the bounds that the scaled drawable fills, and the divisor for its intrinsic
	 * size.
	 */
	private final float scale;
	
	public ScaledOverlayDrawable(Drawable scaledDrawable, Drawable fullDrawable, float scale) {
		this(scaledDrawable, fullDrawable, scale, false);
	}
	
	public ScaledOverlayDrawable(Drawable scaledDrawable, Drawable fullDrawable, float scale, boolean alignTopLeft) {
		super();
		this.alignTopLeft = alignTopLeft;
		this.scaledDrawable = scaledDrawable;
		this.fullDrawable = fullDrawable;
		this.scale = scale;
	}

	@Override
	public void draw(Canvas canvas) {
		// The scaled drawable is painted first, so the full-size drawable lies on top of it.
		drawWithTint(canvas, scaledDrawable);
		drawWithTint(canvas, fullDrawable);
	}
	
	@Override
	public int getIntrinsicHeight() {
		if (fullDrawable != null) {
			return fullDrawable.getIntrinsicHeight();
		} else if (scaledDrawable != null) {
			// For example, an intrinsic height of 24 with scale 0.5 reports 48.
			return (int) (scaledDrawable.getIntrinsicHeight() / scale);
		}
		return super.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		if (fullDrawable != null) {
			return fullDrawable.getIntrinsicWidth();
		} else if (scaledDrawable != null) {
			return (int) (scaledDrawable.getIntrinsicWidth() / scale);
		}
		return super.getIntrinsicWidth();
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		if (scaledDrawable != null) {
			if (alignTopLeft) {
				final int left = bounds.left;
				final int top = bounds.top;
				final int right = bounds.right;
				final int bottom = bounds.bottom;
				final int width = right - left;
				final int height = bottom - top;
				// Anchored at the top-left: bounds (0,0,100,80) with scale 0.5 give (0,0,50,40).
				final int scaledWidth = (int) (width * scale);
				final int scaledHeight = (int) (height * scale);
				scaledDrawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
			} else {
				final int cx = bounds.centerX();
				final int cy = bounds.centerY();
				// Centred: bounds (0,0,100,80) with scale 0.5 give half sizes 25 and 20, so the
				// bounds are (25,20,75,60).
				final int hw = (int) ((bounds.width() * scale) / 2);
				final int hh = (int) ((bounds.height() * scale) / 2);
				scaledDrawable.setBounds(cx - hw, cy - hh, cx + hw, cy + hh);
			}
		}
		if (fullDrawable != null) {
			fullDrawable.setBounds(bounds);
		}
	}
}
