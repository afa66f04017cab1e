package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorranix.android.util.ProjectUtil;

/**
 * Icon image that also keeps a copy of itself drawn with an outer glow.
 */
 public class IconImage extends Image   {

	private static final long serialVersionUID = 4716633403932191129L;
	
	public static final int ICON_TYPE = 11; 
	
	/**
	 * Requests the icon at twice the menu icon size.
	 */
	public IconImage()
	{
		super(ICON_TYPE) ; 
		setImageHeight( ProjectUtil.getMenuIconSize() * 2);
		setImageWidth(ProjectUtil.getMenuIconSize()*2);
	} 
	
	
	/**
	 * Padding added around the bitmap so the glow has room: 24 in total, 12 on each side.
	 */
	int margin = 24;
	int halfMargin = margin / 2;
	
	int glowRadius = 16;
	int glowColor = Color.rgb( 0, 192, 255);
	
	/**
	 * Transient, so it is not serialized. It is rebuilt through setImageBitMap, or on demand by getGlowBitmap.
	 */
	transient Bitmap glowImage = null;
	
	/** {@inheritDoc} */
	public void setImageBitMap(Bitmap image) { 
		
		this.image = image ;
		
		// The alpha mask is drawn blurred in the glow colour; OUTER paints only outside the shape.
		// The original is then drawn on top at the same 12-pixel offset. For example, a 48x48 icon
		// gives a 72x72 glow bitmap.
		Bitmap extractedAlpha = image.extractAlpha();

        //create a new bitmap to hold blurred results
        glowImage = Bitmap.createBitmap(image.getWidth()+margin, image.getHeight()+margin, Bitmap.Config.ARGB_8888);
		
        //setup canvas for painting blurred image
        Canvas canvas = new Canvas(glowImage);
        
        //setup paint for blurring shadow image
        Paint paint = new Paint();
        paint.setColor(glowColor);
        paint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER));

        canvas.drawBitmap(extractedAlpha, halfMargin, halfMargin, paint);
        canvas.drawBitmap(image, halfMargin, halfMargin, null);
	}


    public Bitmap getGlowBitmap() {
        if (glowImage == null && image != null) {
            setImageBitMap(image);
        }
        return glowImage;
    } 
}
