/*
 * Glide bitmap transformation that scales an image to cover the requested size and crops the
 * overflow, with two fractions choosing which part survives. The constructors set the fractions
 * either from one of nine named positions or directly. transform borrows a bitmap from Glide's
 * pool and calls crop, and getId keys the cache on both fractions.
 */
package com.lorranix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class PositionedCrop extends BitmapTransformation
{
  /**
   * These hold fractions, not percentages. Only one of the two matters for a given image, since
   * crop shifts along a single axis.
   */
  private float xPercentage;
  private float yPercentage;
  public static final int TOP_LEFT=0;
  public static final int TOP_CENTER=1;
  public static final int TOP_RIGHT=2;
  public static final int RIGHT=3;
  public static final int BOTTOM_RIGHT=4;
  public static final int BOTTOM_CENTER=5;
  public static final int BOTTOM_LEFT=6;
  public static final int LEFT=7;
  public static final int CENTER=8;
  
  public PositionedCrop (Context context, int location) {
    super(context);
 
    //Map the position to x and y percentages
    switch (location) 
    {
        case TOP_LEFT:xPercentage=0;yPercentage=0;break;
        case TOP_CENTER:xPercentage=.5f;yPercentage=0f;break;
        case TOP_RIGHT:xPercentage=1f;yPercentage=0f;break;
        case RIGHT:xPercentage=1f;yPercentage=.5f;break;
        case BOTTOM_RIGHT:xPercentage=1f;yPercentage=1f;break;
        case BOTTOM_CENTER:xPercentage=.5f;yPercentage=1f;break;
        case BOTTOM_LEFT:xPercentage=0;yPercentage=1f;break;
        case LEFT:xPercentage=0;yPercentage=.5f;break;
        // Any value outside the nine constants falls through to default and centres the crop.
        case CENTER:
        default:xPercentage=.5f;yPercentage=.5f;break;
    }
}

public PositionedCrop (Context context, float xPercentage, float yPercentage) {
    super(context);
    //1 = far right or bottom
    //0 = far left or top
    this.xPercentage = xPercentage;
    this.yPercentage = yPercentage;
}

@Override
protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
    // Pooled bitmap of the output size in the source's config, or ARGB_8888 when the source
    // reports none; it may be null, in which case crop allocates one.
    Bitmap toReuse = pool.get(outWidth, outHeight, toTransform.getConfig() != null
            ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
    Bitmap transformed = crop(toReuse, toTransform, outWidth, outHeight, xPercentage, yPercentage);

    // If crop returned the source itself because the sizes already matched, the pooled bitmap went
    // unused and goes back to the pool, or is recycled when the pool refuses it.
    if (toReuse != null && toReuse != transformed && !pool.put(toReuse)) {
        toReuse.recycle();
    }

    return transformed;
}

@Override
public String getId() {
    // Glide uses this as the cache key, so crops at different fractions are cached separately.
    return "PositionedCrop.com.bumptech.glide.load.resource.bitmap.x:" + xPercentage + ".y:" + yPercentage;
}

private static Bitmap crop(Bitmap recycled, Bitmap toCrop, int width, int
        height, float xPercentage, float yPercentage) {
    // A null source gives null, and a source already at the output size is returned as is, without
    // copying.
    if (toCrop == null) {
        return null;
    } else if (toCrop.getWidth() == width && toCrop.getHeight() == height) {
        return toCrop;
    }
    final float scale;
    float dx = 0, dy = 0;
    Matrix m = new Matrix();
    // Cross-multiplies to compare aspect ratios without division. Example: a 400x200 source into
    // 100x100 gives 40000 > 20000, so scale = 100/200 = 0.5, the scaled width is 200, and dx =
    // (100 - 200) * x. That gives 0 at x = 0, keeping the left edge; -50 at x = 0.5, keeping the
    // middle; and -100 at x = 1, keeping the right edge.
    if (toCrop.getWidth() * height > width * toCrop.getHeight()) {
        scale = (float) height / (float) toCrop.getHeight();
        dx = ((float)width - (float)toCrop.getWidth() * scale) * xPercentage; 
    } else {
        scale = (float) width / (float) toCrop.getWidth();
        dy = ((float)height - (float)toCrop.getHeight() * scale) * yPercentage;
    }
    m.setScale(scale, scale);
    // Adds 0.5 and truncates toward zero to get a whole-pixel offset.
    m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

    final Bitmap result;
    if (recycled != null) {
        result = recycled;
    } else {
        result = Bitmap.createBitmap(width, height, getSafeConfig(toCrop));
    }
    // We don't add or remove alpha, so keep the alpha setting of the Bitmap we were given.
    TransformationUtils.setAlpha(toCrop, result);
    // Dithering and bitmap filtering smooth the scaled drawing.
    new Canvas(result).drawBitmap(toCrop, m, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
    return result;
}

/**
 * Falls back to ARGB_8888 when the bitmap reports no config, so createBitmap always gets a usable
 * config.
 */
private static Bitmap.Config getSafeConfig(Bitmap bitmap) 
{
  return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
}
}
