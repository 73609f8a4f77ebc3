package com.valredor.j2eeconnector;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
  * This object is responsible for allocating connections to the client.
  * It mediates between connection requests and the creation of physical
  * connections to the underlying EIS.  It simply creates a managed
  * connection for each connection request.
  */
public class CwConnectionManager implements ConnectionManager, Serializable {
  /**
   * No pooling: every call creates a new managed connection with no Subject and returns one new
   * handle on it.
   */
  public Object allocateConnection( ManagedConnectionFactory mcf,
                                    ConnectionRequestInfo cri ) throws ResourceException {
    ManagedConnection mc = mcf.createManagedConnection( null, cri );
    return mc.getConnection( null, cri );
  }
  
  /**
   * All instances are equal, which matches the constant hashCode. Factories that differ only in
   * their default manager therefore compare equal.
   */
  public boolean equals( Object obj ) {
    return obj instanceof CwConnectionManager;
  }
  
  public int hashCode() {
    return 1;
  }
}
