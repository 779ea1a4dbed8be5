/*
 * Small conversions: floats to and from raw int bits with zero kept as zero both ways, and a
 * lookup from three flag codes to the values pixelIndexFor returns.
 */
package app;

import static app.util.DebugLog.logThrowable;

@SuppressWarnings("MagicNumber")
public final class Conversions
{
    /**
     * -0f compares equal to 0f, so both zeros map to 0.
     */
    public static int floatToBits(final float f) { return (f == 0f)? 0 : Float.floatToIntBits(f); }


    public static float bitsToFloat(final int n) { return (n == 0)? 0f : Float.intBitsToFloat(n); }


    public static int pixelIndexFor(final int flag)
    {
        switch(flag)
        {
            case 36: return 0;
            case 37: return 8;
            case 38: return 9;
        }

        // Unknown codes are logged and returned unchanged.
        logThrowable(new IllegalArgumentException("Unknown flag: " + flag));
        return flag;
    }
}
