package com.lorranix.android.model;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;

/**
 * Represents the current data access object this is in use.  This is the bridge
 * between the abstraction that the provider and model objects and the search
 * provider that is in use.  This facade is the starting point for all data access
 */
public class DataFacade {

    /*****************************************************************************
     * Static Variables
     *****************************************************************************/
    private static SearchProvider _sobj;

    /**
     * Sets the current data object
     */
    public static void setDataObj(SearchProvider obj) {
         // This provider is shared by every caller. It must be set before any other method here is
         // used.
         _sobj = obj;
    }

    /**
     * Returns the properties of the given place
     * @param place the place whose properties are loaded
     * @param page the number of the page to load
     * @param place1 the index of the place
     * @param search the search type
     * @return the properties matching the search
     */
    protected static Property[] getLocationProperties(AbstractPlace place, int page, int place1, int search) {

        // The provider takes the place index before the page number, which is the reverse of this
        // method's parameters.
        return(_sobj.getLocationView(place, place1, page, search));
    }

    protected static Property getOneProperty(String pid, int search) {

        return(_sobj.getPropertyInformation(pid, search));
    }

    protected static void nextSearchPage(PlaceResults placeResults) {
        // A request is made only while pages remain, and it always asks for the page after the
        // current one.
        if(placeResults.getCurrentPage() < placeResults.getLastPage()) {
            _sobj.search(placeResults.getSearchType(), placeResults.getCurrentPage() + 1,
                    placeResults);
        }

    }

    protected static boolean error() {
        // A null last error also counts as an error, because "".equals(null) is false.
        return(!"".equals(DataProvider.getLastError()));
    }

}
