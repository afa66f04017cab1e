/*
 * Builds the pages of a photo pager for one place. Each page shows the image plus overlays: an "n
 * of total" counter, an optional luxury message and the listing status. Each overlay fades to
 * transparent over 5 seconds and is then set to GONE. The luxury message is resolved once in the
 * constructor from the place's indicators. Every image is loaded without caching, passed through a
 * PositionedCrop and replaced by no_photo on failure.
 */
package com.lorranix.android.results;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;

public class PicPageAdapter extends PagerAdapter {
	/**
	 * Message of the last indicator whose type equals "LX", ignoring case. It stays null when
	 * there is no such indicator, and instantiateItem then hides the luxury view.
	 */
	String luxury = null;
	private Activity _activity;
	private AbstractPlace ap;
	private LayoutInflater inflater;

	public PicPageAdapter(Activity activity,AbstractPlace p) {
		this._activity = activity;
		this.ap = p;
		// The constructor dereferences p, so the place must be non-null here, even though getCount
		// allows null.
		Indicators indicators = p.getLongIndicators();
		// Short indicators are used only when the long set is null, not when it merely lacks an
		// "LX" entry.
		if(indicators == null)
			indicators = p.getShortIndicators();
		if(indicators != null){
			for (Indicator i : indicators.getIndicators()) {
				if("LX".equalsIgnoreCase(i.getType())){
					luxury = i.getMessage();
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		return ap!=null?ap.getImageCount():0;
	}
	

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.big_photo_gallery_item_v2, container,
				false);
		final TextView counter = (TextView) viewLayout.findViewById(R.id.count);
		int total = getCount();
		// For example, position 0 of 5 images gives "1 of 5", with of_str between the numbers.
		counter.setText((position+1) +" " + _activity.getString(R.string.of_str) + " " + total);
		counter.setVisibility(View.VISIBLE);
		 counter.setAlpha(1f);
		 counter.animate().alpha(0f).setDuration(5000).setListener(new AnimatorListenerAdapter() {
			 @Override
			  public void onAnimationEnd(Animator animation) {
				 super.onAnimationEnd(animation);
				 counter.setVisibility(View.GONE);
			  }
			});
		 // The first page drops its previous arrow with GONE, while other pages keep it INVISIBLE.
		 // The next arrow follows the same rule for the last page, so a single image hides both.
		 if(position<=0){
			 viewLayout.findViewById(R.id.previousImage).setVisibility(View.GONE);
		 }else{
			 viewLayout.findViewById(R.id.previousImage).setVisibility(View.INVISIBLE);
		 }
		 if(position>=getCount()-1){
			 viewLayout.findViewById(R.id.nextImage).setVisibility(View.GONE);
		 }else{
			 viewLayout.findViewById(R.id.nextImage).setVisibility(View.INVISIBLE);
		 }
		
		final TextView lx = (TextView)viewLayout.findViewById(R.id.luxury);
		// The null check lets layouts that have no luxury view still work.
		if(lx != null){
			if(luxury != null){
				lx.setText(luxury);
				lx.setVisibility(View.VISIBLE);
				lx.setAlpha(1f);
				lx.animate().alpha(0f).setDuration(5000).setListener(new AnimatorListenerAdapter() {
					 @Override
					  public void onAnimationEnd(Animator animation) {
						 super.onAnimationEnd(animation);
						 lx.setVisibility(View.GONE);
					  }
					});
			}else{
				lx.setVisibility(View.GONE);
			}
		}
		 final TextView tv = (TextView) viewLayout.findViewById(R.id.status);
		 tv.setAlpha(1f);
		 // The fade starts before the status text is decided. When the status is empty or missing,
		 // the view is set to GONE straight away.
		 tv.animate().alpha(0f).setDuration(5000).setListener(new AnimatorListenerAdapter() {
			 @Override
			  public void onAnimationEnd(Animator animation) {
				 super.onAnimationEnd(animation);
				 tv.setVisibility(View.GONE);
			  }
			});
		 DisplayAttributes da = ap.getDisplayAttr();
		 if(da != null){
			String listingstatus = da.getListingstatus();
			if(listingstatus!= null && listingstatus.length()> 0){
				tv.setText(listingstatus);
				tv.setVisibility(View.VISIBLE);
			}else{
				tv.setVisibility(View.GONE);
			}
		 }else{
			 tv.setVisibility(View.GONE);
		 }
		 
		String imageUrl = ap.getImageUrl(position);
		StringBuilder sb = new StringBuilder(imageUrl);
		final View progressBarView = viewLayout.findViewById(R.id.progressBarView);
		ImageView imgView = (ImageView) viewLayout.findViewById(R.id.listingPhoto);
		// A crop is built for every page from the place's watermark flag.
		PositionedCrop crop = ProjectUtil.getPositionedCrop(this._activity,ap.getShowWatermark());
		sb.append("&width=");
		sb.append(ProjectUtil.DEVICE_WIDTH);
		sb.append("&quality=");
		sb.append("0.5");
		Log.i("Image Download", sb.toString());
			// fallback covers a null URL and error covers a failed load; both show no_photo. With
			// both caches off, every page fetches its image again.
			Glide
				.with(_activity)
				.load(sb.toString())
				.fallback(R.drawable.no_photo)
				.error(R.drawable.no_photo)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.transform(crop)
				.skipMemoryCache(true)
				.listener(new RequestListener<String, GlideDrawable>() {
					
					@Override
					public boolean onException(Exception e, String model,
							Target<GlideDrawable> target, boolean isFirstResource) {
						progressBarView.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource,
							String model, Target<GlideDrawable> target,
							boolean isFromMemoryCache, boolean isFirstResource) {
						progressBarView.setVisibility(View.GONE);
						return false;
					}
				})
				.into(imgView);
		container.addView(viewLayout);
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view  == object;
	}

}
