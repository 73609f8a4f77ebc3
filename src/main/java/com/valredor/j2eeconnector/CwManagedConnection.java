package com.valredor.j2eeconnector;

import com.valredor.j2eeconnector.access.AccessFrameworkDriver;
import com.valredor.j2eeconnector.access.CORBAAccessFrameworkDriver;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/** 
  * This is the ValreDor implementation of a Connector specification's
  * ManagedConnection.  It represents a physical connection to the underlying
  * ValreDor InterChange server.
  */
public class CwManagedConnection implements ManagedConnection {
  // Serves as both ManagedConnectionMetaData and
  // ConnectionMetaData.
  class MetaData implements ManagedConnectionMetaData, 
                            ConnectionMetaData {
    
    /**
     * MetaData reads the enclosing connection's fields at call time rather than copying them.
     */
    public String getEISProductName() {
      return ICS_PRODUCT_NAME;
    }

    public String getEISProductVersion() {
      return ICS_VERSION;
    }

    public int getMaxConnections() {
      // Copied from the factory at construction, so later changes to the factory are not seen
      // here.
      return m_maxConnections;
    }

    public String getUserName() {
      return m_userName;
    }
  }
  
  final String ICS_PRODUCT_NAME = "ValreDor InterChange Server";
  final String ICS_VERSION = "3.1.2";
  
  private boolean m_destroyed = false;
  /**
   * sendEvent iterates a clone of this Vector. A listener may therefore add or remove listeners
   * while being notified.
   */
  private Vector m_listeners = new Vector();
  private AccessFrameworkDriver m_accessFrameworkDriver;
  private PrintWriter m_logWriter;
  private String m_userName, m_userPassword;
  private int m_maxConnections;
  /**
   * Handles bound to this managed connection. getConnection and associateConnection add to it, and
   * close and re-association remove from it.
   */
  private Vector m_connectionHandles = new Vector();
  
  /**
    * Constructor (see class comment).
    */
  CwManagedConnection( CwManagedConnectionFactory mcf, 
                       String username, 
                       String password,
                       PrintWriter logWriter ) throws ResourceException {
    m_userName     = username;
    m_userPassword = password;
    m_maxConnections = mcf.getMaxConnections();
    m_logWriter = logWriter;
    
    // The driver gets the log writer before init, so the writer is in place for everything init
    // does.
    try {
      m_accessFrameworkDriver = createAccessFrameworkDriver( mcf );
      m_accessFrameworkDriver.setLogWriter( m_logWriter );
      
      m_accessFrameworkDriver.init( mcf, m_userName, m_userPassword );
      
    } catch ( ResourceException e ) {
      String err =  "A error occurred in the ValreDor adapter  " + 
                    "trying to establish a connection to the InterChange " +
                    "server: " + e; 
      // The message goes to standard output as well as to the log writer, which may be null.
      System.out.println( err );
      trace( err );
      
      // Rethrown unchanged, so a caller never gets a half-built managed connection.
      throw e;
    }
  }
  
  private AccessFrameworkDriver createAccessFrameworkDriver( CwManagedConnectionFactory mcf ) throws ResourceException {
    // The driver is always a CORBAAccessFrameworkDriver. CwInteraction casts to that type and
    // relies on it.
    String iorFileName = mcf.getIorFilename();
    return new CORBAAccessFrameworkDriver( iorFileName );
  }
  
  // This method allows us to abstract the real underlying access
  // framework
  AccessFrameworkDriver getDriver() {
    return m_accessFrameworkDriver;
  }
  
  /**
    * Returns an application-level connection handle on top of this
    * managed connection.
    */
  public Object getConnection( Subject subject, ConnectionRequestInfo cri ) throws ResourceException {
    trace( "method getConnection invoked" );
    
    // A destroyed managed connection hands out no new handles.
    checkIfDestroyed();
    
    CwConnection conn = new CwConnection( this );
    addConnection( conn );
    
    return conn;
  }
  
  /**
    * Closes the managed connection and invalidates all its connection 
    * handles.  Throws if the managed connection was already destroyed.
    */
  public void destroy() throws ResourceException {
    trace( "method destroy invoked" );
    // Shutdown managed connection
    
    // Check if we're already closed... if so, we're in trouble!
    if ( m_destroyed ) {
      // destroy() is not repeatable: a second call throws.
      throw new javax.resource.spi.IllegalStateException( "Managed connection already destroyed" );
    }
    
    // Set before handles are invalidated and the driver closed, so a failure in close() still
    // leaves this object marked destroyed.
    m_destroyed = true;
    
    // Invalidate all active connection handles
    invalidateConnectionHandles();

    m_accessFrameworkDriver.close();
    // Cleared, so getDriver returns null afterwards.
    m_accessFrameworkDriver = null;
  }
  
  /**
    * Cleans up this managed connection without closing the underlying
    * connection; all open connection handles are invalidated.
    */
  public void cleanup() throws ResourceException {
    trace( "method cleanup invoked" );
    
    // Unlike destroy(), the driver stays open and only the handles are invalidated.
    checkIfDestroyed();
    
    invalidateConnectionHandles();
  }
  
  
  /** 
   * This method marks all existing connection handles of this managed
   * connection as invalid.
   */
  private void invalidateConnectionHandles() {
    Vector activeConnections;
    
    // Work on a copy of the connection handles list
    activeConnections = (Vector) m_connectionHandles.clone();
    
    // A copy is iterated, so changes to m_connectionHandles cannot disturb the loop. Handles stay
    // in m_connectionHandles and only lose their reference back to this object.
    Iterator iter = activeConnections.iterator();
    
    while ( iter.hasNext() ) {
      CwConnection conn = (CwConnection) iter.next();
      conn.invalidate();
    }
    
    // Clears the copy only.
    activeConnections.clear();
  }
  
  /**
    * Reassociates an application-level connection handle with this
    * managed connection.
    */
  public void associateConnection( Object conn ) throws ResourceException {
    trace( "method associateConnection invoked" );
    checkIfDestroyed();
    
    // Any other handle type is rejected with an IllegalStateException.
    if ( conn instanceof CwConnection ) {
      ( (CwConnection) conn ).associateConnection( this );
    } else {
      throw new javax.resource.spi.IllegalStateException( "Unsupported connection object: " + conn );
    }
  }
  
  /** 
    * Registers an event listener.  Whenever a connection error occurs,
    * or when a connection handle is closed, registered listeners are
    * notified.
    */
  public void addConnectionEventListener( ConnectionEventListener l ) {
    trace( "method addConnectionEventListener invoked: " + l );
    m_listeners.add( l );
  }
  
  /**
    * Remove a listener from those that will receive notification of
    * connection-level events.
    */
  public void removeConnectionEventListener( ConnectionEventListener l ) {
    trace( "method removeConnectionEventListener invoked: " + l );
    m_listeners.remove( l );
  }
  
  /**
    * Always throws a NotSupportedException.  This adapter does not 
    * support transactions.
    */
  public XAResource getXAResource() throws NotSupportedException {
    trace( "method getXAResource invoked" );
    throw new NotSupportedException( "Transactions not supported" );
  }
  

  /**
    * Always throws a NotSupportedException.  This adapter does not
    * support transactions.
    */ 
  public LocalTransaction getLocalTransaction() throws NotSupportedException {
    trace(  "method getLocalTransaction invoked" );
    throw new NotSupportedException( "Transactions not supported" );
  }
  
  /**
    * Returns meta-data for this managed connection.
    */
  public ManagedConnectionMetaData getMetaData() throws ResourceException {
    trace( "method getMetaData invoked" );
    checkIfDestroyed();
    return new MetaData();
  }
  
  /**
    * Assigns a logging object to this managed connection.
    */
  public void setLogWriter( PrintWriter logWriter ) {
    trace( "method setLogWriter invoked: " + logWriter );
    m_logWriter = logWriter;
  }
  
  /**
    * The logging object used by this managed connection.
    */ 
  public PrintWriter getLogWriter() {
    return m_logWriter;
  }
  
  // This method checks to make sure that the managed 
  // connection is not yet closed
  private void checkIfDestroyed() throws javax.resource.spi.IllegalStateException {
    if ( m_destroyed ) {
      throw new javax.resource.spi.IllegalStateException( "Managed connection is closed" );
    }
  }
  
  /** 
    * A utility for informing listeners of connection-level events.
    */
  void sendEvent( int type, Exception e, CwConnection conn ) {
    ConnectionEvent event;
    
    // Error events carry the exception. Close events carry the handle through conn.
    if ( e == null ) {
      event = new ConnectionEvent( this, type );
    } else {
      event = new ConnectionEvent( this, type, e );
    }
    
    if ( conn != null ) {
      event.setConnectionHandle( conn );
    }
    
    // The clone lets a listener remove itself during notification without a
    // ConcurrentModificationException.
    Iterator listeners = ( (Vector) m_listeners.clone() ).iterator();
    
    while( listeners.hasNext() ) {
      ConnectionEventListener listener = (ConnectionEventListener) listeners.next();
      // Event types other than these two reach no listener.
      switch( type ) {
        case ConnectionEvent.CONNECTION_CLOSED:
          trace( "Notifying listener " + '"' + listener + '"' + " " + 
                 "that connection handle " + '"' + conn + '"' + " " + 
                 "has been closed/invalidated." );
          
          listener.connectionClosed( event );
          break;
        case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
          trace( "Notifying listener " +  '"' + listener + '"' + " " +
                 "that this managed connection is no longer valid due to " + 
                 "an error: " + e );
          
          listener.connectionErrorOccurred( event );
          break;
      }
    }
  }
  
  /**
    * Removes a connection handle from the list, if present.
    */
  void removeConnection( CwConnection conn ) {
    // Removing an absent handle does nothing. Vector.remove matches with equals, which
    // CwConnection does not override, so the match is by identity.
    if ( m_connectionHandles.remove( conn ) ) {
      trace( "Removed connection handle " + '"' + conn + '"' + ". " + 
             m_connectionHandles.size() + " handle(s) remain associated " + 
             "with this managed connection." );
    }
  }
  
  /**
    * Adds a connection handle to this managed connection.
    */
  void addConnection( CwConnection conn ) {
    // No duplicate check: adding the same handle twice keeps two entries.
    m_connectionHandles.add( conn );
    trace( "Added connection handle " + '"' + conn + '"' + ". " + 
           m_connectionHandles.size() + " handle(s) now associated " + 
           "with this managed connection." );
  }
  
  // Returns the username this managed connection was created with.
  String getUserName() {
    return m_userName;
  }
  
  // Returns the password this managed connection was created with.
  String getUserPassword() {
    return m_userPassword;
  }
  
  /**
   * Runs destroy() when the object is finalized.
   */
  public void finalize() throws Exception {
    destroy();
  }
  
  /**
    * An internal utility method for trace output to the log writer
    * of this managed connection.
    */
  private final void trace( String text ) {
    Util.trace( this, text, m_logWriter );
  }
}
