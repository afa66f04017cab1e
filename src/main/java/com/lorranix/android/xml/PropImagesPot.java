/*
 * Holds the image URLs listed as inline imageUrl elements, plus a parallel array of their
 * downloaded bytes. The bytes are filled lazily per index and decoded into a new Bitmap on each
 * call. The serialization hooks write and read nothing, so after Java deserialization both fields
 * are null.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.data.DataProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PropImagesPot implements Serializable {
	private static final long serialVersionUID = 4321422535120072839L;
	@ElementList(entry = "imageUrl", inline = true)
	protected List<String> imageURLList;
	protected byte[][] imagesByteData;

	public List<String> getImageURLList() {
		return imageURLList;
	}

	public void setImageURLList(List<String> imageURLList) {
		this.imageURLList = imageURLList;
	}

	public Bitmap getImageAt(int i, boolean scale, int size) {
		if (scale) {
			return getImageAt(i, size);
		} else {
			// Unscaled access only decodes bytes already fetched and never downloads; an index not
			// yet fetched gives null.
			if (imagesByteData != null && i < imagesByteData.length) {
				byte data[] = imagesByteData[i];
				if (data != null)
					return BitmapFactory.decodeByteArray(data, 0, data.length);
				else
					return null;
			} else
				return null;
		}
	}

	

	/**
	 * A size of 200 requests "&height=150&width=200&quality=0.5". Bytes are cached per index
	 * whatever the size, so a later call at another size, or a call to getImageAt(i), reuses them.
	 */
	public Bitmap getImageAt(int i, int size) {
		// The byte array is sized to the URL list on first use.
		if (imagesByteData == null && imageURLList != null)
			imagesByteData = new byte[imageURLList.size()][];
		byte data[] = null;
		if (i < imagesByteData.length) {
			data = imagesByteData[i];
		}
		if (data == null && i < imageURLList.size() && imageURLList.get(i) != null)
			data = DataProvider.downloadBitmapBytes(new StringBuilder(
					imageURLList.get(i)).append("&height=").append(
					(int) (size * 0.75f)).append("&width=").append(size).append("&quality=").append("0.5").toString());
		// A failed download leaves the slot empty, so the next call tries again.
		if (data != null) {
			imagesByteData[i] = data;
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} else
			return null;
	}

	public Bitmap getImageAt(int i) {
		if (imagesByteData == null && imageURLList != null)
			imagesByteData = new byte[imageURLList.size()][];
		byte data[] = null;
		if (i < imagesByteData.length) {
			data = imagesByteData[i];
		}
		// Downloads the listed URL unchanged, with no size or quality parameters.
		if (data == null && i < imageURLList.size() && imageURLList.get(i) != null)
			data = DataProvider.downloadBitmapBytes(new StringBuilder(
					imageURLList.get(i)).toString());
		if (data != null) {
			imagesByteData[i] = data;
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} else
			return null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
	}

}
