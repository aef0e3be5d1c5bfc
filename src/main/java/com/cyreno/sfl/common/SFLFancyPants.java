package com.cyreno.sfl.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class SFLFancyPants {

    private static final String TAG = "SFL.FancyPants";

    public static enum DeviceType {
        PHONE,
        PHONE_WIDE,
        TABLET;

        /**
         * The ratio is long side over short side: 16/9 is about 1.78 and 4/3 is about 1.33.
         */
        public float getDesiredAspect() {
            float result;
            switch (this) {
                case PHONE:
                    result = 16.0f / 9.0f;
                    break;
                case PHONE_WIDE:
                    result = 3.0f / 2.0f;
                    break;
                case TABLET:
                    result = 4.0f / 3.0f;
                    break;
                default:
                    result = 1;
            }
            return result;
        }
    }

    // If the device size lies no further than this fraction of the way from a smaller reference resolution to the next larger one, the smaller asset size is used
    private static final float ASSET_SIZE_CUTOFF_PERCENTAGE = 0.25f;

    // If the device aspect ratio lies no further than this fraction of the way from the wide phone aspect to the regular phone aspect, the phone is treated as a wide aspect phone
    private static final float PHONE_WIDE_ASPECT_CUTOFF = 0.3f;

    // Flags for drawable file naming
    private static final String PHONE_FLAG = "pho";
    private static final String TABLET_FLAG = "tab";
    private static final String ALL_ORIENTATION_FLAG = "a";
    private static final String LANDSCAPE_ORIENTATION_FLAG = "l";
    private static final String PORTRAIT_ORIENTATION_FLAG = "p";

    // Caching setting used by the getDrawable overloads that take no caching argument
    private static final boolean DEFAULT_CACHING_ENABLED = false;

    // Debug overrides: set these to force a device type or resolution, regardless of actual screen size or pixel density
    private static final DeviceType DEBUG_FORCE_DEVICE_TYPE = null;
    private static final AssetSize DEBUG_FORCE_ASSET_SIZE = null;

    private enum AssetSize {
        SIZE_1X,
        SIZE_2X,
        SIZE_3X;

        Point getReferenceResolution(boolean isDeviceTablet) {
            if (isDeviceTablet) {
                switch (this) {
                    case SIZE_1X:
                        return new Point(768, 1024);
                    case SIZE_2X:
                        return new Point(1536, 2048);
                    case SIZE_3X:
                        return new Point(2304, 3072);
                }
            } else {
                switch (this) {
                    case SIZE_1X:
                        return new Point(320, 480);
                    case SIZE_2X:
                        return new Point(750, 1334);
                    case SIZE_3X:
                        return new Point(1080, 1920);
                }
            }
            // Every constant returns above, so this line only satisfies Java's need for a return.
            return new Point(0, 0);
        }

        @Override
        public String toString() {
            // These strings end the resource names built in getDrawableNames. Changing them
            // changes which resources are found.
            String result = "";
            switch (this) {
                case SIZE_1X:
                    result = "1x";
                    break;
                case SIZE_2X:
                    result = "2x";
                    break;
                case SIZE_3X:
                    result = "3x";
                    break;
            }
            return result;
        }
    }

    /**
     * Both maps are static and entries are never removed here. A cached Drawable instance is
     * handed to every caller that hits its name.
     */
    private static Map<String, Drawable> fancyPantsDrawableCacheMap = new HashMap<>();
    private static Map<String, Bitmap> ninePatchBitmapCacheMap = new HashMap<>();

    private static AssetSize deviceAssetSize = null;
    private static DeviceType deviceType = null;

    public static void calcAssetSizeForDevice(int width, int height, boolean isTablet) {
        Log.i(TAG, "calcAssetSizeForDevice() deviceWidth = [" + width + "], deviceHeight = [" + height + "], isTablet = [" + isTablet + "]");

        // Make sure width is smaller (primary) dimension
        if (width > height) {
            int temp = width;
            width = height;
            height = temp;
        }

        // Determine device type
        if (isTablet) {
            deviceType = DeviceType.TABLET;
        } else {
            // After the swap, the ratio is long side over short side, matching getDesiredAspect:
            // 1.5 for wide phones and about 1.78 for regular ones.
            float lerp = Shared.unlerp(DeviceType.PHONE_WIDE.getDesiredAspect(), DeviceType.PHONE.getDesiredAspect(), ((float) height) / width);
            deviceType = (lerp <= PHONE_WIDE_ASPECT_CUTOFF) ? DeviceType.PHONE_WIDE : DeviceType.PHONE;
        }

        // Choose the highest resolution assets that is still less than cutoff threshold
        int currSizeIndex = AssetSize.values().length - 1;

        // This walks down from the largest size and stops at the first size whose lower neighbour
        // the device passes by more than the cutoff in either dimension. Index 0 is never tested,
        // so SIZE_1X is used when nothing breaks.
        for (; currSizeIndex > 0; currSizeIndex--) {
            // isDeviceTablet() reads the deviceType set just above, so device type must be decided
            // before this loop. The debug override further down does not change the size chosen
            // here.
            Point higherRes = AssetSize.values()[currSizeIndex].getReferenceResolution(isDeviceTablet());
            Point lowerRes = AssetSize.values()[currSizeIndex - 1].getReferenceResolution(isDeviceTablet());
            float widthLerp = Shared.unlerp(lowerRes.x, higherRes.x, width);
            float heightLerp = Shared.unlerp(lowerRes.y, higherRes.y, height);
            if (widthLerp > ASSET_SIZE_CUTOFF_PERCENTAGE || heightLerp > ASSET_SIZE_CUTOFF_PERCENTAGE) {
                break;
            }
        }

        deviceAssetSize = AssetSize.values()[currSizeIndex];

        Log.i(TAG, "calcAssetSizeForDevice() set device type to " + deviceType);
        Log.i(TAG, "calcAssetSizeForDevice() set asset size to " + deviceAssetSize);

        // For debugging purposes, this allows you to override what starting device type and asset size that should be used.
        // Note that drawables will still fall back to other asset sizes if the preferred asset size is not found.
        if (SFLApp.isDebugOn()) {
            // These are applied after logging, so the log shows the computed values rather than
            // the forced ones.
            if (DEBUG_FORCE_DEVICE_TYPE != null) {
                deviceType = DEBUG_FORCE_DEVICE_TYPE;
            }
            if (DEBUG_FORCE_ASSET_SIZE != null) {
                deviceAssetSize = DEBUG_FORCE_ASSET_SIZE;
            }
        }
    }

    public static AssetSize getDeviceAssetSize() {
        return deviceAssetSize;
    }

    public static boolean isDevicePhone() {
        return deviceType == DeviceType.PHONE || deviceType == DeviceType.PHONE_WIDE;
    }

    public static boolean isDeviceTablet() {
        return deviceType == DeviceType.TABLET;
    }

    public static DeviceType getDeviceType() {
        return deviceType;
    }

    private static class ColorFilteringStateListDrawable extends StateListDrawable {
        private int selectionColor = Color.argb(64, 0, 0, 0);
        private boolean allowDisabledState;

        public ColorFilteringStateListDrawable(Drawable drawable, boolean isButtonWithStates) {
            this.allowDisabledState = isButtonWithStates;

            if (isButtonWithStates) {
                // StateListDrawable uses the first state set that matches. The disabled entry must
                // come before the others, and the empty set, which matches anything, must come
                // last.
                addState(new int[]{-android.R.attr.state_enabled}, drawable);
            }
            addState(new int[]{android.R.attr.state_pressed}, drawable);
            addState(new int[]{}, drawable);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            boolean pressed = false;

            for (int state : states) {
                if (state == android.R.attr.state_enabled)
                    enabled = true;
                if (state == android.R.attr.state_pressed)
                    pressed = true;
            }

            // Greying is applied only when the disabled state was requested. Otherwise a disabled
            // view keeps the normal or pressed look.
            boolean useDisabledState = !enabled & allowDisabledState;

            enabled &= !useDisabledState; // or if disabledstate, then we are not enabled

            if (enabled & pressed) {

                // SRC_ATOP with 64-alpha black darkens only the drawable's own opaque pixels.
                setColorFilter(selectionColor, PorterDuff.Mode.SRC_ATOP);
                setAlpha(255);

            } else if (useDisabledState) {

                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
                setColorFilter(cf);
                // 166 of 255 is about 65% opacity.
                setAlpha(166);

            } else {
                clearColorFilter();
                setAlpha(255);
            }
            // The super call is still needed so the state list switches to the matching child.
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            // Reported as stateful so that views deliver state changes even though every state
            // shares one drawable.
            return true;
        }
    }

    public static Drawable getDrawable(String filename, boolean isPortrait) {
        return getDrawable(filename, isPortrait, DEFAULT_CACHING_ENABLED);
    }

    public static Drawable getDrawable(String filename, boolean isPortrait, boolean allowCaching) {
        return getDrawable(filename, isPortrait, -1, -1, allowCaching);
    }

    public static Drawable getDrawable(String filename, boolean isPortrait, View view) {
        return getDrawable(filename, isPortrait, view, DEFAULT_CACHING_ENABLED);
    }

    public static Drawable getDrawable(String filename, boolean isPortrait, View view, boolean allowCaching) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Layout widths of MATCH_PARENT or WRAP_CONTENT are not positive, so a nine-patch is then
        // returned unrendered. With no layout params, the default caching setting applies and no
        // render size is given.
        return (params == null)
                ? getDrawable(filename, isPortrait)
                : getDrawable(filename, isPortrait, params.width, params.height, allowCaching);
    }

    public static Drawable getDrawable(String filename, boolean isPortrait, int displayWidth, int displayHeight) {
        return getDrawable(filename, isPortrait, displayWidth, displayHeight, DEFAULT_CACHING_ENABLED);
    }

    public static Drawable getDrawable(String filename, boolean isPortrait, int displayWidth, int displayHeight, boolean allowCaching) {
        // deviceAssetSize stays null until calcAssetSizeForDevice has run, and the name building
        // below depends on it.
        if (getDeviceAssetSize() == null) {
            Log.e(TAG, "getFancyPantsDrawable() Error: calcAssetSizeForDevice() needs to be called before this method");
            return null;
        }

        // Android resource names are lowercase, so mixed-case input is folded before building the
        // names.
        filename = filename.toLowerCase();

        Drawable drawable = null;

        String[] filenames = getDrawableNames(filename, isPortrait);

        // Try to pull from cache
        if (allowCaching) {
            // Lookup follows the same preference order as loading, and the first cached name wins.
            for (String cacheId : filenames) {
                drawable = fancyPantsDrawableCacheMap.get(cacheId);
                if (drawable != null) {
                    break;
                }
            }
        }

        // If we didn't pull from cache, attempt to load drawable from resources
        if (drawable == null) {
            for (String drawableName : filenames) {
                drawable = Shared.getDrawableFromResourceName(SFLApp.getContext(), drawableName);
                if (drawable != null) {
                    if (allowCaching) {
                        fancyPantsDrawableCacheMap.put(drawableName, drawable);
                    }
                    break;
                }
            }
        }

        // If we didn't find a drawable, return with an error
        if (drawable == null) {
            Log.e(TAG, "getFancyPantsDrawable() Error: drawable is null for drawable: " + filename + ", portrait = " + isPortrait);
            return null;
        }

        // If the loaded drawable is a 9-patch, we need to render it to a bitmap for going forward
        if (drawable instanceof NinePatchDrawable && displayWidth > 0 && displayHeight > 0) {
            String cacheId = null;

            // For a cache ID, we will use associated drawable name, plus orientation. (The actual render size will be appended later)
            if (allowCaching) {
                // The key uses the requested filename rather than the resolved resource name.
                // Width and height are appended in renderNinePatchToBitmap.
                cacheId = filename + (isPortrait ? PORTRAIT_ORIENTATION_FLAG : LANDSCAPE_ORIENTATION_FLAG);
            }

            // The rendered bitmap will be put in a BitmapDrawable, and the drawables 9patch stretchable areas will be ignored.
            drawable = new BitmapDrawable(renderNinePatchToBitmap((NinePatchDrawable) drawable, cacheId, displayWidth, displayHeight));
        }

        return drawable;
    }

    // Returns drawable names sorted by primary and secondary criteria.
    //
    // Names are ordered by asset size values beginning with the current asset size, then the
    // higher resolution asset sizes, then wrapping round to the smaller asset sizes, nearest first.
    //
    // Within each asset size value, the drawable name is ordered next by orientation order
    // provided, where "all" orientation takes precedence over specific value.
    private static String[] getDrawableNames(String filename, boolean isPortrait) {
        String[] filenames = new String[AssetSize.values().length * 2];
        // For "btn" on a portrait phone at 2x, the names come out as btnpho_a_2x, btnpho_p_2x,
        // btnpho_a_3x, btnpho_p_3x, btnpho_a_1x, btnpho_p_1x. There is no separator between the
        // filename and the device flag.
        String filenamePrefix = String.format("%s%s_%s_", filename, isDeviceTablet() ? TABLET_FLAG : PHONE_FLAG, ALL_ORIENTATION_FLAG);
        String filenamePrefixSpecific = String.format("%s%s_%s_", filename, isDeviceTablet() ? TABLET_FLAG : PHONE_FLAG, isPortrait ? PORTRAIT_ORIENTATION_FLAG : LANDSCAPE_ORIENTATION_FLAG);

        for (int i = 0; i < AssetSize.values().length; i++) {
            // Start at current resolution, wrapping to the smaller resolutions once past the highest one
            int sizeInt = getDeviceAssetSize().ordinal() + i;
            if (sizeInt >= AssetSize.values().length) {
                // Past the top size this steps down from the current one, nearest first: with
                // SIZE_2X current, i = 2 gives sizeInt 3, which maps to 1 - 0 - 1 = 0, so SIZE_1X.
                sizeInt = getDeviceAssetSize().ordinal() - (sizeInt - AssetSize.values().length) - 1;
            }
            filenames[i * 2] = filenamePrefix + AssetSize.values()[sizeInt];
            filenames[i * 2 + 1] = filenamePrefixSpecific + AssetSize.values()[sizeInt];
        }
        return filenames;
    }

    public static Bitmap renderNinePatchToBitmap(NinePatchDrawable ninePatchDrawable, String cacheId, int desiredWidth, int desiredHeight) {
        Bitmap result = null;

        if (ninePatchDrawable != null && desiredWidth > 0 && desiredHeight > 0) {
            if (cacheId != null) {
                // The key ends up like "btnp,200,80", so each render size is cached separately.
                cacheId = String.format("%s,%d,%d", cacheId, desiredWidth, desiredHeight);
                result = ninePatchBitmapCacheMap.get(cacheId);
                if (result != null) {
                    return result;
                }
            }

            try {
                // If allocation fails, result stays null. The render call then returns at once,
                // and null is returned and stored, so a later call tries again.
                result = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
            } catch (Throwable t) {
                Log.e(TAG, "Exception", t);
            }

            renderNinePatchToBitmap(ninePatchDrawable, result, desiredWidth, desiredHeight);

            if (cacheId != null) {
                ninePatchBitmapCacheMap.put(cacheId, result);
            }
        }

        return result;
    }

    public static void renderNinePatchToBitmap(NinePatchDrawable ninePatchDrawable, Bitmap imageBitmap, int desiredWidth, int desiredHeight) {
        if (ninePatchDrawable == null || imageBitmap == null || desiredWidth <= 0 || desiredHeight <= 0)
            return;

        // Render at the drawable's intrinsic size, extended along one dimension to match the desired
        // aspect ratio, then scale the canvas down to the desired size.
        int renderWidth = ninePatchDrawable.getIntrinsicWidth();
        int renderHeight = ninePatchDrawable.getIntrinsicHeight();

        float aspectNeeded = ((float) desiredWidth) / desiredHeight;

        // Only one dimension is stretched, so the nine-patch stretches its stretch regions to
        // reach the target aspect, and the uniform scale below keeps its corners in proportion.
        // For intrinsic 100x40 and desired 300x100, the aspect is 3, so it renders at 120x40 and
        // scales by 2.5. An aspect wider than the drawable's widens it, any other makes it taller,
        // so neither side ends below its intrinsic size.
        if (aspectNeeded > (float) renderWidth / renderHeight) {
            renderWidth = Math.round(renderHeight * aspectNeeded);
        } else {
            renderHeight = Math.round(renderWidth / aspectNeeded);
        }

        try {
            Canvas canvas = new Canvas(imageBitmap);
            // The drawable may be shared through the cache, so its bounds are restored after
            // drawing.
            Rect oldBounds = ninePatchDrawable.copyBounds();

            ninePatchDrawable.setBounds(0, 0, renderWidth, renderHeight);
            canvas.scale((float) desiredWidth / renderWidth, (float) desiredHeight / renderHeight);
            // Filtering smooths the bitmap scaling applied by the canvas.
            ninePatchDrawable.setFilterBitmap(true);
            ninePatchDrawable.draw(canvas);

            // Reset original bounds so that repeated renders of the same drawable will work properly.
            ninePatchDrawable.setBounds(oldBounds);
        } catch (Throwable t) {
            Log.e(TAG, "Exception", t);
        }
    }

    public static Drawable getButtonDrawables(View view, String name, boolean isPortrait) {
        return getButtonDrawables(view, name, isPortrait, false);
    }

    public static Drawable getButtonDrawables(View view, String name, boolean isPortrait, boolean hasDisabledState) {
        return getButtonDrawables(getDrawable(name, isPortrait, view), hasDisabledState);
    }

    public static Drawable getButtonDrawables(Drawable drawable, boolean hasDisabledState) {
        return new ColorFilteringStateListDrawable(drawable, hasDisabledState);
    }
}
