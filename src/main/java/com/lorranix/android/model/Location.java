/*
 * A tree node whose children are Property records, fetched through DataFacade for this location's
 * slot in its parent and for the search type of the current PlaceResults, or -1 when there is
 * none. Forward fill appends records from page 0. Reverse fill works out which ten-record page
 * sits at the unfilled tail and writes that page into fixed slots with replace.
 */
package com.lorranix.android.model;

import com.lorranix.android.util.ProjectUtil;

/**
 * Represents a geographical location for the current data source.  Each location
 * has a collection of over-view information and price
 */
public class Location extends AbstractPlace {
    
    public Location(int capacity) {
        super();
        this.setMax(capacity);
        // myCountIndex is still 0 here, so the counter starts at 0 until a parent's addPlace sets
        // both fields.
        this.myCurrentCounter = this.myCountIndex;
    }

    /******************************************************************************
     * Overriden Methods
     ******************************************************************************/
    public boolean needsData() {
        // Any filled slot, including one filled by replace, counts as having data.
        return (this.placeCount() == 0);
    }
    
    public boolean isSingleProperty() {
        return this._maxCapacity == 1;
    }

    public void forwardFill() {
        //fetch data
        PlaceResults pr = ProjectUtil.getSearchPlaceResults(this);
        int start = this._myIndex;
        int type = pr  == null ? -1 : pr.getSearchType();
        
        // Requests page 0 and appends its records after the existing children, and addPlace
        // ignores any that go past capacity.
        Property[] record = DataFacade.getLocationProperties
                            (Location.this, 0, start, type);
        if(record != null && record.length > 0) {
            for (Property p:  record) {
                this.addPlace(p);
            }
        }
    }

    public void reverseFill() {
        // Index of the last ten-record page: a capacity of 25 gives page 2, and a capacity of 30
        // gives 3 minus 1, which is also 2.
        int initPage = this._maxCapacity / 10;
        if(this._maxCapacity % 10 == 0) --initPage;
        
        // step back over pages that are already filled
        int pos = this._maxCapacity - 1;
        // With capacity 25 and slots 24 and 14 filled but slot 4 empty, this steps from page 2
        // down to page 0 and then stops.
        while(pos > 0) {
            if(this.getPlace(pos) != null) {
                --initPage;
                pos -= 10;
            } else break;
        }
        
        PlaceResults pr = ProjectUtil.getSearchPlaceResults(this);
        Property[] properties = DataFacade.getLocationProperties(this, initPage, this._myIndex, 
                pr == null ?  -1 : pr.getSearchType());
        
        if(properties != null && properties.length > 0) {
            // Page p fills slots p*10 onward; replace ignores slots past the array's end.
            int idx = initPage * 10;
            for(Property p: properties) {
                this.replace(idx, p);
                ++idx;
            }
        }
    }

}
