package com.valredor.j2eeconnector;

import javax.resource.spi.ConnectionRequestInfo;

/** 
  * This is the ValreDor implementation of the Connector specification's
  * {@link ConnectionRequestInfo}, holding a user name and password.
  */

public class CwConnectionRequestInfo implements ConnectionRequestInfo {
  private String m_userName, m_userPassword;
  
  /** 
    * Constructor.
    */
  public CwConnectionRequestInfo( String username, String password ) {
    m_userName     = username;
    m_userPassword = password;
  }

  /**
    * Returns the username used in the request.
    */
  public String getUserName() {
    return m_userName;
  }
  
  /**
    * Returns the password used in the request.
    */
  public String getUserPassword() {
    return m_userPassword;
  }
  
  /**
    * Returns the hash code for this object.
    */
  public int hashCode() {
    // A null field is appended as the text "null". Distinct pairs can collide, e.g. "a"/"bc" and
    // "ab"/"c" both hash "abc". This is allowed because equals still tells them apart.
    return new StringBuffer( "" )
               .append( m_userName )
               .append( m_userPassword )
               .toString()
               .hashCode();
  }
  
  /**
    * Checks to see whether the two objects are the same.
    */
  public boolean equals( Object obj ) {
    if ( !( obj instanceof CwConnectionRequestInfo ) ) {
      return false;
    }
    
    CwConnectionRequestInfo o = ( CwConnectionRequestInfo ) obj;
    
    // Both fields are compared, so equal objects build the same string and get the same hashCode.
    return Util.isEqual( o.m_userName,     m_userName ) &&
           Util.isEqual( o.m_userPassword, m_userPassword );
  }
}
