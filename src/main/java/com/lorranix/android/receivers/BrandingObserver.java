/*
 * A single shared Observable that pushes each updateValue argument to every registered observer.
 */
package com.lorranix.android.receivers;

import java.util.Observable;

public class BrandingObserver extends Observable {
    private static BrandingObserver ourInstance = new BrandingObserver();

    public static BrandingObserver getInstance() {
        return ourInstance;
    }

    private BrandingObserver() {
    }

    public void updateValue(Object data) {
        synchronized (this) {
            // notifyObservers does nothing unless setChanged has been called first, so the two run
            // together under one lock.
            setChanged();
            notifyObservers(data);
        }
    }
}
