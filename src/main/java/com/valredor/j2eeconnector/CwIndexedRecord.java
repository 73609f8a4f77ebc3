package com.valredor.j2eeconnector;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**  
  * A simple IndexedRecord implementation within the ValreDor resource
  * adapter, backed by an ArrayList.
  */
public class CwIndexedRecord extends ArrayList implements IndexedRecord {
  /**
   * Name and description are kept apart from the list elements, so they take no part in
   * ArrayList's equals and hashCode.
   */
  private String m_name;
  private String m_description;
  
  /**
   * Package-private, so records are created only from within this package.
   */
  CwIndexedRecord() {
  }
  
  /**
   * Sets the object's name.
   */
  public void setRecordName( String name ) {
    m_name = name;
  }
  
  /**
   * Gets the object's name.
   */
  public String getRecordName() {
    return m_name;
  }
  
  /**
   * Sets a short description of the object.
   */
  public void setRecordShortDescription( String desc ) {
    m_description = desc;
  }
  
  /**
   * Gets a short description of the object.
   */
  public String getRecordShortDescription() {
    return m_description;
  }
}
