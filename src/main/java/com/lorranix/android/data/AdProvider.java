/*
 * Holds one advertisement's fields, filled either from a parsed XML document or from an
 * Advertisement object, and exposes them through getters for display. A static stack shared by all
 * instances keeps the current ad: pushAd empties it before pushing, so it holds at most one entry
 * and peek returns that entry or null. Show and click events are reported to the server on
 * background threads, using the ad id captured during the latest parse.
 */
package com.lorranix.android.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorranix.android.xml.Advertisement;
import com.lorranix.android.xml.Image;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdProvider extends DataProvider {

	private String _phoneNumber;
	private String _name;
	private String _AdText;
	private String _AdUrl;
	private String _AdHtml;
	private String _clickUrl;
	private String _imgUrl;
	private Bitmap _imgBitmap;
	private int _minShowTime;
	
	private String _currentId;
	
	private static Stack<AdProvider> adStack;
	
	static
	{
		adStack = new Stack<AdProvider>();
	}

	public AdProvider(Context ctx) {
		super(ctx);
	}

	public static AdProvider peek()
	{
		AdProvider result = null;
		if(!adStack.empty())
			result = adStack.peek();
		
		return result;		
	}
	
	public static void cleanAds()
	{
		if(adStack != null)
			adStack.removeAllElements();
	}
	
	public static AdProvider pushAd(AdProvider ad)
	{
		if(adStack != null)
		{
			// Clearing first keeps the stack at a single ad, so peek sees only the latest push.
			adStack.removeAllElements();
			return adStack.push(ad);
		}
		else
			return null;
	}
	
	
	/**
	 * Reads only the first advertisement element. Html, content URL and click URL are reset first,
	 * so an ad lacking them cannot report inline content left over from the previous ad. Other
	 * fields keep their earlier values when their child element is absent.
	 */
	protected boolean parseAd(Document doc)
	{
		NodeList list = doc.getElementsByTagName("advertisement");
		int count = list.getLength();
		if(count == 0)
			return false;
		else
		{
			_AdHtml = null;
			_clickUrl = null;
			_AdUrl = null;
			Node info = list.item(0);
			NodeList infoInfo = info.getChildNodes();
			// Children are matched by node name, and unrecognised names, including whitespace text
			// nodes, are skipped. A timer value that is not a plain integer makes Integer.parseInt
			// throw NumberFormatException.
			for(int i =0; i < infoInfo.getLength(); ++i)
			{
				Node current = infoInfo.item(i);
				String name = current.getNodeName();
				if("id".equals(name))
					_currentId = getNodeValue(current);
				else if("name".equals(name))
					_name = getNodeValue(current);
				else if("phoneNumber".equals(name))
					_phoneNumber = getNodeValue(current);
				else if("text".equals(name))
					_AdText = getNodeValue(current);
				else if("contentUrl".equals(name))
					_AdUrl = getNodeValue(current);
				else if("contentHtml".equals(name))
					_AdHtml = getNodeValue(current);
				else if("link".equals(name))
					_clickUrl = getNodeValue(current);	
				else if("timer".equals(name))
					_minShowTime = Integer.parseInt(getNodeValue(current));					
				else if("image".equals(name))
				{
					// The URL comes from the first child of the image element and is passed to
					// downloadBitmap on the calling thread.
					_imgUrl = getNodeValue(current.getChildNodes().item(0));
					_imgBitmap = downloadBitmap(_imgUrl);
				}
			}		
			// True when the element has any child nodes at all, even if none matched a known name.
			return infoInfo.getLength() > 0 ? true : false;
		}			
	}
	
	public String getClickUrl()
	{
		return _clickUrl;
	}
	
	public String getAdUrl()
	{
		return _AdUrl;
	}
	
	public String getAdHtml()
	{
		return _AdHtml;
	}
	
	/**
	 * An image ad exists only when a bitmap was obtained; a URL alone does not count.
	 */
	public boolean hasImageAd()
	{
		boolean result = true;
		if(_imgBitmap == null)
			result = false;
		
		return result;
	}
	
	public int getAdTime()
	{
		return _minShowTime;
	}
	
	/**
	 * Inline content is either HTML or a content URL, and either one is enough.
	 */
	public boolean hasInlineAd()
	{
		boolean result = (_AdHtml != null || _AdUrl != null);
		return result;		
	}
	
	public Bitmap getImageAd(Context ctx)
	{
		if(_imgBitmap != null)
		{			
			return _imgBitmap;
		}
		else
		
			return null;
	}
	
	public String getAdText()
	{
		return _AdText;
	}
	
	public String getAdNumber()
	{
		return _phoneNumber;
	}
	
	public String getAdName()
	{
		return _name;
	}
	
	public void logAdvertisementShow(boolean sync)
	{
		// The tracking request runs on a new thread so the caller is not blocked, and _currentId
		// is read when that thread runs.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				getServerResponse("TrackAdvertisementView.action;jsessionid=", _jsessionid, "?id=", _currentId);				
			}
		};
		t.start();
	}
	
	
	public void logAdvertisementClick(boolean sync)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				getServerResponse("TrackAdvertisementClick.action;jsessionid=", _jsessionid, "?id=", _currentId);
			}
		};
		t.start();
	}
	
	/**
	 * Returns false only for null, and any non-null ad returns true. The timer string must parse
	 * as an integer or NumberFormatException is thrown. A missing image leaves both the image URL
	 * and the bitmap null, so hasImageAd then reports false.
	 */
	public boolean parseAd(Advertisement ad)
	{		
		boolean result = true;
		if(ad == null)
			return false;
		else
		{
			_AdHtml = null;
			_clickUrl = null;
			_AdUrl = null;									
			_currentId = ad.getId();			
			_name = ad.getName();
			_phoneNumber = ad.getPhoneNumber();
			_AdText = ad.getText();
			_AdUrl = ad.getContentUrl();
			_AdHtml = ad.getContentHtml();
			_clickUrl = ad.getLink();
			_minShowTime = Integer.parseInt(ad.getTimer());
			Image img = ad.getImage();
			_imgUrl = img != null ? img.getImageURL() : null;
			_imgBitmap =  img != null ? img.getImageBitMap() : null;
		}			
		return result;
	}
}
