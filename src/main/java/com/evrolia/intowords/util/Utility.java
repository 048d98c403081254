/*
 * Static helpers for display-unit conversion, bit-mask checks, network and keyboard state, and
 * loading asset images scaled to a target size. No state is kept between calls; each method reads
 * the given Context's resources, services or assets.
 */
package com.evrolia.intowords.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A class that contains different useful methods
 */
public class Utility {

    /**
     * sp conversions use scaledDensity, which includes the user's font scale; dp conversions use
     * density only. Example: at density 2.0, 48 px is 24 dp.
     */
    public static float pixelsToSp(Context context, int px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    public static float spToPixels(Context context, int sp) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity;
    }

    public static float pixelsToDp(Context context, int px) {
        float dpDensity = context.getResources().getDisplayMetrics().density;
        return px  / dpDensity;
    }

    public static float dpToPixels(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * True only if every bit of value is set in bitMask, so a value of 0 always passes. For mask
     * 0b0110, value 0b0010 is true and 0b0011 is false.
     */
    public static boolean bitFlagIsSet(int bitMask, int value) {
        return (bitMask & value) == value;
    }

    /**
     * A null active network means no connection; a network still connecting counts as connected.
     */
    public static boolean isNetworkConnected(Context applicationContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * A substring check of this package name against the stored default input method id. It is
     * false when no default is recorded.
     */
    public static boolean isKeyboardSelected(Context context) {
        String packageName = context.getPackageName();
        String inputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return inputMethod != null && inputMethod.contains(packageName);
    }

    /**
     * For example, "eng" gives "lang_code_flags/profile_eng.png".
     */
    public static String getFlagDrawablePath(String languageCode) {
        return String.format("lang_code_flags/profile_%s.png", languageCode);
    }

    public static Drawable getScaledDrawableCustom(Context context, String path, int width, int height) {
        return scaledAssetToDrawable(context, path, width, height);
    }

    /**
     * Returns null if the asset cannot be opened or decoded. Each axis is scaled on its own, so
     * the aspect ratio is not kept: a 100x50 image scaled to 40x40 uses factors 0.4 and 0.8.
     */
    private static Drawable scaledAssetToDrawable(Context context, String assetPath, int width, int height) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (is != null && bitmap != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                Matrix matrix = new Matrix();
                matrix.postScale((float)width / (float)bitmapWidth, (float)height / (float)bitmapHeight);


                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

                return new BitmapDrawable(context.getResources(), scaledBitmap);
            }
        } catch (IOException ignored) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    public static void playBuildSound(Context context ) {
    }

    /**
     * Compares the file name exactly against the folder's entries. A listing failure is printed
     * and gives false.
     */
    public static boolean fileExists(String folderPath, String fileName, AssetManager assetsManager) {
        try {
            return Arrays.asList(assetsManager.list(folderPath)).contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getScreenWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenheightInPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The configuration reports this value as an int in dp; it is returned widened to float.
     */
    public static float getSmallestWidthInDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * Small means the smallest screen width in dp is below Constants.SMALL_LAYOUT_SEPARATOR.
     */
    public static boolean isDeviceSmall(Context context) {
        return getSmallestWidthInDp(context) < Constants.SMALL_LAYOUT_SEPARATOR;
    }

}
