/*
 * Turns a BrandingInfo XML object into ready-to-use theme values: color strings become ARGB ints
 * through Color.parseColor, and the header image URL, names, phone, brand code and level, and
 * contact info are copied across. The header bitmap is served lazily, from the source object's
 * image or, when built without a source, from cached bytes or a download from headerImageUrl.
 * colorizeTextControl applies the background color and the text color state list to a TextView.
 */
package com.lorranix.android.data;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.widget.TextView;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;

public class BrandingInformation {
	
	private String brandName;
	private String displayName;
	
	private String brandCode;
	private int brandLevel;

	// Theme values
	private int backgroundColor,backgroundColor2, textColor,textColor2,highlightedTextColor,highlightedTextColor2, highlightedColor2,headerColor,headerTextColor, splashBackgroundColor = -1;
	private String whisperNumber;
	private String email;
	private String headerImageUrl = null;
	private String splashImageUrl = null;
	private byte[] headerImage;
	private byte[] splashImage;
	private BrandingInfo brinfo;
	protected ContactInfo contactInfo;
	/**Color states used when colorizing text controls*/
	private ColorStateList colorStates;
	private String lastModified;

	/**
	 * A null brand leaves every field at its default: zero, null, or -1 for the splash background.
	 * Otherwise the brand must carry a master image or a plain image, since the header URL and
	 * last-modified value are read from it. The highlighted text color is taken from the brand's
	 * header text color string.
	 */
	public BrandingInformation(BrandingInfo brand) {
		if(brand == null)
			return;
		
		brinfo = brand;

		
		setBackgroundColor(brand.getColor());
		setBackgroundColor2(brand.getColor2());
		setTextColor(brand.getTextColor());
		setTextColor2(brand.getTextColor2());
		setHighlightedText(brand.getHeaderTextColor());
		
		setHeaderColor(brand.getHeaderColor());
		setHeaderTextColor(brand.getHeaderTextColor());

		setBrandPhone(brand.getPhone());
		setBrandName(brand.getName());
		setSplashBackgroundColor(brand.getSplashBackgroundColor());
		setDisplayName(brand.getDisplayName());
		
		BrandInfoImage infoImage = brand.getMasterImage();
		
		// Fall back to the plain image when there is no master image
		if(infoImage == null)
		{
			infoImage = brand.getImage();
		}
		
		this.headerImageUrl  = infoImage.getImageURL();
		this.lastModified = infoImage.getLastModifed();
		setBrandLevel(brand.getBrandLevel());
		setBrandCode(brand.getBrandCode());
		
		setButtonsColor(brand.getHighlightedColor2());
		setButtonsTextColor(brand.getHighlightedTextColor2());
		setContactInfo(brand.getContactInfo());
		
	}
	
	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(ContactInfo contactInfo) {
		this.contactInfo = contactInfo;
	}

	/**
	 * Buttons use the values set from the brand's second highlight colors.
	 */
	public int getButtonsColor(){
		return highlightedColor2;
		
	}
	
	public int getButtonsTextColor(){
		return highlightedTextColor2;
		
	}
	
	/**
	 * Null keeps the current value; an unrecognised color string makes Color.parseColor throw
	 * IllegalArgumentException.
	 */
	public void setButtonsColor(String color){
		if(color == null)
			return;
		
		highlightedColor2 = Color.parseColor(color);
	}
	
	public void setButtonsTextColor(String color){
		if(color == null)
			return;
		
		highlightedTextColor2 = Color.parseColor(color);
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getBrandCode() {
		return brandCode;
	}
	
	public int getBrandLevel(){
		return brandLevel;
	}
	
	public void setSplashBackgroundColor(String color)
	{
		if(color == null)
			return;
		
		splashBackgroundColor = Color.parseColor(color);
	}
	
	/**
	 * Returns -1, which is opaque white (0xFFFFFFFF) as an ARGB int, until a splash color is set.
	 */
	public int getSplashBackgroundColor()
	{
		return splashBackgroundColor;
	}
	
	public void setBrandLevel(int point) {
		this.brandLevel = point;
	}

	public void setBrandCode(String string) {
		this.brandCode = string;
	}
	
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Gets the brand info object back.
	 * @return the brand info object this brand was built from
	 */
	public BrandingInfo getBrinfoXmlObject(){
		return brinfo;
	}
	
	public void setBackgroundColor(String backgroundColor) {
		
		if(backgroundColor == null)
			return;
		
		this.backgroundColor = Color.parseColor(backgroundColor);
	}

	public void setBackgroundColor2(String backgroundColor2) {
		
		if(backgroundColor2 == null)
			return;
		
		this.backgroundColor2 = Color.parseColor(backgroundColor2);
	}
	
	
	/**
	 * Unlike the null-checked setters, this passes the string straight to Color.parseColor, so the
	 * value must be present and valid.
	 */
	public void setTextColor(String textColor) {
		this.textColor = Color.parseColor(textColor);
	}
	
	public void setTextColor2(String textColor2) {
		
		if(textColor2 == null)
			return;
		
		this.textColor2 = Color.parseColor(textColor2);
	}

	public int getTextColor(){
		return this.textColor;
	}
	
	public int getTextColor2(){
		return textColor2;
	}
	
	
	@ColorInt
	public int getHeaderTextColor() {
		return headerTextColor;
	}
	

	public void setHighlightedText(String highlightedText) {
		this.highlightedTextColor = Color.parseColor(highlightedText);
	}
	
	public int getHighlightedTextColor(){
		return this.highlightedTextColor;
	}
	
	public void setHighlightedColor(String highlightedColor) {
	}
	
	/**
	 * No null check here, so the header color string must be present and valid.
	 */
	public void setHeaderColor(String headerColor){
		this.headerColor = Color.parseColor(headerColor);
	}
	
	public void setHeaderTextColor(String headerTextColor){
		this.headerTextColor = Color.parseColor( headerTextColor );
	}

	public void setBrandPhone(String brandPhone) {
		whisperNumber = brandPhone;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	/**
	 * The text color comes from colorStates, which finalize builds.
	 */
	public void colorizeTextControl(TextView txtView) {
		txtView.setBackgroundColor( this.backgroundColor );
		txtView.setTextColor(colorStates);
	}

	/**
	 * Builds the color states from the highlighted and normal text colors.
	 */
	@Override
	protected void finalize() {
		// ColorStateList takes the first spec that matches the view's state, so a selected view
		// gets highlightedTextColor ahead of the enabled entry's textColor.
		int [][] states = new int[][] {
		        new int[] { android.R.attr.state_selected},
		        new int[] { android.R.attr.state_enabled}		        
		    };
		    
		    int [] colors = new int [] {
		    		highlightedTextColor,
		    		textColor
		    };
		    
		    colorStates = new ColorStateList(states, colors);
	}
	
	
	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getBackgroundColor2(){
		return backgroundColor2;
	}
	
	
	public int getHeaderColor(){
		return headerColor;
	}
	
	/**
	 * Returns the value stored by setBrandPhone.
	 */
	public String getBrandNumber(){
		return whisperNumber;
	}
	
	public String getBrandName(){
		return this.brandName;
	}

	/**
	 * Appends height and width query parameters with '&', so the URL is expected to carry a query
	 * part already. Width is 80% of the device width, truncated: 1080 gives 864.0 and then 864. A
	 * null url keeps the current value.
	 */
	public void setImageUrl(String url) {		
		if(url != null){
			int height = ProjectUtil.getHeaderHeight();
			double width = ProjectUtil.DEVICE_WIDTH * 0.8;
			this.headerImageUrl = url + "&height=" + height + "&width=" + (int) width;	
		}
	}
	
	public String getHeaderImageUrl()
	{
		return headerImageUrl;
	}
	
	public String getLastModified()
	{
		return lastModified;
	}
	
	public void setLastModified(String lastModified)
	{
		this.lastModified = lastModified;
	}
	
	/**
	 * The bytes are fetched on the calling thread at the time the URL is set.
	 */
	public void setSplashImage(String url){
		if(url != null){
			splashImageUrl = url;
			splashImage = DataProvider.downloadBitmapBytes(splashImageUrl);
		}
	}
	
	/**
	 * With a source object, its master image (or its plain image) supplies the bitmap, and the URL
	 * and cached bytes are not used. Without a source, cached bytes are decoded; otherwise the
	 * bytes are downloaded from headerImageUrl and kept for later calls.
	 */
	public Bitmap getHeaderImage(){
		Bitmap toBeReturned = null;
		if(brinfo != null)
		{
			BrandInfoImage infoImage = brinfo.getMasterImage();
			
			// Fall back to the plain image when there is no master image
			if(infoImage == null)
			{
				infoImage = brinfo.getImage();
			}
			toBeReturned = infoImage.getImageBitMap();
		}
		else if(this.headerImage!=null){
			toBeReturned = BitmapFactory.decodeByteArray(this.headerImage, 0, this.headerImage.length);	
		}
		else if(this.headerImageUrl != null){
			this.headerImage = DataProvider.downloadBitmapBytes(headerImageUrl);
			if(this.headerImage!= null){
				toBeReturned = BitmapFactory.decodeByteArray(this.headerImage, 0, this.headerImage.length);
			}
		}
		
		if(toBeReturned != null)
			return  toBeReturned;
		else
			return null;	
	}
	
}
