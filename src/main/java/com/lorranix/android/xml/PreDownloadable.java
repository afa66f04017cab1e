package com.lorranix.android.xml;

/**
 * Marker for images whose bitmap may be fetched ahead of display.
 */
public interface PreDownloadable {

}
