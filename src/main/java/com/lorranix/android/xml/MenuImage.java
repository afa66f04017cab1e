/*
 * A menu icon image of type 14, sized to the menu icon size, that keeps a second glow bitmap
 * alongside its picture. Setting a bitmap rebuilds the glow. getImageBitMap(true) fills a missing
 * bitmap from the database cache or by download, and stores fresh downloads back into the cache.
 * Because the glow bitmap is transient, writeObject and readObject carry both bitmaps as PNG
 * bytes, with the metadata in a fixed order.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.ProjectUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class MenuImage extends Image {

	private static final long serialVersionUID = 1L;
	public static final int MENU_IMAGE_TYPE = 14;
	/**
	 * The glow canvas is one margin larger in each dimension, with the icon placed at halfMargin,
	 * so a 48x48 icon yields a 72x72 glow with the icon at (12,12).
	 */
	int margin = 24;
	int halfMargin = margin / 2;
	int glowRadius = 16;
	int glowColor = Color.rgb(0, 192, 255);
	transient Bitmap glowImage = null;

	public MenuImage() {
		super(MENU_IMAGE_TYPE);
		setImageHeight(ProjectUtil.getMenuIconSize());
		setImageWidth(ProjectUtil.getMenuIconSize());
	}

	public void setImageBitMap(Bitmap image) {
		this.image = image;
		// A null bitmap returns early and leaves glowImage as it was.
		if (image == null) {
			return;
		}
		// The alpha mask is painted in glowColor with an OUTER blur, which draws only outside the
		// shape; the icon is then drawn over it at the same offset.
		Bitmap alpha = image.extractAlpha();
		glowImage = Bitmap.createBitmap(image.getWidth() + margin,
				image.getHeight() + margin, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(glowImage);
		Paint blurPaint = new Paint();
		blurPaint.setColor(glowColor);
		blurPaint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER));
		canvas.drawBitmap(alpha, halfMargin, halfMargin, blurPaint);
		canvas.drawBitmap(image, halfMargin, halfMargin, null);
	}

	public Bitmap getGlowBitmap() {

		return glowImage;
	}

	@Override
	public Bitmap getImageBitMap(boolean ifDownload) {

		if (image == null && imageURL != null && ifDownload) {
			StringBuffer buf = new StringBuffer(imageURL);
			// Sizes above zero are appended, so height and width of 48 give "&height=48&width=48";
			// the cache lookup below still uses the bare URL.
			if (getImageHeight() > 0) {
				int height = getImageHeight();
				buf.append("&height=");
				buf.append(height);

			}

			if (getImageWidth() > 0) {
				int width = getImageWidth();
				buf.append("&width=");
				buf.append(width);

			}
			DBhelper dbHelper = DBhelper.getDefaultInstace();
			try {

				Image tempImage = dbHelper.getCachedMenuImage(imageURL);
				if (tempImage != null) {
					Date chachedDate = tempImage.getLastmodifiedDate();
					Date tempDate = getLastmodifiedDate();

					if (tempImage.getImageURL().equals(getImageURL())) {
						// The cached copy is used only when its date is not earlier than this
						// image's date; otherwise a fresh download replaces it.
						if (chachedDate != null
								&& chachedDate.compareTo(tempDate) >= 0) {

							// Going through setImageBitMap rebuilds the glow for the cached
							// bitmap.
							this.setImageBitMap(tempImage.image);
							this.imageURL = tempImage.imageURL;
							this.lastModifed = tempImage.lastModifed;
							this.type = tempImage.type;
							this.xsiType = tempImage.xsiType;
						} else {
							this.setImageBitMap(DataProvider
									.downloadBitmap(buf.toString()));
							if (image != null) {
								// Only a successful download is written to the cache.
								dbHelper.insertOrUpdateMenuImage(this);
							}
						}
					} // we have a different image
					else {
						this.setImageBitMap(DataProvider.downloadBitmap(buf
								.toString()));
						if (image != null) {
							dbHelper.insertOrUpdateMenuImage(this);
						}
					}

				} else {
					this.setImageBitMap(DataProvider.downloadBitmap(buf
							.toString()));
					if (image != null) {
						dbHelper.insertOrUpdateMenuImage(this);
					}
				}

			} catch (Exception e) {
				// Any failure in the lookup or download is logged, and the current image, possibly
				// null, is returned.
				Log.i("Image", "Exception", e);
			}

		}

		return image;

	}

	// MARK: - Serialization

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The sequence written here must match readObject field for field.
		out.defaultWriteObject();
		out.writeUTF(xsiType);
		out.writeInt(getImageHeight());
		out.writeInt(getImageWidth());
		out.writeInt(type);
		out.writeUTF(lastModifed);

		// An int flag of 1 or 0 tells readObject whether PNG bytes follow.
		if (image != null) {
			out.writeInt(1);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			boolean pngCompressSuccess = image.compress(Bitmap.CompressFormat.PNG, 100,
					outStream);
			if (pngCompressSuccess) {
				byte[] ret = outStream.toByteArray();
				out.writeObject(ret);
			}

		} else {
			out.writeInt(0);
		}

		if (glowImage != null) {
			out.writeInt(1);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			boolean pngCompressSuccess = glowImage.compress(Bitmap.CompressFormat.PNG,
					100, outStream);
			if (pngCompressSuccess) {
				byte[] ret = outStream.toByteArray();
				out.writeObject(ret);
			}

		} else {
			out.writeInt(0);
		}

	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		xsiType = in.readUTF();
		setImageHeight(in.readInt());
		setImageWidth(in.readInt());
		type = in.readInt();
		lastModifed = in.readUTF();
		int imageCount = in.readInt();
		if (imageCount > 0) {
			byte[] imageData = (byte[]) in.readObject();
			if (imageData != null && imageData.length > 0) {
				image = BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length);
			}
		}
		int glowCount = in.readInt();
		if (glowCount > 0) {
			byte[] imageData = (byte[]) in.readObject();
			if (imageData != null && imageData.length > 0) {
				glowImage = BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length);
			}
		}

	}

}
