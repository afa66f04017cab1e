/*
 * Full-screen photo viewer for a Property fetched from DataDictionary by the intent's
 * "chacheParam" key. In portrait, photos scroll in a vertical ListView. In landscape, a ViewPager
 * shows one photo per page, and a Timer can auto-advance it while a controls overlay fades out.
 * Tapping a list row stores its index in clickedPosition and requests landscape.
 * onSaveInstanceState writes the index under PHOTO_POSITION and onCreate reads it back to pick the
 * starting photo. setupInfoCard fills the address and a beds/baths/sqft line and wires the close
 * and optional play buttons.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.Timer;
import java.util.TimerTask;

public class BigPhotoGallery extends AppActivity {
	private static final String TAG = "BigPhotoGallery";
	/**
	 * Bundle key written by onSaveInstanceState and read in onCreate, where it takes precedence
	 * over the intent's "pos" extra.
	 */
	private static String PHOTO_POSITION = "BigPhotoGallery.position";
	Property property = null;
	/**
	 * Non-null exactly while auto-scroll runs: startScroll creates it, stopScroll cancels and
	 * nulls it, and the pager touch listener checks it.
	 */
	Timer scroll = null;
	protected PagerAdapter adapter;
	private ListView listViewPager = null;
	private ViewPager viewPager = null;
	/**
	 * -1 until a list row is tapped; only onSaveInstanceState reads it, for the portrait case.
	 */
	private int clickedPosition = -1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When ProjectUtil.isAppKilled returns true, onCreate returns before any layout or views
		// are set up.
		if (ProjectUtil.isAppKilled(this))
			return;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String key = null;
		Intent i = getIntent();
		int position = -1;
		key = getIntent().getStringExtra("chacheParam");
		Object ob = DataDictionary.getInstance().getData(key);
		// A null lookup leaves property null; setupInfoCard then leaves the text fields unset and
		// both adapters report 0 photos.
		property = (Property) ob;

		setContentView(R.layout.big_photo_gallery);

		viewPager = (ViewPager) findViewById(R.id.photos);
		listViewPager = (ListView) findViewById(R.id.photosList);
		position = i.getIntExtra("pos", -1);

		// onSaveInstanceState always writes PHOTO_POSITION, so on recreation the saved index
		// replaces the intent extra.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt(PHOTO_POSITION);
		}
		setupPhotos(position);
		setupInfoCard();
	}

	/**
	 * Posts a page advance to the UI thread on each tick, wrapping from the last page to 0 (e.g. 4
	 * pages, current 3: 3+1 >= 4, so page 0). The first tick comes after 5000 ms when
	 * start_after_delay is true, else at once, then every 3000 ms. The controls overlay fades out
	 * over 3 s and ends GONE.
	 */
	private void startScroll(boolean start_after_delay) {
		CrashReporter.logCrashLyticsLog("Start scrolling images:");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						int numPages = adapter.getCount();
						int currentPage = viewPager.getCurrentItem();
						if (currentPage + 1 >= numPages) {
							viewPager.setCurrentItem(0);
						} else {
							viewPager.setCurrentItem(currentPage + 1);
						}
					}

				});
			}
		};
		// A Timer is reused only while still live; stopScroll nulls it after cancel because a
		// cancelled Timer cannot take new tasks.
		if (scroll == null) {
			scroll = new Timer();
		}
		final View controlsDisplay = (View) findViewById(R.id.controlsDisplay);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(3000);
		alphaAnimation.setStartOffset(start_after_delay ? 8000 : 0);

		alphaAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Do nothing
			}

			public void onAnimationRepeat(Animation animation) {
				// Do nothing
			}

			public void onAnimationEnd(Animation animation) {
				controlsDisplay.setVisibility(View.GONE);
			}
		});
		alphaAnimation.setStartOffset(0);
		controlsDisplay.startAnimation(alphaAnimation);
		scroll.scheduleAtFixedRate(task, start_after_delay ? 5000 : 0, 3000);
	}

	/**
	 * No-op unless auto-scroll is running. Cancels the timer and fades the controls overlay back
	 * in over 1 s, making it VISIBLE at the end, which undoes the GONE set by startScroll.
	 */
	private void stopScroll() {
		if (scroll != null) {
			CrashReporter.logCrashLyticsLog("Stop scrolling images:");
			scroll.cancel();
			scroll = null;
			final View controlsDisplay = (View) findViewById(R.id.controlsDisplay);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(1000);
			alphaAnimation.setStartOffset(0);

			alphaAnimation.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
					// Do nothing
				}

				public void onAnimationRepeat(Animation animation) {
					// Do nothing
				}

				public void onAnimationEnd(Animation animation) {
					controlsDisplay.setVisibility(View.VISIBLE);
				}
			});
			controlsDisplay.startAnimation(alphaAnimation);
		}
	}

	private void setupInfoCard() {

		TextView streetView = (TextView) findViewById(R.id.street);
		TextView cityStateView = (TextView) findViewById(R.id.cityState);
		TextView bedsBathsView = (TextView) findViewById(R.id.bedsBaths);
		if (property != null) {
			streetView.setText(property.getStreet());
			cityStateView.setText(property.getCity() + ", " + property.getState() + " " + property.getZip());

			DisplayAttributes displayAttr = property.getDisplayAttr();

			StringBuilder bedBath = new StringBuilder();
			if (displayAttr != null) {
				String beds = displayAttr.getBeds();
				String fullBaths = displayAttr.getFullbaths();
				String halfBaths = displayAttr.getHalfbaths();
				String squareFoot = displayAttr.getSqft();

				if (beds != null) {
					bedBath.append(beds + " " + getString(R.string.bedrooms) + ",");
				}
				if (fullBaths != null) {
					// A "+" marks that half baths exist; their count is not shown. Example: beds
					// "3", full "2", half "1", no sqft gives "3 <bedrooms>,2+<baths>," before the
					// trailing comma is trimmed.
					bedBath.append(fullBaths + (halfBaths != null ? "+" : "") + getString(R.string.baths_str) + ",");
				}
				if (squareFoot != null) {
					bedBath.append( squareFoot + " " + this.getString(R.string.sqft));
				}

				// length is taken before the comma trim and is reused below only to test whether
				// any attribute was appended.
				int length = bedBath.length();
				if (length > 0) {
					char ch = bedBath.charAt(length - 1);
					if (ch == ',') {
						bedBath.deleteCharAt(bedBath.length() - 1);
					}
				}

				// With no beds, baths or sqft, the description is used instead, cut before the
				// first "Listing" and then before the first "MLS #". Example: "Sunny loft. Listing
				// courtesy..." becomes "Sunny loft. ". This fallback runs only when displayAttr is
				// non-null.
				if (length == 0) {
					String propertyDescription = property.getDescription();
					if (propertyDescription != null) {
						int nParaThes = propertyDescription.indexOf("Listing");
						if (nParaThes > -1) {
							propertyDescription = propertyDescription.substring(0, nParaThes);
						}
						nParaThes = propertyDescription.indexOf("MLS #");
						if (nParaThes > -1) {
							propertyDescription = propertyDescription.substring(0, nParaThes);
						}
						bedBath.append(propertyDescription);
					}
				}
			}
			bedsBathsView.setText(bedBath.toString());
		}

		findViewById(R.id.close).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CrashReporter.logCrashLyticsLog("User closed screen:");
				finish();
			}
		});
		// The play button may be absent from the current layout, so it is looked up and
		// null-checked first.
		if (findViewById(R.id.play) != null) {
			findViewById(R.id.play).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startScroll(false);
				}
			});
		}
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// A pager with an adapter means landscape mode, where the current page is saved. Otherwise
		// the tapped row is saved, or failing that the first visible row. Example: tapping row 5
		// saves 5, and landscape then opens on page 5 showing "6 of N".
		if (viewPager != null && viewPager.getAdapter() != null) {
			savedInstanceState.putInt(PHOTO_POSITION, viewPager.getCurrentItem());
		} else {
			savedInstanceState.putInt(PHOTO_POSITION, clickedPosition >= 0 ? clickedPosition : listViewPager.getFirstVisiblePosition());
		}
	}

	private void setupPhotos(int pos) {
		final TextView count = (TextView) findViewById(R.id.count);
		int orientation = getResources().getConfiguration().orientation;
		// The current orientation alone decides between list mode and pager mode. Only pager mode
		// assigns the adapter field.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			ListPicGalleryAdapter listPagerAdapter = new ListPicGalleryAdapter(this, property);
			listViewPager.setAdapter(listPagerAdapter);
			listViewPager.setSelection(pos);
			count.setText(listPagerAdapter.getCount() + " " + getString(R.string.photos_str));
			listViewPager.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Asks for sensor landscape, which recreates the activity in the pager layout.
					// onSaveInstanceState carries the tapped position across.
					clickedPosition = position;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			});
		} else {
			adapter = new PicGalleryAdapter(this, property);
			viewPager.setAdapter(adapter);
			// The "x of N" label is set only for a known position; otherwise it stays unset until
			// onPageSelected first fires.
			if (pos >= 0) {
				viewPager.setCurrentItem(pos);
				count.setText((pos + 1) + " " + getString(R.string.of_str) + " " + adapter.getCount());
			}
			// Clearing first keeps a single page listener on the pager.
			viewPager.clearOnPageChangeListeners();
			viewPager.setOnTouchListener(new OnTouchListener() {
				// During auto-scroll the first touch only stops it and is consumed. Later touches
				// return false so the pager handles swipes normally.
				public boolean onTouch(View v, MotionEvent event) {
					if (scroll != null) {
						stopScroll();
						return true;
					}
					return false;
				}
			});
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int state) {
				}

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				public void onPageSelected(int position) {
					count.setText((position + 1) + " " + getString(R.string.of_str) + " " + adapter.getCount());
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Flurry tracking
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// 1000 * 60 * 30 = 1,800,000 ms, so a return within 30 minutes continues the same Flurry
		// session.
		FlurryAgent.setContinueSessionMillis(1000 * 60 * 30);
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
		// Stopping on pause keeps the timer from posting page changes while the activity is not in
		// the foreground.
		stopScroll();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Row adapter for portrait mode. The item and id are both just the row position, and image
	 * URLs come from the AbstractPlace by index.
	 */
	private class ListPicGalleryAdapter extends BaseAdapter {
		private Activity _activity;
		private AbstractPlace ap;

		private ListPicGalleryAdapter(Activity a, AbstractPlace ap) {
			_activity = a;
			this.ap = ap;
		}

		public int getCount() {
			return ap != null ? ap.getImageCount() : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			ImageView listingPhoto;
			ProgressBar progressBarView;
		}

		/**
		 * Rows are recycled through a ViewHolder stored as the view tag. A recycled row shows its
		 * progress bar again because its previous load hid it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater vi = _activity.getLayoutInflater();
				convertView = vi.inflate(R.layout.big_photo_gallery_item, null);

				holder = new ViewHolder();
				holder.listingPhoto = (ImageView) convertView.findViewById(R.id.listingPhoto);
				holder.progressBarView = (ProgressBar) convertView.findViewById(R.id.progressBarView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.progressBarView.setVisibility(View.VISIBLE);
			}
			String imgUrlString = ap.getImageUrl(position);
			// Appends width (device width) and quality 0.5 as extra "&" parameters onto the
			// place's image URL.
			StringBuilder imgUrl = new StringBuilder(imgUrlString).append("&width=")
					.append(ProjectUtil.DEVICE_WIDTH).append("&quality=").append("0.5");
			final ViewHolder holder2 = holder;
			// Disk caching is off for list images. Both listener callbacks return false, so Glide
			// still delivers the result or error to the ImageView itself.
			Glide.with(_activity).load(imgUrl.toString())
					.asBitmap().override(ProjectUtil.DEVICE_WIDTH, Integer.MIN_VALUE)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.listener(new RequestListener<String, Bitmap>() {
						@Override
						public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
							holder2.progressBarView.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
							holder2.progressBarView.setVisibility(View.GONE);
							// The row's background is cleared only after a successful load.
							holder2.listingPhoto.setBackgroundResource(android.R.color.transparent);
							return false;
						}
					})
					.into(holder.listingPhoto);
			return convertView;
		}
	}

	/**
	 * Pager adapter for landscape mode. Each page's root view is its own key, which is why
	 * isViewFromObject compares identity. destroyItem casts that view to RelativeLayout, so the
	 * item layout's root must be one.
	 */
	class PicGalleryAdapter extends PagerAdapter {

		private Activity _activity;
		private AbstractPlace ap;
		private LayoutInflater inflater;

		// constructor
		public PicGalleryAdapter(Activity activity, AbstractPlace ap) {
			this._activity = activity;
			this.ap = ap;
		}

		@Override
		public int getCount() {
			return ap != null ? ap.getImageCount() : 0;
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fresh page view is inflated for every position the pager instantiates; pages are
			// not recycled.
			inflater = (LayoutInflater) _activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View viewLayout = inflater.inflate(R.layout.big_photo_gallery_item, container, false);
			ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.listingPhoto);
			final View progressBar = viewLayout.findViewById(R.id.progressBarView);
			String imgUrlString = ap.getImageUrl(position);
			StringBuilder sb = new StringBuilder(imgUrlString);
			sb.append("&width=");
			// The width parameter here uses DEVICE_HEIGHT, whereas the list rows use DEVICE_WIDTH.
			sb.append(ProjectUtil.DEVICE_HEIGHT);
			sb.append("&quality=");
			sb.append("0.5");
			Log.i("Image Download", sb.toString());
			Glide.with(_activity).load(sb.toString())
					.asBitmap()
					.listener(new RequestListener<String, Bitmap>() {
						@Override
						public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
							// The spinner hides on failure too. Returning false leaves Glide's
							// default error handling in place.
							progressBar.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
							progressBar.setVisibility(View.GONE);
							return false;
						}
					})
					.into(imgDisplay);
			((ViewPager) container).addView(viewLayout);

			return viewLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
