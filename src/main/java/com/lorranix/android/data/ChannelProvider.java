/*
 * Singleton registry of channels per app code. Each code maps to an ordered list of channels, and
 * lookups scan that list by name and take the first match. A channel is one of three kinds: a
 * brand channel carrying a brand and an option menu, a web-view channel with one fixed URL, or a
 * plain action. Registration calls (reset, addChannel, addChannelOptions, allowFavorites,
 * setDefaultApplication) fill the registry, and the public queries answer with fixed defaults when
 * the code or channel is unknown.
 */
package com.lorranix.android.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChannelProvider {	
	
	public static final int CHANNEL_ACTION_CHANNEL = 0;
	public static final int CHANNEL_ACTION_WEBVIEW = 1;
	public static final int CHANNEL_ACTION_FIND_REALTOR = 2;
	public static final int CHANNEL_ACTION_FIND_MORTGAGE = 3;
	
	private static ChannelProvider _thisRef = new ChannelProvider();
	private Map<Integer, List<BrandChannel>> _channels = new HashMap<Integer, List<BrandChannel>>();
	private Map<Integer, Boolean> _favorites = new HashMap<Integer, Boolean>();
	private int _defaultAppCode;

	
	private ChannelProvider()
	{
		
	}
	
	public static ChannelProvider getInstance()
	{
		return _thisRef;
	}
	
	/**
	 * Options and their captions are parallel lists indexed together, and they exist only for
	 * brand channels. _urlMap is created on the first accepted URL.
	 */
	private class BrandChannel
	{
		private final String _channelName;
		private int _channelAction;
		/**
		 * Empty for every kind except the web view, which lets getItemlUrl fall back to the
		 * per-item map.
		 */
		private String _channelUrl = "";
		private List<String> _channelOptions;
		private List<String> _channelActions;
		private Map<String,String> _urlMap;
		private String _brandCode;
		
		private BrandingInformation _brand;
		
		protected BrandChannel(String name, int action)
		{
			_channelAction = action;
			_channelName = name;
		}
		
		protected BrandChannel(String name, String url)
		{
			_channelAction = CHANNEL_ACTION_WEBVIEW;
			_channelName = name;
			_channelUrl = url;
		}
		
		protected BrandChannel(String brandCode, String name, BrandingInformation brand)
		{
			_channelAction = CHANNEL_ACTION_CHANNEL;
			_channelOptions = new ArrayList<String>();
			_channelActions = new ArrayList<String>();
			_channelName = name;
			_brandCode = brandCode;
			_brand = brand;
		}
		
		/**
		 * Ignores the pair when either value is null; a repeated name overwrites its earlier URL.
		 */
		protected void addUrlItem(String url, String name)
		{
			if(url != null && name != null)
			{
				if(_urlMap == null)
					_urlMap = new HashMap<String, String>();

				_urlMap.put(name, url);
			}
		}
	}
	
	/**
	 * Clears channels and favorites but keeps the default app code.
	 */
	protected void reset()
	{
		_channels.clear();
		_favorites.clear();		
	}
	
	protected void addChannel(String name, String brandCode, int appCode, BrandingInformation brand)
	{
		BrandChannel result = new BrandChannel(brandCode, name, brand);
		doChannelAdd(result, appCode);		
	}
	
	protected void addChannel(String name, String url, int appCode)
	{
		BrandChannel result = new BrandChannel(name, url);
		doChannelAdd(result, appCode);
	}
	
	protected void addChannel(String name, int appCode, int action)
	{
		BrandChannel result = new BrandChannel(name, action);
		doChannelAdd(result, appCode);	
	}
	
	/**
	 * Creates the list for a new app code. Channels keep insertion order, and getChannels reflects
	 * that order.
	 */
	private void doChannelAdd(BrandChannel channel, int appCode)
	{
		if(_channels.containsKey(appCode))
		{
			_channels.get(appCode).add(channel);
		}
		else
		{
			List<BrandChannel> channelList = new ArrayList<BrandChannel>();
			channelList.add(channel);
			_channels.put(appCode, channelList);
		}
	}
	
	
	/**
	 * The named channel must be a brand channel, since the other kinds have no option lists. The
	 * option and caption are appended even when the URL is null and is left out of the map.
	 */
	protected void addChannelOptions(String channel, int appCode, int action, String option, String caption, String url)
	{
		BrandChannel bc = findBrandChannel(appCode, channel);
		if(bc != null)
		{
			bc.addUrlItem(url, option);
			bc._channelOptions.add(option);
			bc._channelActions.add(caption);
		}
	}
		
	protected void setDefaultApplication(int appCode)
	{
		_defaultAppCode = appCode;
	}
	
	public boolean isMultiChannel(int appCode)
	{
		if(_channels.containsKey(appCode))
			return _channels.get(appCode).size() > 1 ;
		else
			return false;
	}
	
	private BrandChannel findBrandChannel(int appCode, String name)
	{
		BrandChannel result = null;
		if(_channels.containsKey(appCode))
		{
			List<BrandChannel> item = _channels.get(appCode);
			for(int i = 0; i < item.size(); ++i)
			{
				if(item.get(i)._channelName.equals(name))
				{
					result = item.get(i);
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * An unknown app code yields a one-element array holding an empty string, not an empty array.
	 */
	public String[] getChannels(int appCode)
	{
		String[] result = {""};
		if(_channels.containsKey(appCode))
		{
			List<BrandChannel> item = _channels.get(appCode);
			result = new String[item.size()];
			for(int i =0; i < item.size(); ++i)
				result[i] = item.get(i)._channelName;			
		}
		return result;
	}
	
	/**
	 * Each row is {option, caption}, so options "Buy" and "Sell" with captions "a" and "b" give
	 * {{"Buy","a"},{"Sell","b"}}. An unknown channel yields {{""}}.
	 */
	public String[][] getChannelMenu(int appcode, String name)
	{
		String[][] result = {{""}};
		
		BrandChannel bc = findBrandChannel(appcode, name);
		if(bc != null)
		{
			result = new String[bc._channelOptions.size()][2];
			for(int i = 0; i < result.length; ++i)
			{
				result[i][0] = bc._channelOptions.get(i);
				result[i][1] = bc._channelActions.get(i);
			}
		}
		return result;
	}
	
	public BrandingInformation getCurrentBrand(int appcode, String channelName)
	{
		BrandingInformation result = null;
		
		BrandChannel bc = findBrandChannel(appcode, channelName);		
		if(bc != null)
			result = bc._brand;
		
		return result;
	}
	
	/**
	 * Defaults to CHANNEL_ACTION_CHANNEL when the channel is not found.
	 */
	public int channelAction(int appCode, String name)
	{
		int result = CHANNEL_ACTION_CHANNEL;
		BrandChannel bc = findBrandChannel(appCode, name);
		
		if(bc != null)
			result = bc._channelAction;
		
		return result;
	}
		
	protected void allowFavorites(int appCode, boolean value)
	{
		_favorites.put(appCode, value);
	}
	
	protected int getDefaultApp()
	{
		return _defaultAppCode;
	}
	
	/**
	 * Unregistered app codes do not support favorites.
	 */
	public boolean supportsFavorites(int appCode)
	{
		if(_favorites.containsKey(appCode))
			return _favorites.get(appCode);
		else
			return false;
	}
	
	/**
	 * False when any channel or channel name is null, or when no app code is registered. The break
	 * leaves only the inner loop, but the false result stands.
	 */
	public boolean isValid()
	{
		boolean result = true;
		Iterator<Integer> appKey = _channels.keySet().iterator();
		while(appKey.hasNext())
		{
			int code = appKey.next();
			Iterator<BrandChannel> channel = _channels.get(code).iterator();
			while(channel.hasNext())
			{
				BrandChannel item = channel.next();
				if(item == null || item._channelName == null)
				{
					result = false;
					break;
				}
			}
		}
		return result && !_channels.isEmpty();
	}
	
	public boolean appAvailable(int appCode)
	{
		boolean result = false;
		
		if(_channels.containsKey(appCode))
			result = true;
		
		return result;							
	}
	
	/**
	 * A non-empty fixed channel URL takes priority over the item map. A channel with a map returns
	 * the item's mapped URL, or null if the item has none. An unknown channel, or one with no map,
	 * returns "".
	 */
	public String getItemlUrl(int appCode, String channelName, String itemName)
	{
		String result = "";
		BrandChannel bc = findBrandChannel(appCode, channelName);
		if(bc != null)
		{
			if(bc._channelUrl != null && !"".equals(bc._channelUrl))
				result = bc._channelUrl;
			else if(bc._urlMap != null)
				result = bc._urlMap.get(itemName);
		}			
		return result;
	}
	
	public String getBrandCode(int appCode, String name)
	{
		String result = null;
		BrandChannel bc = findBrandChannel(appCode, name);
		if(bc != null)
			result = bc._brandCode;
		
		return result;
	}	
}
