/*
 * Supplies the rows of a list of places in one location. There is one row per loaded place, then a
 * navigation row while the location is not full, then a disclaimer row taken from the first place.
 * getCount sizes the list, and getView picks the row kind from the position, handing place rows to
 * getPropertyView and the navigation row to getNavView. Colors come from the branding given at
 * construction, falling back to a black background and white text. A scaled placeholder bitmap is
 * made on first use and shared by every place row still lacking a thumbnail.
 */
package com.lorranix.android.results.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

public class PropertyListAdapter extends AbstractResultAdapter
{
	protected Bitmap	_downloadingBitmap;
	private final Location _currentLocation; // The current location, the one being viewed

	/**
	 * Row colors are fixed here once, so place rows keep the branding passed at construction.
	 */
	public PropertyListAdapter(final Location location, final BrandingInformation brandingInfo)
	{
		_currentLocation = location;
		_currentBrand = brandingInfo;
		bgColor = (_currentBrand != null ? _currentBrand.getBackgroundColor() : Color.BLACK);
		textColor = (_currentBrand != null ? _currentBrand.getTextColor() : Color.WHITE);

	}

	// Places plus the disclaimer row, and a navigation row while more places remain
	@Override
	public int getCount()
	{
		// For example, 10 of 25 places loaded gives 12 rows, and 25 of 25 gives 26. With no places,
		// only one row is added.
		int count = _currentLocation.placeCount();
		if (count < 1)
		{
			count++;
		}
		else
		{
			if (count < _currentLocation.getTotalPlaces())
			{
				count = count + 2;
			}
			else
			{
				count = count + 1;
			}
		}

		return count;
	}

	@Override
	public Object getItem(final int position)
	{
		return null;
	}

	@Override
	public long getItemId(final int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		// With 10 of 25 places loaded, positions 0 to 9 are places, 10 is the navigation row and
		// 11 the disclaimer. When full, the disclaimer directly follows the last place.
		if (!_currentLocation.isFull())
		{
			if (position == _currentLocation.placeCount())
			{
				return getNavView(parent.getContext());
			}

			if (position == _currentLocation.placeCount() + 1)
			{
				// Disclaimer text and logo are always read from place 0, whichever place is shown
				// last.
				return getDisclaimerView(_currentLocation.getPlace(0).getDisclaimer(), _currentLocation.getPlace(0).getDisclaimerLogo(), parent.getContext());
			}
		}
		else
		{
			if (position == _currentLocation.placeCount())
			{
				return getDisclaimerView(_currentLocation.getPlace(0).getDisclaimer(), _currentLocation.getPlace(0).getDisclaimerLogo(), parent.getContext());
			}
		}

		// Reached for every position below placeCount, so position indexes the loaded places
		// directly.
		return getPropertyView(position, convertView, parent.getContext());

	}

	protected View getPropertyView(final int position, final View convertView, final Context context)
	{

		final AbstractPlace property = _currentLocation.getPlace(position);
		ProjectUtil.getPropertyListFontHeight();
		View view;
		// A recycled view is reused only if it holds the thumbnail view. Navigation and disclaimer
		// rows are built differently, and reusing one would make the lookups below return null.
		if ( (convertView == null) || convertView.findViewById(R.id.ResultThumbnail) == null)
		{
			view = View.inflate(context, R.layout.individual_result, null);
		}
		else
		{
			view = convertView;
		}

		view.setBackgroundColor(bgColor);

		final ImageView image = (ImageView) view.findViewById(R.id.ResultThumbnail);
		final ImageView imageBRLogo = (ImageView) view.findViewById(R.id.ResultBRLogo);
		final TextView description = (TextView) view.findViewById(R.id.ResultDescription);
		final TextView body = (TextView) view.findViewById(R.id.ResultBody);
		final TextView lister = (TextView) view.findViewById(R.id.ResultLister);
		final View progressLayout = view.findViewById(R.id.progressBarLayout);
		description.setTextColor(textColor);
		body.setTextColor(textColor);
		lister.setTextColor(textColor);
		final int imageSize = ProjectUtil.getPropertyIconSize();
		// The placeholder is built once per adapter at three quarters of the icon height, so an
		// icon size of 80 gives 80 by 60.
		if (_downloadingBitmap == null)
		{
			_downloadingBitmap = Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, imageSize, (int) (imageSize * .75F), false);
		}
		// The size is reapplied on each bind because the row may be recycled.
		image.getLayoutParams().height = imageSize;
		image.getLayoutParams().width = imageSize;
		// A missing thumbnail shows the placeholder and the progress area; a present one hides the
		// progress area.
		if (property.getThumbnail() == null)
		{
			image.setImageBitmap(_downloadingBitmap);
			if (progressLayout != null)
			{
				progressLayout.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			image.setImageBitmap(property.getThumbnail());
			if (progressLayout != null)
			{
				progressLayout.setVisibility(View.GONE);
			}
		}
		// The else branch clears the logo so a reused row does not keep the previous place's logo.
		// Both optional views are null-checked so a row without them is still bound.
		if (property.isShowDisclimerInSearch() && property.getDisclaimerLogo() != null && imageBRLogo != null)
		{
			imageBRLogo.setImageBitmap(property.getDisclaimerLogo());
		}
		else if (imageBRLogo != null)
		{
			imageBRLogo.setImageBitmap(null);
		}

		final DisplayAttributes dattr = property.getDisplayAttr();
		description.setText(dattr != null ? dattr.getDisplayPrice() : "");
		lister.setText(property.getLister());
		// The unit line is added only when the unit is non-blank after trimming, so a unit of
		// spaces shows just the address.
		if ( (property.getUnit() != null) && (!"".equals(property.getUnit().trim())))
		{
			body.setText(property.getAddress() + "\n" + context.getString(R.string.units_str) + property.getUnit());
		}
		else
		{
			body.setText(property.getAddress());
		}
		return view;

	}

	/**
	 * Builds a new view on every call, ignoring convertView. The total count is on top, "loaded of
	 * total" below it, and the more-places text right of the title.
	 */
	private View getNavView(final Context context)
	{
		final RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final RelativeLayout layout = new RelativeLayout(context);
		ProjectUtil.getPropertyListFontHeight();
		final TextView title = new TextView(context);
		title.setText(_currentLocation.getTotalPlaces() + " " + context.getString(R.string.properties_str));

		title.setTextColor(_currentBrand != null ? _currentBrand.getTextColor() : Color.WHITE);
		// Ids are set so the relative layout rules can refer to the title.
		title.setId(23498);

		title.setPadding(5, 0, 0, 0);
		layout.addView(title);
		relParams.addRule(RelativeLayout.BELOW, title.getId());

		final TextView amounts = new TextView(context);
		amounts.setText(_currentLocation.placeCount() + " of " + _currentLocation.getTotalPlaces());
		amounts.setTextColor(_currentBrand != null ? _currentBrand.getTextColor() : Color.WHITE);
		amounts.setId(92873);

		amounts.setPadding(5, 0, 0, 0);
		layout.addView(amounts, relParams);

		// A second params object is used because relParams already carries the BELOW rule for the
		// amounts line.
		final RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		relParams2.addRule(RelativeLayout.RIGHT_OF, title.getId());
		final TextView more = new TextView(context);
		more.setText(R.string.more_properties);

		more.setTextColor(_currentBrand != null ? _currentBrand.getTextColor() : Color.WHITE);
		more.setPadding(75, 10, 0, 0);
		layout.addView(more, relParams2);
		layout.setBackgroundColor(_currentBrand != null ? _currentBrand.getBackgroundColor() : Color.BLACK);
		return layout;

	}

}
