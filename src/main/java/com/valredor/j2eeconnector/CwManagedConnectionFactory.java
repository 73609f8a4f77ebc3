package com.valredor.j2eeconnector;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 *
 * A factory for creating physical connections to a resource manager
 * and for matching connections based on supplied subject and
 * connectionRequestInfo.
 *
 * This implementation supports the following parameters:
 * <UL>
 * <LI><B>maxConnections</B> - (int) used to define an upper bound on the number of simultaneously active
 * (allocated) connections.</LI>
 * <LI><B>iorFilename</B> - (String) the name of the ValreDor IOR file that's shipped with the
 * InterChange Server. 
 * <LI><B>orbClassName</B> - (String) the class name of the ORB implementation to use.</LI>
 * <LI><B>orbSingletonClassName</B> - (String) the class name of the ORBSingleton implementation to use.</LI>
 * <LI><B>userName</B> - (String) a default username that will be used with the
 * ValreDor InterChange Server.
 * <LI><B>userPassword</B> - (String) a default default password.
 * </UL>
 *
 * The <code>userName</code> and <code>userPassword</code> parameters may also be
 * supplied in the <code>CwConnectionRequestInfo</code> object at runtime.
 *
 * @see com.valredor.j2eeconnector.CwConnectionRequestInfo
 */
public class CwManagedConnectionFactory
    implements ManagedConnectionFactory, Serializable {

    // Serialized data members:
    private String m_iorFilename = "valredor.ior";
    /**
     * Defaults to 100; setMaxConnections accepts only values of 1 or more.
     */
    private Integer m_maxConnections = new Integer( 100 );
    private String m_userName = "admin";
    private String m_userPassword = "null";
    private String m_ORBClassName = "com.visigenic.vbroker.orb.ORB";
    private String m_ORBSingletonClassName = "com.visigenic.vbroker.orb.ORBSingleton";

    // Non-serialized data members:
    private transient PrintWriter m_logWriter;

    /**
     * Constructor.
     * Prepares this ManagedConnectionFactory for use.
     */
    public CwManagedConnectionFactory() {

        // Nothing is written here, because m_logWriter is still null and Util.trace returns at
        // once when the writer is null.
        trace( "constructed" );
    }

    /** Creates a Connection Factory instance. */
    public Object createConnectionFactory() {

        trace( "method createConnectionFactory() invoked" );

        // In a J2EE environment, a connection factory object
        // must be supplied with a ConnectionManager instance that 
        // applications can use as a handle to resource connections.
        // In a non-J2EE environment, we may supply our connection factory
        // with a simple, null ConnectionManager implementation.

        return new CwConnectionFactory( this, null, m_logWriter );
    }

    /** Creates a Connection Factory instance. */
    public Object createConnectionFactory( ConnectionManager conMgr ) {

        trace( "method createConnectionFactory( ConnectionManager ) invoked" );
        return new CwConnectionFactory( this, conMgr, m_logWriter );
    }

    /**
     * Creates a new physical connection to the underlying EIS resource
     * manager. 
     *
     * @param subject caller's security information
     * @param cxReqInfo additional resource adapter specific connection request information.
     * @return ManagedConnection instance.
     */
    public ManagedConnection createManagedConnection( Subject subject,
                                                      ConnectionRequestInfo cxReqInfo )
          throws ResourceException {

        // The subject is not consulted; credentials come only from the request info, or from the
        // factory defaults when none is given.
        trace( "method createManagedConnection invoked" );
        String un = null, up = null;

        // A null request falls back to the default user name and password set on this factory.
        if ( cxReqInfo == null )
            cxReqInfo = new CwConnectionRequestInfo( m_userName, m_userPassword );

        // Precondition: cxReqInfo must be a CwConnectionRequestInfo, or this cast throws
        // ClassCastException.
        un = ( ( CwConnectionRequestInfo )cxReqInfo ).getUserName();
        up = ( ( CwConnectionRequestInfo )cxReqInfo ).getUserPassword();

        // Using the user-name and password values determined above,
        // create a new CwManagedconnection instance.

        return new CwManagedConnection( this,
                                        un, 
                                        up, 
                                        m_logWriter );
    }

    /** Match connections */
    public ManagedConnection matchManagedConnections( Set connectionSet,
                                                      Subject subject,
                                                      ConnectionRequestInfo cxReqInfo )
          throws ResourceException {

        // Returns the first connection in the set whose user name and password both equal the
        // requested ones, with null matching null. Returns null when none match, so the caller
        // creates a new connection. The subject is ignored here too.
        trace( "method matchManagedConnections invoked" );

        String un = null, up = null;

        // Same default rule as createManagedConnection, so a null request matches connections made
        // with the factory defaults.
        if ( cxReqInfo == null )
            cxReqInfo = new CwConnectionRequestInfo( m_userName, m_userPassword );

        // Extract the user info from the cx request info:
        un = ( ( CwConnectionRequestInfo )cxReqInfo ).getUserName();
        up = ( ( CwConnectionRequestInfo )cxReqInfo ).getUserPassword();

        // The existing connection set should contain only
        // CwManagedConnection instances created by this factory.
        java.util.Iterator it = connectionSet.iterator();
        ManagedConnection foundMC = null;
        while ( it.hasNext() ) {
            Object obj = it.next();
            // Entries of other classes in the set are skipped rather than rejected.
            if ( obj instanceof CwManagedConnection == false ) continue;
            CwManagedConnection mc = ( CwManagedConnection )obj;

            String mcUn = mc.getUserName();
            String mcUp = mc.getUserPassword();

            if ( Util.isEqual( un, mcUn ) &&
                 Util.isEqual( up, mcUp ) ) {

                foundMC = mc;
                // When several connections match, set iteration order decides which one is
                // returned.
                break;
            }
        } //while

        if ( foundMC != null )
            trace( "Found managed connection that matches requested parameters: " + foundMC );
        else
            trace( "No existing managed connection matches requested paramters." );

        return foundMC;

    } //matchManagedConnections


    /**
     * Set the log writer for this ManagedConnectionFactory instance.
     * The log PrintWriter is a character output stream to which all
     * logging and tracing messages for this ManagedConnectionfactory 
     * instance will be printed. ApplicationServer manages the association
     * of the PrintWriter with the ManagedConnectionFactory.
     * ApplicationServer should configure the PrintWriter, if the
     * ManagedConnectionFactory supports one, before creating Connection
     * instances. 
     *
     * @param out PrintWriter - an out stream for error logging and tracing.
     */
    public void setLogWriter( PrintWriter out ) {

        // Traced before the assignment, so this message goes to the previous writer, if there is
        // one.
        trace( "method setLogWriter invoked: " + out );
        this.m_logWriter = out;
    }

    /**
     * Get the log writer for this ManagedConnectionFactory instance.
     *
     * @return PrintWriter - an out stream for error logging and tracing
     */
    public PrintWriter getLogWriter() {
        return m_logWriter;
    }


    /**
     * Generate a hash-code value for this ManagedConnectionFactory.
     * This implementation returns a value determined by the
     * connection-parameter values.
     */
    public int hashCode() {

        // Only these four fields feed the hash, matching equals; the ORB class names take part in
        // neither. Example: the defaults give "valredor.ior100admin" followed by the password.
        String s = ""
            + this.getIorFilename()
            + this.getMaxConnections()
            + this.getUserName()
            + this.getUserPassword();

        return s.hashCode();
    }


    /**
     * Two factories with the same IOR file, user, password and maximum are equal even if their ORB
     * class names differ.
     */
    public boolean equals( Object obj ) {

        if ( obj instanceof CwManagedConnectionFactory == false )
            return false;

        CwManagedConnectionFactory mcf = ( CwManagedConnectionFactory )obj;

        return Util.isEqual( mcf.m_iorFilename,     m_iorFilename )
            && Util.isEqual( mcf.m_userName,        m_userName )
            && Util.isEqual( mcf.m_userPassword,    m_userPassword )
            && Util.isEqual( mcf.m_maxConnections,  m_maxConnections );
    }


    /**
     * Set the maximum number of simultaneous managed
     * connections that can be active at any given time.
     */
    public void setMaxConnections( Integer maxConnections ) throws ResourceException {

        // Precondition: maxConnections is non-null. Zero and negative values are rejected, so 1 is
        // the smallest accepted value.
        if ( maxConnections.intValue() <= 0 )
            throw new ResourceException( "Illegal value: " + maxConnections );

        this.m_maxConnections = maxConnections;
        trace( "MaxConnections set: " + this.m_maxConnections );
    }

    /**
     * Get the current setting for the maximum number
     * of managed connections.
     */
    public Integer getMaxConnections() {

        return m_maxConnections;
    }

    /**
     * Set the name of ValreDor IOR file
     */
    public void setIorFilename( String iorFilename ) {

        trace( "IorFilename set: " + iorFilename );
        this.m_iorFilename = iorFilename;
    }

    /**
     * Get the name of ValreDor IOR file.
     */
    public String getIorFilename() {
        return m_iorFilename;
    }


    /**
     * Set a default user-name
     */
    public void setUserName( String userName ) {

        trace( "UserName set: " + userName );
        m_userName = userName;
    }

    /**
     * Get the default user-name.
     */
    public String getUserName() {
        return m_userName;
    }

    /**
     * Set the user-password
     */
    public void setUserPassword( String userPassword ) {

        // The password value itself is never written to the trace.
        trace( "UserPassword set" );
        m_userPassword = userPassword;
    }

    /**
     * Get the user-password.
     */
    public String getUserPassword() {
        return m_userPassword;
    }

    /**
     * Set the class used for the ORB
     */
    public void setORBClassName( String name ) {

        trace( "ORBClassName set: " + name );
        this.m_ORBClassName = name;
    }

    /**
     * Get the class name for our ORB
     */
    public String getORBClassName( ) {
        return m_ORBClassName;
    }


    /**
     * Set the class used for the ORBSingleton
     */
    public void setORBSingletonClassName( String name ) {

        trace( "ORBSingletonClassName set: " + name );
        this.m_ORBSingletonClassName = name;
    }

    /**
     * Get the class name for our ORBSingleton
     */
    public String getORBSingletonClassName( ) {
        return m_ORBSingletonClassName;
    }


    // End of public support for J2EE ManagedConnectionFactory

    // Private utility methods:

    private void trace( String msg ) {

        // Silent while m_logWriter is null, which includes right after deserialization, since the
        // writer is transient.
        Util.trace( this, msg, this.m_logWriter );
    }
} //CwManagedConnectionFactory
