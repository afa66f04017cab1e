/*
 * Wraps a SortableValueMap of strings in a Serializable holder with get and set access; the
 * no-argument constructor leaves the map null until setMap is called.
 */
package com.lorranix.android.util;

import java.io.Serializable;

/**
 * 
 * Simple wrapper to cover a map
 *
 */
public class IndexWrapper implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  SortableValueMap<String, String> map=null;
  
  public IndexWrapper(SortableValueMap<String, String> map)
  {
    this.map=map;
  }

  public IndexWrapper()
  {
  
  }

  public SortableValueMap<String, String> getMap()
  {
    return map;
  }

  public void setMap(SortableValueMap<String, String> map)
  {
    this.map = map;
  }
}
