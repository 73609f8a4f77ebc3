package com.valredor.j2eeconnector;

import com.valredor.j2eeconnector.specs.CwConnectionSpec;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;

/** 
  * This is the ValreDor implementation of a connection factory.  It 
  * provides a generic way for client code to obtain connections.
  */
public class CwConnectionFactory implements ConnectionFactory, Serializable, Referenceable {
  /**
   * Never null after construction, because a CwConnectionManager is put in when no manager is
   * given.
   */
  private ConnectionManager m_cm;
  private CwManagedConnectionFactory m_mcf;
  private Reference m_reference;
  
  /**
   * Transient, so a deserialized factory has no log writer until setLogWriter is called.
   */
  private transient PrintWriter m_logWriter;
  
  private int m_timeout;
  
  /**
    * Constructor CW connection factory.
    */
  CwConnectionFactory( CwManagedConnectionFactory mcf,
                       ConnectionManager cm,
                       PrintWriter logWriter ) {
    // The managed connection factory is required. hashCode and both getConnection methods use it
    // without a null check.
    if ( null == mcf ) {
      throw new NullPointerException();
    }
    this.m_mcf = mcf;
    // Without a supplied connection manager, CwConnectionManager is used, which creates a new
    // managed connection for every request.
    this.m_cm  = cm != null 
                 ? cm 
                 : new CwConnectionManager();
    // Only stored and returned through the timeout accessors. Nothing in this class reads it when
    // allocating a connection.
    m_timeout = 60 * 100;
    m_logWriter = logWriter;
    trace( "instantiated" );
  }
  
  /**
    * Use the JavaBeans properties to get a connection.
    * @throws ResourceException if an error occurs while getting
    * the connection.
    */
  public Connection getConnection() throws ResourceException {
    trace( "method getConnection() invoked" );
    
    // No ConnectionRequestInfo is passed, so this call supplies no user name or password of its
    // own.
    return (Connection) m_cm.allocateConnection( m_mcf, null );
  }
  
  /**
   * Each null argument falls back separately to the managed connection factory's value, so a spec
   * may override just one of the two.
   */
  private ConnectionRequestInfo getConnectionRequestInfo( String username, 
                                                          String password ) {
    if ( username == null ) {
      username = m_mcf.getUserName();
    }
    
    if ( password == null ) {
      password = m_mcf.getUserPassword();
    }

    return new CwConnectionRequestInfo( username, password );
  }
                                                          
  /**
    * Returns a connection to the underlying ValreDor InterChange Server.
    * @param spec a {@link CwConnectionSpec} instance.  A null user name or
    * password is replaced by the managed connection factory's value.
    */
  public Connection getConnection( ConnectionSpec spec ) throws ResourceException {
    trace( "method getConnection( ConnectionSpec ) invoked" );
    
    CwConnectionSpec connSpec = (CwConnectionSpec) Util.castThis( spec, CwConnectionSpec.class );
    
    ConnectionRequestInfo cri = getConnectionRequestInfo( connSpec.getUserName(),
                                                          connSpec.getUserPassword() ); 
    return (Connection) m_cm.allocateConnection( m_mcf, cri );
  }
  
  /** 
    * Returns a {@link RecordFactory} instance that is used to derive
    * records for this particular {@link ConnectionFactory} instance.
    */
  public RecordFactory getRecordFactory() throws ResourceException {
    trace( "method getRecordFactory invoked" );
    
    return new CwRecordFactory();
  }
  
  /**
    * Returns the meta-data for this resource adapter.
    */
  public ResourceAdapterMetaData getMetaData() throws ResourceException {
    trace( "method getMetaData invoked" );
    
    return new CwResourceAdapterMetaData();
  }

  /**
    * Sets JNDI reference.  For usage, see Connector specification.
    */
  public void setReference( Reference ref ) {
    this.m_reference = ref;
  }
  
  /**
    * Returns JNDI reference associated with this connection factory.
    */
  public Reference getReference() {
    return m_reference;
  }

  /**
    * Sets connection timeout.  This is an extension
    * of the CCI specification.
    */
  public void setTimeout( int timeOut ) {
    trace( "method setTimeout invoked: " + timeOut );
    
    this.m_timeout = timeOut;
  }
  
  /**
    * Returns connection timeout.  This is an extension
    * of the CCI specification.
    */
  public int getTimeout() {
    return m_timeout;
  }
  
  /**
    * Sets logging object.  This is an extension of the CCI specification.
    */
  public void setLogWriter( PrintWriter logWriter ) {
    trace( "method setLogWriter invoked: " + logWriter );
    m_logWriter = logWriter;
  }
  
  /**
    * Returns logging object.  This is an extension of the CCI specification.
    */
  public PrintWriter getLogWriter() {
    return m_logWriter;
  }
  
  /**
    * Two {@link CwConnectionFactory} instances are considered equal if
    * the {@link CwManagedConnectionFactory} and {@link 
    * ConnectionManager} objects are considered equal.
    */
  public boolean equals( Object obj ) {
    if ( !( obj instanceof CwConnectionFactory ) ) {
      return false;
    }
    // hashCode sums the same two fields, so equal factories get equal hash codes.
    return Util.isEqual( m_mcf, ( (CwConnectionFactory) obj ).m_mcf ) &&
           Util.isEqual( m_cm,  ( (CwConnectionFactory) obj ).m_cm  );
  }
  
  /**
    * Returns the hash code of this object.
    */
  public int hashCode() {
    // Both fields are non-null after construction, so no null check is needed.
    return m_mcf.hashCode() + m_cm.hashCode();
  }
  
  /**
    * This method is an internal method used by this class to facilitate
    * trace output.
    */
  private void trace( String text ) {
    Util.trace( this, text, m_logWriter );
  }
}
