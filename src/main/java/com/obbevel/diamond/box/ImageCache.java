/*
 * Maps tile types to drawables and sound types to raw resource ids, reading resources through the
 * stored context. getTileDrawable loads each supported image on first request and keeps it in a
 * dedicated field, so those fields act as a per-type cache for the life of this object.
 * getSoundResource only maps ids and keeps no state. The context must stay usable for as long as
 * drawables may still be loaded.
 */
package com.obbevel.diamond.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obbevel.common.sound.SoundType;
import com.obbevel.common.ui.TileType;

import java.util.HashMap;
import java.util.Map;

public class ImageCache {

    /**
     * Source of resources; every lazy load below goes through it.
     */
    Context context;

    /**
     * A field assigned in getTileDrawable holds the object returned for its tile type; null means
     * that type has not been requested yet.
     */
    Drawable shadowDrawable = null;
    Drawable ball6Drawable = null;
    Drawable ball7Drawable = null;
    Drawable ball8Drawable = null;
    Drawable ball9Drawable = null;
    Drawable ball10Drawable = null;
    Drawable ball11Drawable = null;

    Drawable transDrawable = null;
    Drawable lockDrawable = null;

    Drawable ball0Drawable = null;
    Drawable ball1Drawable = null;
    Drawable ball2Drawable = null;
    Drawable ball3Drawable = null;
    Drawable ball4Drawable = null;
    Drawable ball5Drawable = null;

    Drawable bonus0Drawable = null;
    Drawable bonus1Drawable = null;
    Drawable bonus2Drawable = null;

    Drawable selectionDrawable = null;
    Drawable rockDrawable = null;
    Drawable bombDrawable = null;

    Drawable movesDrawable = null;
    Drawable targetsDrawable = null;
    Drawable level0Drawable = null;
    Drawable level1Drawable = null;
    Drawable level2Drawable = null;
    Drawable level3Drawable = null;
    Drawable level4Drawable = null;
    Drawable level5Drawable = null;
    Drawable level6Drawable = null;

    Drawable ball0AlterDrawable = null;
    Drawable ball1AlterDrawable = null;

    Drawable rockAlterDrawable = null;

    Drawable bonus0AlterDrawable = null;

    Map<Integer, BitmapDrawable> bitmapDrawableCache = new HashMap<Integer, BitmapDrawable>();
    Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    /**
     * The context is only stored here; no resource is read until the first getTileDrawable call.
     */
    public ImageCache(Context context) {
        this.context = context;
    }

    /**
     * Each drawable loads on first request, and later requests get that same instance. A change
     * such as alpha or bounds made through one tile therefore affects every tile of that type.
     * Only the cases below are supported. Any other type, including BALL_6 and up, BONUS_3, LOCK
     * and EMPTY, throws IllegalArgumentException. Null throws NullPointerException at the switch.
     */
    public Drawable getTileDrawable(TileType type) {
        
        Drawable retVal = null;
        switch (type) {
        // Every case follows the same pattern: it loads the resource only while its field is null,
        // then returns the stored object on every later call.
        case SHADOW:
            if (shadowDrawable == null) {
                shadowDrawable = context.getResources().getDrawable(
                        R.drawable.shadow);
            }
            retVal = shadowDrawable;
            break;
        // TRANS uses the same resource as SHADOW but is loaded and stored separately, so the two
        // types keep distinct cached objects.
        case TRANS:
            if (transDrawable == null) {
                transDrawable = context.getResources().getDrawable(
                        R.drawable.shadow);
            }
            retVal = transDrawable;
            break;
        // BALL_0 and LEVEL_0 both load the level1 resource, each into its own field.
        case BALL_0:
            if (ball0Drawable == null) {
                ball0Drawable = context.getResources().getDrawable(
                        R.drawable.level1);
            }
            retVal = ball0Drawable;
            break;
        case BALL_1:
            if (ball1Drawable == null) {
                ball1Drawable = context.getResources().getDrawable(
                        R.drawable.marker_1);
            }
            retVal = ball1Drawable;
            break;
        case BALL_2:
            if (ball2Drawable == null) {
                ball2Drawable = context.getResources().getDrawable(
                        R.drawable.marker_2);
            }
            retVal = ball2Drawable;
            break;
        case BALL_3:
            if (ball3Drawable == null) {
                ball3Drawable = context.getResources().getDrawable(
                        R.drawable.marker_3);
            }
            retVal = ball3Drawable;
            break;
        case BALL_4:
            if (ball4Drawable == null) {
                ball4Drawable = context.getResources().getDrawable(
                        R.drawable.marker_4);
            }
            retVal = ball4Drawable;
            break;
        case BALL_5:
            if (ball5Drawable == null) {
                ball5Drawable = context.getResources().getDrawable(
                        R.drawable.marker_5);
            }
            retVal = ball5Drawable;
            break;
        // Bonus types continue the marker sequence: BONUS_0 to BONUS_2 take marker_6 to marker_8,
        // after marker_1 to marker_5 used by the balls.
        case BONUS_0:
            if (bonus0Drawable == null) {
                bonus0Drawable = context.getResources().getDrawable(
                        R.drawable.marker_6);
            }
            retVal = bonus0Drawable;
            break;
        case BONUS_1:
            if (bonus1Drawable == null) {
                bonus1Drawable = context.getResources().getDrawable(
                        R.drawable.marker_7);
            }
            retVal = bonus1Drawable;
            break;
        case BONUS_2:
            if (bonus2Drawable == null) {
                bonus2Drawable = context.getResources().getDrawable(
                        R.drawable.marker_8);
            }
            retVal = bonus2Drawable;
            break;

        case LEVEL_0:
            if (level0Drawable == null) {
                level0Drawable = context.getResources().getDrawable(
                        R.drawable.level1);
            }
            retVal = level0Drawable;
            break;

        default:
            throw new IllegalArgumentException();
        }
        return retVal;
    }

    /**
     * Returns the raw id for each listed sound type and 0 for any other type. 0 is never a valid
     * Android resource id, so a caller must check for it before loading a sound. A null type
     * throws NullPointerException at the switch.
     */
    public int getSoundResource(SoundType s) {
        int retVal;
        switch (s) {
        case SOUND_STARTUP:
            retVal = R.raw.music;
            break;
        case SOUND_BLOW_ELEM:
            retVal = R.raw.blow;
            break;
        case SOUND_APPEAR_NEW:
            retVal = R.raw.fall_down;
            break;
        case SOUND_GAME_OVER:
            retVal = R.raw.level_bad;
            break;
        case SOUND_WIN:
            retVal = R.raw.level_ok;
            break;
        default:
            retVal = 0;
            break;
        }
        return retVal;
    }
}
