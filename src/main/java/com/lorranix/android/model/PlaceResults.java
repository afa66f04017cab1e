/*
 * Holds one page of search results together with its paging and search state: the last and current
 * page, result size, total count, search type, error flag, application type, parameters, summary
 * text and placeholder image. A caller sets paging up with init before loading, and forwardFill
 * passes this object to DataFacade.nextSearchPage to load the next page. reverseFill does nothing,
 * so these results are only ever filled forward. The copy constructor builds a new Addresses for
 * the copy but shares the parameter map, the strings and the image with the source.
 */
package com.lorranix.android.model;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.Image;

import java.util.Map;

public class PlaceResults extends AbstractPlace implements Cloneable {

    private int _lastPage;
    private boolean _isError;
    private int _searchType;
    private int applicationType;
    private int currentPage;
    private Addresses addresses;
    private int resultSize;
    private int totalProperties;
    private Map<String, String> searchParameters;
    private String summaryText;
    private String searchInfo;
    private Image placeHolderImage;

    /**
     * @param o
     *            The original object we want to clone, from which we will steal the appropriate values for the new object
     *            instance
     */
    public PlaceResults(final PlaceResults o) {
        // The super call must be the first statement in Java, so it runs before the null check
        // below; that check only guards this class's own fields.
        super(o);
        if (o == null) {
            return;
        }
        _lastPage = o._lastPage;
        currentPage = o.currentPage;
        resultSize = o.resultSize;
        totalProperties = o.totalProperties;
        _searchType = o._searchType;
        _isError = o._isError;
        applicationType = o.applicationType;
        // The copy gets its own Addresses built from the source's Addresses, so replacing entries
        // in one result set's addresses object does not go through the shared reference.
        if (o.addresses != null) {
            addresses = new Addresses(o.addresses);
        }
        // The parameter map and placeholder image are shared by reference, so changing the map
        // through either object changes it for both.
        searchParameters = o.searchParameters;
        summaryText = o.summaryText;
        searchInfo = o.searchInfo;
        placeHolderImage = o.placeHolderImage;
    }

    public Image getPlaceHolderImage() {
        return placeHolderImage;
    }

    public void setPlaceHolderImage(Image placeHolderImage) {
        this.placeHolderImage = placeHolderImage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public Addresses getAddresses() {
        return addresses;
    }

    public void setAddresses(Addresses addresses) {
        this.addresses = addresses;
    }

    public void setResultSize(int resultSize) {
        this.resultSize = resultSize;
    }

    public int getResultSize() {
        return resultSize;
    }

    public void setTotalProperties(int totalProperties) {
        this.totalProperties = totalProperties;
    }

    public int getTotalProperties() {
        return totalProperties;
    }

    /**
     * The upper page bound goes into the inherited _maxCapacity, the application type is read
     * again from ProjectUtil, the error flag is cleared, and myCurrentCounter is reset to
     * myCountIndex.
     */
    public void init(final int pageLow, final int pageHigh, final int sType, final int lastPage) {
        _lastPage = lastPage;
        _maxCapacity = pageHigh;
        applicationType = ProjectUtil.getAppType();
        _searchType = sType;
        _isError = false;
        myCurrentCounter = myCountIndex;
    }

    public PlaceResults(final int appType) {
        applicationType = appType;
    }

    /**
     * The application type is taken from ProjectUtil.getAppType(), as it is again in init.
     */
    public PlaceResults() {
        this(ProjectUtil.getAppType());
    }

    @Override
    public boolean needsData() {
        return false;
    }

    public int getApplicationType() {
        return applicationType;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // This adds no Addresses copy of its own, unlike the copy constructor.
        final Object retVal = super.clone();
        return retVal;
    }

    public Map<String, String> getSearchParameters() {
        return searchParameters;
    }

    public void setSearchParameters(Map<String, String> searchParameters) {
        this.searchParameters = searchParameters;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public String getSearchInfo() {
        return searchInfo;
    }

    public void setSearchInfo(String searchInfo) {
        this.searchInfo = searchInfo;
    }

    public void setLastPage(final int last) {
        _lastPage = last;
    }

    public void setSearchType(final int searchType) {
        _searchType = searchType;
    }

    public void setError(boolean set) {
        _isError = set;
    }

    public boolean isError() {
        return _isError;
    }

    /**
     * Unlike setError(boolean), this overload can only turn the flag on.
     */
    public void setError() {
        _isError = true;
    }

    public int getLastPage() {
        return _lastPage;
    }

    public int getSearchType() {
        return _searchType;
    }

    public String getPositionText() {
        // With placeCount() at 3 and getTotalPlaces() at 40 this gives "View 3 of 40".
        return "View " + placeCount() + " of " + getTotalPlaces();
    }

    @Override
    public void forwardFill() {
        // The next page is requested for this same object.
        DataFacade.nextSearchPage(this);
    }

    @Override
    public void reverseFill() {
        // do nothing
    }

}
