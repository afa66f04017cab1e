package com.lorranix.android.model;

/**
 * Manages a given page of data for the current agent.  This object also loads new
 * data when needed
 */
public class PlaceIterator {

    /******************************************************************************
     * Instance Variables
     ******************************************************************************/
    private AbstractPlace _current;

    /**
     * The node is expected to sit under a chain of _parent links up to the root.
     */
    protected PlaceIterator(AbstractPlace node) {
        this._current = node;
    }

    /******************************************************************************
     * Public Methods
     ******************************************************************************/
    /**
     * Returns the current place to wrap
     * @return the current place to wrap
     */
    public AbstractPlace current() {
        return this._current;
    }

    /**
     * Returns true if this is on the top of the list
     * @return true if this is on the top of the list
     */
    public boolean isFirst() {
        // The iterator is first only when every level up to the root is at index 0.
        AbstractPlace parse = this._current;

        while(parse != null) {
            if(parse._myIndex != 0) return false;
            parse = parse._parent;
        }

        return(true);
    }

    /**
     * Returns true if this is on the last
     * page
     * @return true if this is on the last page
     */
    public boolean isLast() {
        AbstractPlace parse = this._current;

        // This compares against the parent's capacity, not its loaded count. _current must not be
        // null.
        while(parse._parent != null) {
            if(parse._myIndex < parse._parent._maxCapacity -1) return false;
            parse = parse._parent;
        }

        return(true);
    }

    /**
     * Moves the iterator forward one node if possible
     */
    public void next() {
        if(this._current._parent == null) {
            return;
        } else if (this._current._parent.placeCount() - 1 > this._current._myIndex) {
            this._current = this._current._parent.getPlace(this._current._myIndex + 1);
        } else if (this._current._parent.getTotalPlaces() - 1 > this._current._myIndex) {
            // The next slot is within capacity but not loaded, so it is fetched first.
            this._current._parent.forwardFill();
            this._current = this._current._parent.getPlace(this._current._myIndex + 1);
        } else {//call next on the parent
            PlaceIterator parentIt = new PlaceIterator(this._current._parent);
            parentIt.next();
            this._current = parentIt.current();
        }

        if(this._current != null && this._current.needsData()) {
            this._current.forwardFill();
        }
        // Landing on a folder moves down to its first child.
        if(this._current != null && this._current.placeCount() > 0) {
            this._current = this._current.getPlace(0);
        }
    }

    public void previous() {
        if(this._current._parent == null) {
            return;
        } else if (this._current._myIndex > 0) {
            //fill may be needed
            if(this._current._parent.getPlace(this._current._myIndex -1) == null) {
                this._current._parent.reverseFill();
            }
            this._current = this._current._parent.getPlace(this._current._myIndex -1);
        } else {
            //call previous on the parent
            PlaceIterator parentIt = new PlaceIterator(this._current._parent);
            parentIt.previous();
            this._current = parentIt.current();
        }

        // There are no null checks here, so the slot reached must be loaded.
        if(this._current.needsData()) {
            this._current.reverseFill();
        }

        // Landing on a folder moves down to its last slot, which reverseFill loads.
        if(this._current.placeCount() > 0) {
            this._current = this._current.getPlace
                    (this._current.getTotalPlaces() - 1);
        }
    }

}
