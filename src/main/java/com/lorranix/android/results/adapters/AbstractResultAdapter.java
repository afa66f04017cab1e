/*
 * Builds the disclaimer footer for result lists: a white RelativeLayout with an HTML text label
 * whose links can be tapped, optionally placed under a brand logo and a thin top line. The
 * three-argument overload passes isFirst as false, so only callers that ask for it get the top
 * line. Each call builds a new layout and keeps it in _disclaimer.
 */
package com.lorranix.android.results.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.util.ProjectUtil;

public abstract class AbstractResultAdapter extends BaseAdapter {
	
	/**
	 * Id of the top line; the logo uses this value plus one, so the RelativeLayout BELOW rules
	 * below can point at either view inside one disclaimer layout.
	 */
	public static final int DISCLAIMER_RANDOM_ID = 5467347;
	public static final int DISCLAIMER_FONT_SIZE = ProjectUtil.getPropertyListFontHeight();
	protected static final int DISCLAIMER_INIT_SCALE = 100;
	public static final int LEFT_MARGIN = 5;
	protected BrandingInformation _currentBrand;
	
	protected int textColor;
	
	protected int bgColor;
	private RelativeLayout _disclaimer;
	
	protected RelativeLayout getDisclaimerView(String disclaimerMessage,Bitmap brandLogo,Context ctx){
		return getDisclaimerView(disclaimerMessage, brandLogo, ctx,false);
	}
	
	protected RelativeLayout getDisclaimerView(String disclaimerMessage,Bitmap brandLogo,Context ctx,boolean isFirst){
		// The length is checked before trimming, so a 9-character message shows an empty label,
		// while a message of 10 or more characters is trimmed and shown.
		if(disclaimerMessage==null || disclaimerMessage.length()<10){		
			disclaimerMessage = "";
		}else{
			disclaimerMessage = disclaimerMessage.trim();
		}	
		RelativeLayout disclaimer = _disclaimer;	
		disclaimer = new RelativeLayout(ctx);
		disclaimer.setBackgroundColor(Color.WHITE);
	
		TextView line = null;
		// Only the first disclaimer gets the 2-pixel line; its id is the anchor that the logo, or
		// else the label, is placed below.
		if(isFirst){
			line = new TextView(ctx);
			line.setHeight(2);
			line.setId(DISCLAIMER_RANDOM_ID);
			disclaimer.addView(line,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
		TextView disclaimerLabel = new TextView(ctx);
		disclaimerLabel.setTextColor(Color.BLACK);
		ProjectUtil.loadHTMLIntoTextView(disclaimerLabel, disclaimerMessage, ctx);
		disclaimerLabel.setPadding(LEFT_MARGIN, 3, 10, 10);
		disclaimerLabel.setMovementMethod(LinkMovementMethod.getInstance());
		
		ImageView disclaimerLogo = null;
		// With no logo, no ImageView is added and the label takes its place in the chain of BELOW
		// rules.
		if(brandLogo!=null){			
			disclaimerLogo = new ImageView(ctx);
			disclaimerLogo.setImageBitmap(brandLogo);
			disclaimerLogo.setId(DISCLAIMER_RANDOM_ID + 1);
			disclaimerLogo.setPadding(LEFT_MARGIN, 10, 0, 0);
			RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT );
			if (line!=null) {						
				layoutParams.addRule(RelativeLayout.BELOW,line.getId());
			}
			disclaimer.addView(disclaimerLogo,layoutParams);
		}
		
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT );
		// The label goes below the logo if there is one, else below the line, else at the top left
		// of the layout.
		if(disclaimerLogo!=null){
			layoutParams.addRule(RelativeLayout.BELOW,disclaimerLogo.getId());
		}else if(line!=null){
			layoutParams.addRule(RelativeLayout.BELOW,line.getId());
		}
		disclaimer.addView(disclaimerLabel,layoutParams);
		// The container itself takes no clicks or focus; link taps are still handled by the
		// LinkMovementMethod set on the label.
		disclaimer.setClickable(false);
		disclaimer.setFocusable(false);
		disclaimer.setFocusableInTouchMode(false);
		_disclaimer = disclaimer;
		
		return disclaimer;
	}
	
}
