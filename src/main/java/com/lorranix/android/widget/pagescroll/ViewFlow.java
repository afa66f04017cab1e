/*
 * Turns a list Adapter into ViewPager pages by wrapping it in a PagerAdapter, and lets a
 * CircleFlowIndicator follow them. setAdapter must come before setFlowIndicator, since the
 * indicator reads getAdapter().
 */
package com.lorranix.android.widget.pagescroll;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Horizontal pager whose pages are the views of a list Adapter, one page per position. A change
 * reported by the adapter rebuilds the pages.
 */
public class ViewFlow extends ViewPager {

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(final Adapter adapter, int initialPosition) {
		final PagerAdapter pages = new PagerAdapter() {
			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The null convertView means each page is a fresh view, with no recycling between
				// pages.
				View page = adapter.getView(position, null, container);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the view that instantiateItem added, which is also the key
				// isViewFromObject compares against.
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getItemPosition(Object object) {
				// Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every
				// page, so changed adapter content shows up.
				return POSITION_NONE;
			}
		};
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				pages.notifyDataSetChanged();
			}
		});
		setAdapter(pages);
		setCurrentItem(initialPosition);
	}

	/**
	 * The indicator shows the page count and follows the current page.
	 */
	public void setFlowIndicator(final CircleFlowIndicator indicator) {
		// The count is read from the pager adapter, so setAdapter must have run first.
		indicator.setPages(getAdapter().getCount(), getCurrentItem());
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The count is read again on each page change, so a changed page total reaches the
				// dots at the next selection.
				indicator.setPages(getAdapter().getCount(), position);
			}
		});
	}
}
