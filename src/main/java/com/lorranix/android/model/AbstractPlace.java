/*
 * Holds the display data for one listing or for a folder of listings, and links these into a tree.
 * Each node keeps a fixed-capacity array of child places, a reference to its parent and its own
 * slot in the parent's array. addPlace and replace put children into slots and assign running
 * count indices, while subclasses supply forwardFill, reverseFill and needsData to load children
 * on demand. Thumbnails are fetched by URL with size parameters and one retry, and a scaled
 * placeholder image is used when that fails. Disclaimer logos and map icons are downloaded into
 * class-wide maps keyed by URL and shared by every instance.
 */
package com.lorranix.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Indicators;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents either a place or a collection of place information.
 *
 */
public abstract class AbstractPlace implements Cloneable {
    /******************************************************************************
     * Static Variables
     ******************************************************************************/
    public static final float IMAGE_HEIGHT_RATIO = 0.75F;
    /**
     * The disclaimer logo cache is flushed when it already holds more than this many entries, so
     * it never grows past eight logos.
     */
    private static final int LOGO_CAPACITY = 7;
    /**
     * Both maps are static, so every place reads the same bitmaps. The key is the bare URL passed
     * to the setter, and the getters look it up by the URL stored on the instance.
     */
    protected static final Map<String, Bitmap> _disclaimerLogos = new HashMap<String, Bitmap>();
    protected static final Map<String, Bitmap> _mapIcons = new HashMap<String, Bitmap>();
    /**
     * Built by the first constructor that runs and then reused by every instance for
     * formatAsCurrency.
     */
    protected static DecimalFormat _dollarFormat;


    /******************************************************************************
     * Instance Variables
     ******************************************************************************/
    public AbstractPlace _parent;

    /**
     * Sets the length of the child array when addPlace or replace first allocates it, and is the
     * limit for addPlace; getTotalPlaces reports this value, not the filled count.
     */
    public int _maxCapacity;
    /**
     * Slot of this place in its parent's _subPlaces, set by addPlace or replace.
     */
    public int _myIndex;
    /**
     * Next free slot for addPlace; only addPlace advances it, so slots filled by replace alone are
     * not counted here.
     */
    protected int _lastIndex = 0;
    /**
     * Running position of this place among all places counted from its parent's counter. A folder
     * gets the first number of its range.
     */
    protected int myCountIndex = 0;
    /**
     * Next count number to hand to an added child; a folder child starts its own counter at its
     * first number.
     */
    protected int myCurrentCounter = 0;
    protected DisplayAttributes displayAttr = null;
    protected DisplayBlocks displayBlocks = null;
    protected Indicators shortIndicators = null;
    protected Indicators longIndicators = null;
    protected boolean restricted = false;
    private BrandingInformation brand;
    protected String _price;
    protected String _showWatermark;

    //Address info
    protected String _street;
    protected String _state;
    protected String _city;
    protected String _zip;
    protected String _lister;
    protected String _unit;
    //distance, disclaimer, phone
    protected String _distance;
    protected String _distanceDisplay;

    protected String _disclaimer;
    protected boolean showDisclimerInSearch;

    protected String _phoneNumber;
    protected String _description;
    protected double _latitude;
    protected double _longitude;
    protected byte[] _thumbnail;
    protected String _recipLogoUrl;
    protected String _myMapIcon;

    protected String _thumbUrl;
    protected List<String> _imageList;
    protected boolean showListerInBigPhoto;

    //objects
    protected AbstractPlace[] _subPlaces;

    public static interface UpdateListener{
        public void newUpdate();
    }

    /******************************************************************************
     * Constructor
     ******************************************************************************/
    public AbstractPlace() {
        // The English locale gives comma grouping whatever the device locale is, so prices look
        // the same everywhere.
        if (_dollarFormat == null) {
            _dollarFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
            // With this pattern, 1234567 formats as "$1,234,567".
            _dollarFormat.applyPattern("$###,###,###");
        }
    }


    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public boolean isShowListerInBigPhoto() {
        return showListerInBigPhoto;
    }

    public void setShowListerInBigPhoto(boolean showListerInBigPhoto) {
        this.showListerInBigPhoto = showListerInBigPhoto;
    }

    public BrandingInformation getBrand() {
        return brand;
    }

    public void setBrand(BrandingInformation brand) {
        this.brand = brand;
    }

    public Indicators getShortIndicators() {
        return shortIndicators;
    }

    public void setShortIndicators(Indicators shortIndicators) {
        this.shortIndicators = shortIndicators;
    }

    public Indicators getLongIndicators() {
        return longIndicators;
    }

    public void setLongIndicators(Indicators longIndicators) {
        this.longIndicators = longIndicators;
    }

    public DisplayAttributes getDisplayAttr() {
        return displayAttr;
    }

    public void setDisplayAttr(DisplayAttributes displayAttr) {
        this.displayAttr = displayAttr;
    }

    public DisplayBlocks getDisplayBlocks() {
        return displayBlocks;
    }

    public void setDisplayBlocks(DisplayBlocks displayBlocks) {
        this.displayBlocks = displayBlocks;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isShowDisclimerInSearch() {
        return showDisclimerInSearch;
    }

    public void setShowDisclimerInSearch(boolean showDisclimerInSearch) {
        this.showDisclimerInSearch = showDisclimerInSearch;
    }

    /**
     * A null source leaves every field at its default. Arrays and lists are shared by reference,
     * so the new place and p point at the same thumbnail bytes and image list.
     */
    public AbstractPlace(AbstractPlace p) {
        if (p == null) {
            return;
        }
        this.brand = p.brand;
        this._price = p._price;
        this._showWatermark = p._showWatermark;
        this._street = p._street;
        this._state = p._state;
        this._city = p._city;
        this._zip = p._zip;
        this._lister = p._lister;
        this._unit = p._unit;
        this._distance = p._distance;
        this._distanceDisplay = p._distanceDisplay;
        this._disclaimer = p._disclaimer;
        this.showDisclimerInSearch = p.showDisclimerInSearch;
        this._phoneNumber = p._phoneNumber;
        this._description = p._description;
        this._latitude = p._latitude;
        this._longitude = p._longitude;
        this._thumbnail = p._thumbnail;
        this._recipLogoUrl = p._recipLogoUrl;
        this._myMapIcon = p._myMapIcon;
        this._thumbUrl = p._thumbUrl;
        this._imageList = p._imageList;
        this.showListerInBigPhoto = p.showListerInBigPhoto;
        // The new array holds the same child objects, and their _parent and _myIndex still point
        // to p, not to the copy.
        if (p._subPlaces != null) {
            this._subPlaces = new AbstractPlace[p._subPlaces.length];
            for (int iIdx = 0; iIdx < p._subPlaces.length; iIdx++) {
                this._subPlaces[iIdx] = p._subPlaces[iIdx];
            }
        }
        this._maxCapacity = p._maxCapacity;
        this._lastIndex = p._lastIndex;
        this._parent = p._parent;
        this._myIndex = p._myIndex;
        this.myCountIndex = p.myCountIndex;
        this.myCurrentCounter = p.myCurrentCounter;
        this.displayAttr = p.displayAttr;
        this.displayBlocks = p.displayBlocks;
        this.shortIndicators = p.shortIndicators;
        this.longIndicators = p.longIndicators;
        this.restricted = p.restricted;
    }

    /**
     * Only content fields and the map icon are copied. The tree position, capacity, brand, phone,
     * unit and images stay unchanged. The price comes from from's displayAttr, not from its _price. The
     * distance is reformatted, which leaves an already formatted "1.2 mi" as is. A null thumbnail
     * in from keeps this one's bytes.
     */
    public void copyFrom(AbstractPlace from) {
        setAddress(from.getStreet(), from.getCity(), from.getState(), from.getZip());
        setDistance(from.getDistance());
        setDistanceDisplay(from.getDistanceDisplay());
        setPrice(from.getPrice());
        setShowWatermark(from.getShowWatermark());
        setDisclaimer(from.getDisclaimer());
        setDescription(from.getDescription());
        setListingOffice(from.getLister());
        setPlaceCoordinates(from.getLatitude(), from.getLongitude());
        setThumbnail(from._thumbUrl);
        setDisplayAttr(from.getDisplayAttr());
        setDisplayBlocks(from.getDisplayBlocks());
        setLongIndicators(from.getLongIndicators());
        setShortIndicators(from.getShortIndicators());
        showListerInBigPhoto = from.showListerInBigPhoto;
        // The bytes are copied into a new array, so changing one place's thumbnail does not alter
        // the other's.
        if (from._thumbnail != null) {
            this._thumbnail = new byte[from._thumbnail.length];
            System.arraycopy(from._thumbnail, 0,
                    this._thumbnail, 0,
                    from._thumbnail.length);
        }

        this._recipLogoUrl = from._recipLogoUrl;
        this._myMapIcon = from._myMapIcon;
        this.showDisclimerInSearch = from.showDisclimerInSearch;
        this.restricted = from.restricted;
    }

    /**
     * The source must have thumbnail bytes, because a null array fails on the length read.
     */
    public void copyThumbnail(AbstractPlace from) {
        this._thumbnail = new byte[from._thumbnail.length];
        System.arraycopy(from._thumbnail, 0, this._thumbnail, 0,
                from._thumbnail.length);
    }


    /******************************************************************************
     * Public Methods
     ******************************************************************************/
    /**
     * Subclasses should preform any data connection and fill the current collection
     * of places it represents.  The implentation is expected to grab chunks of data
     * and not do one grab before stopping.
     */
    public abstract void forwardFill();

    public abstract boolean needsData();

    /**
     * Subclasses should prevorm any data connections and fill the current collection
     * of places it represents backward from then end.
     */
    public abstract void reverseFill();

    public int getMyCountIndex() {
        return this.myCountIndex;
    }

    /**
     * Appends a child at _lastIndex and gives it its count number. The array is allocated here at
     * _maxCapacity, so setMax must come first; a later capacity change does not resize it. For
     * example, with counter 0, adding a folder of capacity 10 gives it myCountIndex 0 and moves
     * the counter to 10. A single property added next gets 10, and the counter becomes 11.
     */
    public void addPlace(AbstractPlace place) {
        if (this._subPlaces == null) {
            this._subPlaces = new AbstractPlace[this._maxCapacity];
        }

        // A null place, or a node that is already full, is ignored without error. A capacity of 0
        // always lands here.
        if (place == null || (this._lastIndex >= this._maxCapacity)) {
            return;
        }

            place._parent = this;
            place._myIndex = this._lastIndex;
            this._subPlaces[this._lastIndex] = place;
            //add to my count
            if (place.getTotalPlaces() > 1) {//watch enclosing folders
                place.myCountIndex = this.myCurrentCounter;
                place.myCurrentCounter = this.myCurrentCounter;
                this.myCurrentCounter += place.getTotalPlaces();
            } else {
                place.myCurrentCounter = this.myCurrentCounter;
                place.myCountIndex = this.myCurrentCounter++;
            }

            this._lastIndex++;

    }

    /**
     * Puts a child into any slot of the array, even past _lastIndex, and leaves _lastIndex and
     * myCurrentCounter unchanged. Its count number is the parent's counter plus the slot; with
     * counter 3 and index 25 it becomes 28.
     */
    public void replace(int index, AbstractPlace place) {
        if (this._subPlaces == null) {
            this._subPlaces = new AbstractPlace[this._maxCapacity];
        }

        if (place == null || index < 0 ||
                (index >= this._subPlaces.length)) {
            return;
        }

        place._parent = this;
        place._myIndex = index;
        this._subPlaces[index] = place;
        place.myCountIndex = this.myCurrentCounter + index;

    }

    /**
     * Because only addPlace moves _lastIndex, a node filled solely through replace still reports
     * empty here, while placeCount sees its children.
     */
    public boolean isEmpty() {
        return this._subPlaces == null || this._lastIndex < 1 || this._maxCapacity < 1;
    }

    /**
     * Full means addPlace has filled every slot; slots filled by replace are not counted.
     */
    public boolean isFull() {
        return this._subPlaces != null && this._lastIndex == this._maxCapacity;
    }

    /**
     * Counts non-null slots wherever they are, so it includes children put in by replace and skips
     * gaps.
     */
    public int placeCount() {
        if (this._subPlaces == null) {
            return 0;
        }
        int iCount = 0;
        for (AbstractPlace p : this._subPlaces) {
            if (p != null) iCount++;
        }
        return (iCount);
    }

    /**
     * Returns null both for out-of-range indexes and for slots not yet filled, so callers use null
     * to see that a fill is needed.
     */
    public AbstractPlace getPlace(int index) {
        if (index < 0 || this._subPlaces == null ||
                index >= this._maxCapacity) {
            return null;
        } else {
            return this._subPlaces[index];
        }
    }

    public void addImage(String sURL) {
        if (this._imageList == null) {
            // The list is wrapped so that each single add or get call is synchronized.
            this._imageList = Collections.synchronizedList(new ArrayList<String>());
        }
        this._imageList.add(sURL);
    }

    public void setAddress(String street, String city, String state,
                           String zip) {
        this._street = street;
        this._state = state;
        this._city = city;
        this._zip = zip;
    }

    public void setPlaceCoordinates(double lat, double lng) {
        this._latitude = lat;
        this._longitude = lng;
    }

    public void setListingOffice(String office) {
        this._lister = office;
    }

    public void setDisclaimer(String recip) {
        // A null disclaimer is stored as an empty string.
        this._disclaimer = recip == null ? "" : recip;
    }

    /**
     * Always records the URL, but downloads only when that URL is not cached. The request adds
     * ProjectUtil's logo-size suffix, while the cache key is the bare URL. A failed download
     * caches nothing, so the next call with that URL tries again. The call waits until
     * DataProvider.downloadBitmap returns.
     */
    public void setDisclaimerLogo(String url) {
        this._recipLogoUrl = url;

        if (!_disclaimerLogos.containsKey(url) && url != null) {
            // The whole cache is dropped at once, not the oldest entry, when it holds eight logos
            // and a ninth is about to be added.
            if (_disclaimerLogos.size() > LOGO_CAPACITY) {
                _disclaimerLogos.clear();
            }

            Bitmap logo = DataProvider.downloadBitmap
                    (url + ProjectUtil.getBRLogoSize());
            if (logo != null) {
                _disclaimerLogos.put(url, logo);
            }
        }

    }

    public void setPrice(String price) {
        this._price = price;
    }

    public void setDistance(String dist) {
        // Keeps at most the first three characters and appends " mi", so "0.75" becomes "0.7 mi"
        // and "1.2 mi" stays as it is. A null or blank value leaves the old distance in place.
        if (dist != null && dist.trim().length() > 0) {
            this._distance =
                    dist.substring(0, dist.length() <= 3 ? dist.length() : 3) + " mi";
        }
    }

    public void setDistanceDisplay(String bDispDist) {
        this._distanceDisplay = bDispDist;
    }

    public void setShowWatermark(String showWatermark) {
        this._showWatermark = showWatermark;
    }

    public void setCallNumber(String number) {
        this._phoneNumber = number;
    }

    /**
     * Must be called before the first addPlace or replace, because that call sizes the child array
     * from this value.
     */
    public void setMax(int capacity) {
        this._maxCapacity = capacity;
    }

    public void setDescription(String desc) {
        this._description = desc;
    }

    public void setThumbnail(String url) {
        this._thumbUrl = url;
    }

    public byte[] downloadThumbnail() {
        int height = ProjectUtil.getPropertyIconSize();
        // The arguments are (height, width): an icon size of 100 asks for height 75 and width 100.
        return downloadThumbnail((int)(height * IMAGE_HEIGHT_RATIO), height);
    }

    public byte[] reDownloadThumbnail(int h, int w) {
        // Clearing the cached bytes forces the download branch below to run again.
        this._thumbnail = null;
        return downloadThumbnail(h, w);
    }

    public byte[] downloadThumbnail(int height, int width) {
        // Downloads when a URL is set and the cached bytes are missing or under 100 bytes, so a
        // very short stored response counts as no image. For height 75 and width 100 the request
        // is the thumbnail URL plus "&height=75&width=100&quality=0.5", and the width part is left
        // out when width is 0 or less.
        if (this._thumbUrl != null && (this._thumbnail == null ||
                this._thumbnail.length < 100)) {
            StringBuilder sb = new StringBuilder(this._thumbUrl);
            sb.append("&height=").append(height);
            sb.append((width > 0) ? "&width=" + width : "");
            sb.append("&quality=").append("0.5");

            byte[] rawData = null;
            // Makes at most two attempts and stops at the first response that is not empty.
            for (int i = 0; i < 2; i++) {
                rawData = DataProvider.downloadBitmapBytes(sb.toString());
                if (rawData != null && rawData.length > 0){
                    break;
                }
            }

            // A response of 1 to 10 bytes is not kept and falls back to the placeholder, just like
            // no response.
            if (rawData != null && rawData.length > 10) {
                this._thumbnail = rawData;
            } else {
                // fall back to the placeholder image
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The placeholder is scaled to the requested size only when both sizes are
                // positive; otherwise it is encoded at its own size.
                if (width > 0 && height > 0) {
                    Bitmap b2 = Bitmap.createScaledBitmap(ProjectUtil.NO_PHOTO,
                            width, height, false);
                    b2.compress(Bitmap.CompressFormat.PNG, 100, baos);
                } else {
                    ProjectUtil.NO_PHOTO.compress(Bitmap.CompressFormat.PNG, 
                            100, baos);
                }

                this._thumbnail = baos.toByteArray();
            }
            // Callers get the raw download result, which is null or short in the fallback case,
            // while the placeholder bytes go only to _thumbnail for getThumbnail.
            return rawData;
        } else if (this._thumbUrl == null) {
            // Sets a default image endpoint when no URL is set. The recursive call then takes the
            // first branch, because the URL is no longer null, so it recurses only once.
            setThumbnail(DataProvider._baseUrl + "PropertyImage.action?");
            return downloadThumbnail(height, width);
        }

        // Reached when bytes of 100 or more are already cached, which skips the download.
        return this._thumbnail;
    }

    /**
     * Uses the same caching as setDisclaimerLogo, but with no size suffix and no limit on how many
     * icons are kept.
     */
    public void setMapIcon(String url) {
        this._myMapIcon = url;
        if (url != null && !_mapIcons.containsKey(url)) {
            Bitmap marker = DataProvider.downloadBitmap((url));
            if (marker != null) {
                _mapIcons.put(url, marker);
            }
        }
    }

    /**
     * Formats only plain digit strings, so "250000" becomes "$250,000". Text that already holds
     * '$' or ',' is returned unchanged. Text that does not parse, such as "250000.50", is logged
     * and also returned unchanged. The price must not be null.
     */
    protected String formatAsCurrency(String price) {
        String lPrice = price;
        if (price.indexOf('$') < 0 && price.indexOf(',') < 0) {
            try {
                String sTemp = _dollarFormat.format(Long.parseLong(lPrice));
                // The first character of the formatted text, which is the pattern's "$", is
                // swapped for "$", so "$250,000" comes out.
                lPrice = "$" + sTemp.substring(1);
            } catch (Exception ex) {
                CrashReporter.Log("Exception converting currency " +
                        CrashReporter.getStackTrace(ex));
            }
        }
        return (lPrice);
    }

    public String getThumbnailUrl() {
        return this._thumbUrl;
    }

    public Bitmap getMapIcon() {
        return _mapIcons.get(this._myMapIcon);
    }

    /**
     * Returns capacity, not the filled count; addPlace uses this to tell folder children (more
     * than 1) from single places.
     */
    public int getTotalPlaces() {
        return this._maxCapacity;
    }

    public String getCallNumber() {
        return this._phoneNumber == null ? "" : this._phoneNumber;
    }

    public Bitmap getThumbnail() {
        // Decodes the stored bytes again on every call. If BitmapFactory cannot decode them, it
        // returns null.
        if (this._thumbnail == null || this._thumbnail.length <= 0) {
            return null;
        }
        Bitmap result =
                BitmapFactory.decodeByteArray(this._thumbnail, 0, this._thumbnail.length);
        return (result);
    }

    public double getLatitude() {
        return this._latitude;
    }

    public double getLongitude() {
        return this._longitude;
    }

    public String getPrice() {
        // The price comes from the display attributes, not from _price, so a value set through
        // setPrice is not returned here.
        if (this.displayAttr != null) {
            return this.displayAttr.getDisplayPrice();
        } else {
            return "";
        }
    }

    public String getDescription() {
        return (this._description == null ? "" : this._description);
    }

    public String getStreet() {
        return this._street == null ? "" : this._street;
    }

    public String getState() {
        return this._state == null ? "" : this._state;
    }

    public String getZip() {
        return this._zip == null ? "" : this._zip;
    }

    public String getCity() {
        return this._city == null ? "" : this._city;
    }

    public String getUnit() {
        return this._unit;
    }

    public String getAddress() {
        // Reads the raw fields, so a null city, state or zip shows up as "null", and a null street
        // makes the StringBuilder constructor throw. The result has the form "street\ncity, state
        // zip".
        StringBuilder sb = new StringBuilder(this._street);
        sb.append("\n").append(this._city).append(", ");
        sb.append(this._state).append(" ");
        sb.append(this._zip);
        return sb.toString();
    }

    public String getLister() {
        return this._lister == null ? "" : this._lister;
    }

    public String getDisclaimer() {
        return this._disclaimer == null ? "" : this._disclaimer;
    }

    public Bitmap getDisclaimerLogo() {
        return _disclaimerLogos.get(this._recipLogoUrl);
    }

    public String getDisclaimerLogoURL() {
        return this._recipLogoUrl;
    }

    public String getDistance() {
        return this._distance == null ? "" : this._distance;
    }

    public String getDistanceDisplay() {
        return this._distanceDisplay == null ? "" : this._distanceDisplay;
    }

    public String getShowWatermark() {
        return this._showWatermark == null ? "" : this._showWatermark;
    }

    public boolean hasImages() {
        return (this._imageList != null && !this._imageList.isEmpty());
    }

    public int getImageCount() {
        return this._imageList == null ? 0 : this._imageList.size();
    }

    public String getImageUrl(int no) {
        String url = null;
        // Returns null when there is no list or the index is at or past its end. A negative index
        // is not guarded, and the list's get throws for it.
        if (this._imageList != null && this._imageList.size() > no) {
            url = this._imageList.get(no);
        }

        return url;
    }
}
