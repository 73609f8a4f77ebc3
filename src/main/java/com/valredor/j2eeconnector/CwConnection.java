package com.valredor.j2eeconnector;

import java.io.PrintWriter;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.ConnectionEvent;

/**  
  * This object represents a ValreDor application-level connection to the 
  * InterChange Server. 
  */
public class CwConnection implements Connection {
  /**
   * Null once the handle is closed or invalidated. Every validity check in this class tests this
   * field.
   */
  private CwManagedConnection m_mc;
    
  
  /**
    * Constructor.
    * @param mc an instance of {@link CwManagedConnection}
    */
  CwConnection( CwManagedConnection mc ) throws ResourceException {
    this.m_mc = mc;
    trace( "instantiated" );
  }

  /**
    * Returns an interaction instance.
    */
  public Interaction createInteraction() throws ResourceException {
    trace( "createInteraction invoked" ); 
    
    return new CwInteraction( this );  
  }

  /**
    * This method always throws a NotSupportedException because this
    * adapter does not support transactions.
    */
  public void setAutoCommit( boolean autoCommit ) throws NotSupportedException {
    throw new NotSupportedException( "Transactions not supported" );
  }

  /**
    * This method always throws a NotSupportedException because this
    * adapter does not support transactions.
    */
  public boolean getAutoCommit() throws NotSupportedException {
    throw new NotSupportedException( "Transactions not supported" );
  }

  /**
    * Returns this connection's {@link ConnectionMetaData}, which
    * is a generic representation of the data model that this
    * connection represents.
    */
  public ConnectionMetaData getMetaData() throws ResourceException {
    trace( "getMetaData invoked" );
    
    checkIfValid();
    
    // MetaData is an inner class of CwManagedConnection, so it is created through the managed
    // connection and reads that connection's fields.
    return getManagedConnection().new MetaData();
  }

  /**
    * This method always throws a NotSupportException because this
    * adapter does not support ResultSets.
    */
  public ResultSetInfo getResultSetInfo() throws NotSupportedException {
    throw new NotSupportedException( "ResultSet not supported" );
  }

  /**
    * Close this connection and dissociate it from its underlying
    * physical connection.
    */
  public void close() throws ResourceException {
    trace( "close invoked" );
    
    checkIfValid();
    
    // Order matters: the handle is unregistered and listeners are notified while m_mc is still
    // set, and only then is it cleared. A second close() fails in checkIfValid().
    m_mc.removeConnection( this );
    
    m_mc.sendEvent( ConnectionEvent.CONNECTION_CLOSED, null, this );
    
    invalidate();
  }

  /**
    * This method always throws a NotSupportedException because this
    * adapter does not support transactions.
    */
  public LocalTransaction getLocalTransaction() throws NotSupportedException {
    throw new NotSupportedException( "Transactions not supported" );
  }
  
  /////////////////////////////////////////////////////////////////
  // The remaining methods in this class do not "officially" form
  // part of the CCI; they are used by the CW resource adapter to
  // manage the CwConnection instances.
  /////////////////////////////////////////////////////////////////
  
  /**
    * Associates a connection handle to a managed connection.  This method
    * removes this handle from the old managed connection and registers it
    * with the new managed connection.
    */
  void associateConnection( CwManagedConnection mc ) throws ResourceException {
    // Fails on a closed handle. The handle leaves the old managed connection before m_mc is
    // replaced, because m_mc still names the old one here.
    checkIfValid();
    m_mc.removeConnection( this );
    mc.addConnection( this );
    m_mc = mc;
  }
  
  /**
    * Invalidating a connection handle prevents outside clients from using
    * it.  Invalidated handles fail explicitly when used further.
    */
  void invalidate() {
    // Only clears the reference. The managed connection's handle list is left as it is, so callers
    // that need the handle removed do that themselves.
    m_mc = null;
  }
  
  /**
    * Returns the {@link CwManagedConnection} instance on top of which
    * this connection handle is built.
    * @return null if this connection handle has been closed
    */
  CwManagedConnection getManagedConnection() {
    return m_mc;
  }
    
  /** 
    * @return the PrintWriter of the managed connection underlying this
    * connection handle, or null if this connection handle has been closed.
    */
  PrintWriter getLogWriter() {
    // The null check lets tracing still run on a closed handle, passing a null writer instead of
    // dereferencing m_mc.
    return m_mc == null 
           ? null
           : m_mc.getLogWriter();
  }
  
  /**
    * An internal utility method for checking whether this connection
    * handle has been closed or invalidated.
    */
  private void checkIfValid() throws javax.resource.spi.IllegalStateException {
    if ( m_mc == null ) {
      throw new javax.resource.spi.IllegalStateException( "Connection handle is invalid" );
    }
  }
  
  /**
    * An internal utility method for trace output.
    */
  private final void trace( String text ) {
    Util.trace( this, text, getLogWriter() );
  }
}
