package com.lorranix.android.xml;

/**
 * Marker for images that Image.getImageBitMap keeps in the database image cache, keyed by type.
 */
public interface CacheEnable {

}
