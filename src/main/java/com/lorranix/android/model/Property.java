/*
 * Represents one listing, filled either up front or on demand: it starts complete or incomplete,
 * and needsData reports true while it is incomplete. Both forwardFill and reverseFill call
 * selfGetData, which takes the search type from the parent search results, fetches a full Property
 * by id through DataFacade and copies its fields into this one, marking it complete or setting the
 * error flag. Details are kept as two-element string arrays: {category, words} in
 * _detailCategories and {key, value} in _propInfoPairs. The display getters turn null fields into
 * empty strings.
 */
package com.lorranix.android.model;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.PropertyData;

import java.util.ArrayList;
import java.util.List;

public class Property extends AbstractPlace {
    /**
     * Each entry is {category, words}; the list is public and can be replaced whole by
     * setPropDetails or selfGetData.
     */
    public List<String[]> _detailCategories = new ArrayList<String[]>();
    private String _unitNum, _beds, _fullBaths, _infoName, _compName, _propertyId, _halfBaths;
    // these are the key/pairs
    public List<String[]> _propInfoPairs = new ArrayList<String[]>();
    private boolean _complete;
    private boolean _isError;
    private PropertyData propertyData;
    private DisplayBlocks displayBlock;
    private String applicationType;

    /**
     * Passing false makes needsData report true until selfGetData succeeds or setComplete(true) is
     * called; the counter is reset to myCountIndex as in PlaceResults.init.
     */
    public Property(final boolean complete) {
        _complete = complete;
        _isError = false;
        myCurrentCounter = myCountIndex;
    }

    public PropertyData getPropertyData() {
        return propertyData;
    }

    public void setPropertyData(PropertyData propertyData) {
        this.propertyData = propertyData;
    }

    /**
     * Of this class's own fields only _halfBaths and _propertyId are taken here; the rest comes
     * from AbstractPlace.copyFrom.
     */
    public void copyFrom(final Property prop) {
        _halfBaths = prop._halfBaths;
        super.copyFrom(prop);
        _propertyId = prop._propertyId;
    }

    @Override
    public boolean needsData() {
        return !_complete;
    }

    public void setComplete(final boolean complete) {
        _complete = complete;
    }

    public void setInfoDisplayName(final String infoname) {
        _infoName = infoname;
    }

    public void setId(final String id) {
        _propertyId = id;
    }

    public void setCompDisplay(final String compname) {
        _compName = compname;
    }

    public void setBasicInfo(final String bed, final String full, final String half, final String price) {
        _beds = bed;
        // The price goes into the inherited _price, which getPrice below does not read.
        _price = price;
        _fullBaths = full;
        _halfBaths = half;
    }

    public void setUnit(final String num) {
        _unitNum = num;
    }

    // set the property description by category
    public void setPropertyDescription(final String category, final String words) {
        // Because the field is public, it may have been set to null, so the list is recreated
        // before adding.
        if (_detailCategories == null) {
            _detailCategories = new ArrayList<String[]>();
        }
        _detailCategories.add(new String[] {category, words});
    }

    public void setPropDetails(final List<String[]> detail) {
        // When the list is null the caller's list itself is adopted, so later additions go into
        // the caller's list; otherwise each entry is appended in order.
        if (_detailCategories == null) {
            _detailCategories = detail;
        } else {
            for (int i = 0; i < detail.size(); ++i) {
                _detailCategories.add(detail.get(i));
            }
        }
    }

    public void addKeyValue(final String key, final String value) {
        _propInfoPairs.add(new String[] {key, value});
    }

    public String getInfoHeader() {
        return _infoName == null ? "" : _infoName;
    }

    public String getBasicDisplay() {
        final StringBuilder sb = new StringBuilder();

        // sometimes they have no beds or baths. Is exceptional
        if ((_beds != null && !("0").equals(_beds)) || (_fullBaths != null && !("0").equals(_fullBaths))) {
            sb.append(_beds);
            sb.append(" Beds");
            sb.append(", ");
            // Any non-empty half-bath value only adds a "+"; the half-bath count itself is not
            // shown.
            if (_halfBaths != null && !_halfBaths.equals("")) {
                sb.append(_fullBaths);
                sb.append("+");
            } else {
                sb.append(_fullBaths);
            }
            sb.append(" Baths");
        }
        return sb.toString();
    }

    public String getCompName() {
        return _compName == null ? "" : _compName;
    }

    public String getPropertyId() {
        return _propertyId;
    }

    @Override
    public String getUnit() {
        return _unitNum == null ? "" : _unitNum;
    }

    /**
     * Linear scan: the first pair whose key matches wins if a key is repeated, and null means no
     * pair has that key.
     */
    public String findValueFromKey(final String key) {
        for (int i = 0; i < _propInfoPairs.size(); ++i) {
            final String[] x = _propInfoPairs.get(i);
            if (x[0].equals(key)) {
                return x[1];
            }
        }
        return null;
    }

    // slave price to be displayAttr payload if available
    @Override
    public String getPrice() {
        // The price comes only from displayAttr; with no displayAttr the result is "".
        if (displayAttr != null) {
            return displayAttr.getDisplayPrice();
        }
        return "";

    }

    public PlaceIterator getIterator() {
        return new PlaceIterator(this);
    }

    @Override
    public void forwardFill() {
        // Both directions do the same thing: load this property's own details.
        selfGetData();
    }

    @Override
    public void reverseFill() {
        selfGetData();
    }

    public boolean dataError() {
        return _isError;
    }

    public void clearError() {
        _isError = false;
    }

    public void selfGetData() {
        // Without parent results, -1 is passed to DataFacade as the search type.
        final PlaceResults parent = ProjectUtil.getSearchPlaceResults(this);
        int localIndex = -1;
        if (parent != null) {
            localIndex = parent.getSearchType();
        }
        final Property temp = DataFacade.getOneProperty(_propertyId, localIndex);
        // On failure nothing is copied and _complete keeps its value, so needsData still reports
        // true for an incomplete property.
        if (temp == null || DataFacade.error()) {
            _isError = true;
        } else {
            _isError = false;
            // now copy
            setAddress(temp.getStreet(), temp.getCity(), temp.getState(), temp.getZip());
            setBasicInfo(temp._beds, temp._fullBaths, temp._halfBaths, temp._price);
            setCallNumber(temp._phoneNumber);
            setCompDisplay(temp.getCompName());
            setDisclaimer(temp.getDisclaimer());
            setDistance(temp.getDistance());
            setDistanceDisplay(temp.getDistanceDisplay());
            setInfoDisplayName(temp.getInfoHeader());
            setUnit(temp.getUnit());
            setDisplayAttr(temp.getDisplayAttr());
            displayBlock = temp.displayBlock;
            setPlaceCoordinates(temp.getLatitude(), temp.getLongitude());

            // finish the basic info pairs off
            _detailCategories = temp._detailCategories;

            _propInfoPairs = temp._propInfoPairs;
            _imageList = temp._imageList;
            _recipLogoUrl = temp._recipLogoUrl;
            _showWatermark = temp._showWatermark;
            setBrand(temp.getBrand());
            longIndicators = temp.getLongIndicators();
            propertyData = temp.getPropertyData();
            showListerInBigPhoto = temp.isShowListerInBigPhoto();
            applicationType = temp.applicationType;
            // A description already set on this object is kept; the fetched one fills it only when
            // it is null or empty.
            if (_description == null || _description.equals("")) {
                setDescription(temp.getDescription());
            }
            // Marking complete makes needsData return false, so later fills are no longer
            // required.
            _complete = true;
        }
    }

    public DisplayBlocks getDetailDisplayBlock() {
        return displayBlock;
    }

    public void setDetailDisplayBlock(DisplayBlocks displayBlock) {
        this.displayBlock = displayBlock;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }
}
