/*
 * Shows a full-screen photo viewer for one property and an info card about it. onCreate takes the
 * property from DataDictionary, keyed by the "chacheParam" extra, and falls back to the static one
 * given to setProperty. In portrait the photos appear in a vertical ListView; in any other
 * orientation they appear in a ViewPager. Tapping a list row stores its index and requests
 * landscape. If that rotation recreates the activity, onSaveInstanceState passes the index on, so
 * the pager opens at the tapped photo. A Flurry session is opened in onStart and closed in onStop.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

public class PhotoShow  extends AppActivity {

		
	/**
	 * Bundle key that onSaveInstanceState writes the photo index under and onCreate reads it back
	 * from.
	 */
	private static String PHOTO_POSITION = "PhotoView.position";
	/**
	 * Static, so the value is shared by every instance. onCreate sets it to the caller's "position"
	 * (0 without one) and then takes any saved position.
	 */
	private static int currentItem; 
	/**
	 * Static fallback property, so it outlives any instance. onCreate uses it only when the
	 * DataDictionary lookup gives null, so setProperty must be called before the activity starts.
	 */
	private static Property tempProperty;
	private ViewPager viewPager = null;
	private ListView listViewPager = null;
	protected PagerAdapter adapter;
	protected Property curentProperty;
	/**
	 * Row last tapped in the portrait list, or -1 when none has been tapped.
	 */
	private int tappedItem = -1;
	public static void setProperty(Property p){
		tempProperty = p;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent's position is read before the isAppKilled check, so currentItem changes even
		// when onCreate stops early.
		currentItem = getIntent().getIntExtra("position", 0);
        String resultObject = getIntent().getStringExtra("chacheParam");
        curentProperty = (Property) DataDictionary.getInstance().getData(resultObject);

        // If this returns true, onCreate stops before setContentView, so the activity shows no
        // layout.
        if(ProjectUtil.isAppKilled(this)){
        	return;
        }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(curentProperty == null){
			curentProperty = tempProperty;
		}
		setContentView(R.layout.photo_show);
		// With no property the layout is still shown, but without any adapter or info-card text.
		if(curentProperty == null){
			return;
		}
		viewPager = (ViewPager)findViewById(R.id.photos);
		listViewPager= (ListView)findViewById(R.id.photosList);
		// A saved index overrides the intent's position, so the photo in view survives recreation.
		if(savedInstanceState!= null){
			currentItem = savedInstanceState.getInt(PHOTO_POSITION);
		}
		setupPhotos(currentItem);
		setupInfoCard();
	}
	
	private void setupInfoCard(){
		final TextView address = (TextView)findViewById(R.id.address);
		final TextView priceBedsBaths = (TextView)findViewById(R.id.priceBedsBaths);
		int w =  ProjectUtil.getPropertyIconSize()/8;
		final TextView listerv = (TextView)findViewById(R.id.lister);
		listerv.setTextColor(Color.WHITE);
		if(curentProperty!= null){
			address.setText(curentProperty.getAddress());
			DisplayAttributes da = curentProperty.getDisplayAttr();
			String price = curentProperty.getPrice();
			// The price is followed by ", " only when it is non-empty, so a null or empty price
			// starts the text empty.
			StringBuilder priceBedsBathsSB = new StringBuilder(price!= null && price.length()> 0?price + ", ":"");
			if(da != null){
				String beds =  da.getBeds();
				String fullbaths =  da.getFullbaths();
				String halfbaths =  da.getHalfbaths();
				String sqft =  da.getSqft();
				// Each part ends with a comma. Beds 3, full baths 2, half baths 1 and no sqft give
				// "3 <beds>,2+ <baths>,". Trailing commas and spaces are then dropped. Any half-bath count
				// shows only as "+".
				if(beds != null)
					priceBedsBathsSB.append(beds + " " + getString(R.string.beds_str) + ",");
				if(fullbaths != null)
					priceBedsBathsSB.append(fullbaths + (halfbaths!=null?"+":"") + " " + getString(R.string.baths_str) + ",");
				if( sqft != null)
					priceBedsBathsSB.append(sqft+ " " + getString(R.string.sqft));
				// The length is taken before trimming, so it is zero only when there was no price
				// and none of beds, baths or sqft. For example, price "$100" alone gives 6, and
				// the description is not used.
				int length = priceBedsBathsSB.length();
				while(priceBedsBathsSB.length() > 0 && (priceBedsBathsSB.charAt(priceBedsBathsSB.length() -1) == ',' || priceBedsBathsSB.charAt(priceBedsBathsSB.length() -1) == ' ')){
					priceBedsBathsSB.deleteCharAt(priceBedsBathsSB.length()-1);
				}
				if(length == 0){
					String description = curentProperty.getDescription();
					if(description!= null){
						// The description is cut at the first "Listing" and then at the first "MLS
						// #". For example, "Nice home. Listing by X" becomes "Nice home. ".
						int endofBrokerName = description.indexOf("Listing");
						if(endofBrokerName > -1){
							description = description.substring(0, endofBrokerName);
						}
						int endofCopyright = description.indexOf("MLS #");
						if(endofCopyright > -1){
							description = description.substring(0, endofCopyright);
						}
					}
					priceBedsBathsSB.append(description != null ? description : "");
				}
			}
			priceBedsBaths.setText(priceBedsBathsSB.toString());
			// The lister block is shown only on this flag. Inside it, the text is blanked when
			// there is no disclaimer and the logo is hidden when there is no bitmap.
			if(curentProperty.isShowListerInBigPhoto() ){
				View listerLayout = findViewById(R.id.listerLayout);
				listerLayout.setVisibility(View.VISIBLE);
				Bitmap disclaimerLogo = curentProperty.getDisclaimerLogo();
				String disclaimerText = curentProperty.getDisclaimer();
				ImageView logo = (ImageView)findViewById(R.id.brLogo);
				if(disclaimerText != null)
					listerv.setText(disclaimerText);
				else 
					listerv.setText("");
				if(disclaimerLogo!= null){
					logo.setImageBitmap(disclaimerLogo);
					logo.setVisibility(View.VISIBLE);
				}else{
					logo.setVisibility(View.GONE);
				}
			}else{
				View listerLayout = findViewById(R.id.listerLayout);
				listerLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void setupPhotos(int position){
		// Only one of the two views gets an adapter. Which one depends on the orientation at
		// creation time.
		if(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
			ListPicGalleryAdapter listAdapter = new ListPicGalleryAdapter(this,curentProperty);
			listViewPager.setAdapter(listAdapter);
			listViewPager.setSelection(position);
			listViewPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			      @Override
			      public void onItemClick(AdapterView<?> parent, final View view,
			          int position, long id) {
			    	  // Also writes the static currentItem, which every instance shares.
			    	  currentItem = position;
			    	  tappedItem = position;
			    	    // Forcing landscape is how a tap opens the pager. tappedItem carries the
			    	    // index through onSaveInstanceState.
			    	    PhotoShow.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			    	  }
			    });
		}else{
			adapter = new PicGalleryAdapter(this,curentProperty);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(position);
		}
	}
	
	/**
	 * Toggles the header between VISIBLE and INVISIBLE, so the header keeps its space while
	 * hidden. The clicked view passed in is not read.
	 */
	public void onViewClick(final View callApi){
		View v = findViewById(R.id.header);
		v.setVisibility(v.getVisibility()==View.VISIBLE?View.INVISIBLE:View.VISIBLE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// 30 × 60,000 ms = 1,800,000 ms. A return within that window continues the same Flurry
		// session instead of starting a new one.
		FlurryAgent.setContinueSessionMillis(30*60_000); // 30mins
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A tapped row wins, then the pager position. Otherwise the list only gives its first
		// visible row.
		if(tappedItem >= 0){
			outState.putInt(PHOTO_POSITION, tappedItem);
		}else if(viewPager!= null){
			outState.putInt(PHOTO_POSITION, viewPager.getCurrentItem());
		}else if(listViewPager != null){
			outState.putInt(PHOTO_POSITION, listViewPager.getFirstVisiblePosition());
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Pager adapter for landscape: one page per image of the place, and 0 pages when the place is
	 * null.
	 */
	class PicGalleryAdapter extends PagerAdapter  {

		private Activity _activity;
		private AbstractPlace ap;
		private LayoutInflater inflater;

		// constructor
		public PicGalleryAdapter(Activity activity,AbstractPlace p) {
			this._activity = activity;
			this.ap = p;
		}

		public int getCount() {
			return ap!=null?ap.getImageCount():0;
		}

		public boolean isViewFromObject(View view, Object object) {
			// Each page is identified by the root view that instantiateItem returns.
			return (view == object);
		}

	
		
		public Object instantiateItem(final ViewGroup container, final int position) {
			inflater = (LayoutInflater) _activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewLayout = inflater.inflate(R.layout.big_photo_gallery_item, container,
					false);
			
			ImageView imgView = (ImageView) viewLayout.findViewById(R.id.listingPhoto);
			final View progressBarView = viewLayout.findViewById(R.id.progressBarView);

			// The size and quality parameters are appended with "&", so imageUrl is expected to
			// already carry a query string. For example, "…?id=7" with DEVICE_HEIGHT 1920 becomes
			// "…?id=7&width=1920&quality=0.5".
			String imageUrl = ap.getImageUrl(position);
			StringBuilder sb = new StringBuilder(imageUrl);
			sb.append("&width=");
			sb.append(ProjectUtil.DEVICE_HEIGHT);
			sb.append("&quality=");
			sb.append("0.5");
			Log.i("Image Download", sb.toString());
			// Both caches are off, so each page downloads its image again whenever it is
			// instantiated. The listener hides the spinner on either outcome. Returning false lets
			// Glide go on with its default handling.
			Glide
				.with(_activity)
				.load(sb.toString())
				.asBitmap()
				.listener(new RequestListener<String, Bitmap>() {
					
					@Override
					public boolean onException(Exception e, String model,
							Target<Bitmap> target, boolean isFirstResource) {
						progressBarView.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(Bitmap resource,
							String model, Target<Bitmap> target,
							boolean isFromMemoryCache, boolean isFirstResource) {
						progressBarView.setVisibility(View.GONE);
						return false;
					}
				})
				.skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(imgView);
			((ViewPager) container).addView(viewLayout);
			return viewLayout;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);

		}
		

	}
	
	/**
	 * List adapter for portrait: one row per image, which shares the pager's item layout.
	 */
	private class ListPicGalleryAdapter extends BaseAdapter{
		private Activity _activity;
		private AbstractPlace ap;

		// constructor
		private ListPicGalleryAdapter(Activity activity,AbstractPlace p) {
			this._activity = activity;
			this.ap = p;
		}
		@Override
		public int getCount() {
			return ap!=null?ap.getImageCount():0;
		}

		@Override
		public Object getItem(int position) {
			// The item and its id are simply the row index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		private class ViewHolder{
			ImageView listingPhoto;
			ProgressBar progressBarView;
			}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout once and caches its views in a tag. A recycled row
			// shows its spinner again, because the earlier load hid it.
			if (convertView == null) {
				convertView = _activity.getLayoutInflater().inflate(R.layout.big_photo_gallery_item, null);
				holder = new ViewHolder();
				holder.listingPhoto = (ImageView) convertView.findViewById(R.id.listingPhoto);
				holder.progressBarView = (ProgressBar) convertView.findViewById(R.id.progressBarView);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
				holder.progressBarView.setVisibility(View.VISIBLE);
			}
			
			String imageUrl = ap.getImageUrl(position);
			StringBuilder sb = new StringBuilder(imageUrl);
			sb.append("&width=");
			sb.append(ProjectUtil.DEVICE_WIDTH);
			sb.append("&quality=");
			sb.append("0.5");
			// Width is set to DEVICE_WIDTH and height is left at the source size. Only the memory
			// cache is skipped; the disk cache keeps Glide's default, unlike the pager.
			Glide
				.with(_activity)
				.load(sb.toString())
				.asBitmap()
				.listener(new RequestListener<String, Bitmap>() {
					
					@Override
					public boolean onException(Exception e, String model,
							Target<Bitmap> target, boolean isFirstResource) {
						holder.progressBarView.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(Bitmap resource,
							String model, Target<Bitmap> target,
							boolean isFromMemoryCache, boolean isFirstResource) {
						holder.progressBarView.setVisibility(View.GONE);
						// The background is cleared only after a successful load.
						holder.listingPhoto.setBackgroundResource(android.R.color.transparent);
						return false;
					}
				})
				.override(ProjectUtil.DEVICE_WIDTH, Target.SIZE_ORIGINAL)
				.skipMemoryCache(true)
				.into(holder.listingPhoto);
			return convertView;
		}
		
	}
}
