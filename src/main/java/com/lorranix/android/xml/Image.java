/*
 * Describes one server-configured image whose type attribute, imageUrl and lastModified are bound
 * by Simple XML, while pixel size and an int type set by subclasses shape the request URL and
 * cache key. getImageBitMap loads the bitmap lazily and, for CacheEnable instances, reuses
 * DBhelper's stored copy when its URL matches and its date is not older, otherwise downloading
 * through DataProvider and storing the result. The bitmap is transient; writeObject and readObject
 * carry it as PNG bytes after the scalar fields.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * <p>
 * Class that hold image configuration from server.
 * </p>
 */
@Root(strict=false)
public class Image    implements  Serializable  {

	private static final long serialVersionUID = 1L;
	public static final int BASE_IMAGE_TYPE = 99; 
	/**
	 * XML attribute named type, a string kept apart from the int type field below.
	 */
	@Attribute(required=false, name="type")
	protected String xsiType = "";
	
	/**
	 * Height and width at zero or below are left out of the request URL.
	 */
	private int imageHeight = 0;
	
	private int imageWidth = 0;
	
	/**
	 * Int type set by each subclass; getImageBitMap uses it as the key for the cached copy in
	 * DBhelper.
	 */
	protected int type = -1;

	protected String imageURL = "";  
	
	protected transient Bitmap image;
	
	protected String lastModifed = "";
	private boolean downloading;
	

	public Image(int type)
	{
		
		this.type = type;
	}
	
	public Image()
	{
		this ( BASE_IMAGE_TYPE);
	} 
	 
	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	} 
  
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @param xsiType the xsiType to set
	 */
	public void setXsiType(String xsiType) {
		this.xsiType = xsiType;
	}

	/**
	 * @return the xsiType
	 */
	public String getXsiType() {
		return xsiType;
	}

	@Element(required = false, name = "imageUrl", data=false)
	public String getImageURL() {
		return imageURL;
	}

	@Element(required = false, name = "imageUrl", data=false)
	public void setImageURL(String imageURL) { 
		
		// Trims surrounding spaces; a null URL stays null.
		this.imageURL = (imageURL!=null?imageURL.trim():null);
		
		if (this  instanceof PreDownloadable )
		{
		}
	}
	
	/**
	 * Appends the size parameters: imageURL "a?id=7", height 200 and width 0 give
	 * "a?id=7&height=200". getImageBitMap builds the same string inline.
	 */
	public String getImageURLWithHeightAndWidth()
	{
		StringBuffer url = new StringBuffer(imageURL);
		if (imageHeight > 0)
		{
			url.append("&height");
			int height = (int)imageHeight;
			
			url.append("=").append(height);
		}
		if (imageWidth > 0)
		{
			url.append("&width");
			int width = (int)imageWidth;
			url.append("=").append(width);
		}
		return url.toString();  
	}

	public void clearCacheBitmap()  {
		this.image = null;
		
	}
	public Bitmap getImageBitMap()  {
		return getImageBitMap(true);
	}
	
	
	
	/**
	 * Fetches only when no bitmap is held, a URL exists, fetching is allowed and no fetch is
	 * marked running; otherwise it returns the held bitmap, which may be null.
	 */
	public synchronized Bitmap getImageBitMap(boolean fetchFromURL) { 
		if  (image == null && imageURL != null && fetchFromURL && !downloading )	{
			downloading = true;
			StringBuffer url = new StringBuffer(imageURL);
			if (imageHeight > 0)
			{
				url.append("&height");
				int height = (int)imageHeight;
				
				url.append("=").append(height);
			}
			if (imageWidth > 0)
			{
				url.append("&width");
				int width = (int)imageWidth;
				url.append("=").append(width);
			}
			 
			/**
			 * Get Cached image
			 */
			if (this instanceof CacheEnable)
			{
				DBhelper dBhelper = DBhelper.getDefaultInstace();
				try {

					// The stored copy is looked up by int type alone; its URL is then compared
					// with this one.
					Image  cachedImage  = dBhelper.getCachedImage(this.type);
					if ( cachedImage  != null)
					{
						 Date cacheLastModified = cachedImage.getLastmodifiedDate();
						 
						 Date headerLastModified = this.getLastmodifiedDate();
						 
						 if (cachedImage.getImageURL().equals(this.getImageURL()))
						 {
							 
							 // Re-downloads when the cache has no date or its date is earlier than
							 // this lastModified; an equal or later cached date reuses the stored
							 // bitmap.
							 if ( cacheLastModified == null || cacheLastModified.compareTo(headerLastModified) < 0 )
							 { 
								// The stored row is refreshed only when a download returns a
								// bitmap, so a failed download keeps the old cache.
								image = DataProvider.downloadBitmap(url.toString());  
								if (image != null)
									dBhelper.insertOrUpdateImage(this); 
							 } 
							 else /* use cached image */
							 {
								// Copies the cached state into this object, including imageURL and
								// type, so later calls return the bitmap without touching the
								// database.
								this.image = cachedImage.image;
								this.imageURL = cachedImage.imageURL;
								this.lastModifed = cachedImage.lastModifed;
								this.type = cachedImage.type;
								this.xsiType = cachedImage.xsiType;
							 }
						 }
						 else  /* url has changes, download image */
						 {  
							 image = DataProvider.downloadBitmap(url.toString());  
							 if (image != null)
								dBhelper.insertOrUpdateImage(this); 
						 }
					}
					else
					{
						image = DataProvider.downloadBitmap(url.toString());  
						if (image != null)
							dBhelper.insertOrUpdateImage(this); 
					}
					
					
				} catch (Exception e) {
					// Any failure in the cache path is logged and the method returns whatever
					// image holds, possibly null.
					Log.i("Image","Exception",e);
				}  
			}
			else
			{
				image = DataProvider.downloadBitmap(url.toString());
			}
			 
		}
		// Runs on every path, so downloading is false again after each call.
		downloading = false;
		return image;
	}

	/**
	 * @param image the image to set
	 */
	public void setImageBitMap(Bitmap image) {
		this.image = image;
	}

	@Element(required = false, name = "lastModified")
	public String getLastModifed() {
		// A missing or one-character value is replaced with the current time and stored, so later
		// reads return that same stamp.
		if (lastModifed == null || lastModifed.length() < 2)
			lastModifed  = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(new Date());
		return lastModifed;
	}
	
	public Date getLastmodifiedDate() {
		 
		
		// Falls back to the current time when the text is empty or fails to parse, so the result
		// is never null.
		if (lastModifed !=null && lastModifed.length()>0)
		{ 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				return simpleDateFormat.parse(lastModifed);
			} catch (ParseException e) {
				Log.e("Image","Exception in Parsing Last modified date:"+lastModifed,e);
			}
		}
		return new Date();
	}

	@Element(required = false, name = "lastModified")
	public void setLastModifed(String lastModifed) {
		this.lastModifed = lastModifed;
	}
	
	   /**
	    * After the default fields, writes the scalar fields, then a marker of 1 with PNG bytes of
	    * the bitmap, or 0 when there is none; readObject must read in this exact order.
	    */
	   private void writeObject(ObjectOutputStream oos) throws IOException {
		   oos.defaultWriteObject();  
		   
		   oos.writeUTF(xsiType);		
		   oos.writeInt(this.imageHeight);
		   oos.writeInt(this.imageWidth);
		   oos.writeInt(this.type);
		   oos.writeBoolean(downloading);
		   oos.writeUTF(lastModifed);
		   
		   if (image != null)
		   {
			   oos.writeInt(1); 
			   ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        if (image.compress(Bitmap.CompressFormat.PNG, 100, baos)) { 			 
		        	oos.writeObject(baos.toByteArray());
		        }	
		   }
		   else
		   {
			   oos.writeInt(0);
		   }
		   
		   
	    }
 
	    private  void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	        ois.defaultReadObject();
	        
	        xsiType = ois.readUTF();
	        
	        this.imageHeight  = ois.readInt();
	        this.imageWidth = ois.readInt();
	        this.type = ois.readInt();
	        this.downloading = ois.readBoolean();
	        this.lastModifed = ois.readUTF();
	        
	        // A positive marker means a byte array follows; it is decoded back into the transient
	        // bitmap.
	        int haveImage = ois.readInt();
	        if (haveImage > 0)
	        {
	        	byte[] imageData = (byte[])ois.readObject();
	        	if (imageData != null && imageData.length > 0)
	        	this.image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	        }
	    }

 
 

	 

}
