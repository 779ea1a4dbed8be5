package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * This class serves to compute the sizes of the various elements used in the UI layout.
 *
 * baseSize is derived from the screen size and density.
 * partSize, shortSize and padding are fractions of baseSize.
 * longSize is four thirds of shortSize.
 * averageSize is the average of longSize and shortSize.
 * totalPadding is three times padding.
 */
public final class LayoutMetrics {
	public final int baseSize;
	public final int partSize;
	public final int shortSize;
	public final int longSize;
	public final int averageSize;
	public final int padding;

	public final int totalPadding;

	private LayoutMetrics(int baseSize, float partScale, float shortScale, float padding) {
		this.baseSize = baseSize;

		this.partSize = (int) (baseSize * partScale);
		this.shortSize = (int) (baseSize * shortScale);
		// Integer math truncates: shortSize 40 gives longSize 53, averageSize 46.
		this.longSize = shortSize * 4 / 3;
		this.averageSize = (longSize + shortSize) / 2;
		this.padding = (int) (baseSize * padding);
		this.totalPadding = this.padding * 3;
	}

	public static LayoutMetrics createStandard(Context context) {
		return new LayoutMetrics(computeBaseSize(context), 3f / 4f, 1f / 5f, 1f / 10f);
	}

	public static LayoutMetrics createWide(Context context) {
		// Wide layouts start from four thirds of the base size but use smaller part and short
		// fractions, 0.56 and 0.14.
		return new LayoutMetrics(computeBaseSize(context) * 4 / 3, 0.56f, 0.14f, 1f / 10f);
	}

	public static LayoutMetrics createNarrow(Context context) {
		return new LayoutMetrics(computeBaseSize(context), 13f / 20f, 1f / 5f, 1f / 10f);
	}

	private static int computeBaseSize(Context context) {

		final Resources resources = context.getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();

		final int screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
		final float minScreenDimension = screenSize * 0.15f;
		final float navigationBarWidth = metrics.xdpi * 0.375f;

		float taskBarWidth = 0;
		// Size differs when running inside the system package: three navigation widths instead of
		// one plus 120 dp.
		final boolean inSystem = ("android".equals(context.getPackageName()));
		if (inSystem == false) {
			taskBarWidth = navigationBarWidth + metrics.density * 60 * 2;
		} else {
			taskBarWidth = navigationBarWidth * 3.0f;
		}

		// Example: smaller side 1080, density 3 and xdpi 480 in an app: 162 + 180 + 360 = 702,
		// divided by 4 gives 175. The clamp range is 90 to 216, so 175 stays.
		int buttonSize = (int) ((minScreenDimension + taskBarWidth) / 4);
		// clamp between 1/12 and 1/5 of the smaller screen side
		final int minSize = screenSize / 12;
		final int maxSize = screenSize / 5;
		if (buttonSize < minSize) {
			buttonSize = minSize;
		}
		// Checked after the minimum, so on a very small side the maximum wins if the two cross.
		if (buttonSize > maxSize) {
			buttonSize = maxSize;
		}
		return buttonSize;
	}
}
