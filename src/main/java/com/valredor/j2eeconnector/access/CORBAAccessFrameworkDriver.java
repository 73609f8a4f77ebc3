package com.valredor.j2eeconnector.access;

import IdlAccessInterfaces.IAccessEngine;
import IdlAccessInterfaces.IAccessEngineHelper;
import IdlAccessInterfaces.IInterchangeAccessSession;

import com.valredor.j2eeconnector.CwManagedConnectionFactory;
import com.valredor.j2eeconnector.Util;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.spi.CommException;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ResourceAdapterInternalException;

import org.omg.CORBA.ORB;

/**
 * Implementation of <code>AccessFrameworkDriver</code> that operates by accessing ICS ValreDor Access
 * Framework through CORBA. This allows access to a ValreDor Access Framework server running on a remote system.
 * The <code>init</code> method of this class must be called before all other methods.
 *
 * @see CwManagedConnection
 */
public class CORBAAccessFrameworkDriver implements AccessFrameworkDriver {

    /**
     * Standard property names that ORB.init reads to choose the ORB implementation. They go into
     * the properties passed to ORB.init and are not set as system properties.
     */
    private static final String ORBClassKey = "org.omg.CORBA.ORBClass";
    private static final String ORBSingletonClassKey = "org.omg.CORBA.ORBSingletonClass";

    /**
     * Flag that is true is this instance is already initialized
     */
    private boolean m_initialized = false;

    /**
     * Set once by the constructor. The file is re-read on every (re)connection, so its contents
     * may change between sessions.
     */
    private String m_iorFile;
    private String m_userName;
    private String m_userPassword;
    private String m_ORBClassName;
    private String m_ORBSingletonClassName;
    /**
     * Both are null when no session exists. destroySession always clears them together, and close
     * treats a null m_accessEngine as already closed.
     */
    private IAccessEngine m_accessEngine;
    private IInterchangeAccessSession m_accessSession;
    /**
     * The ORB of the current session, or null. destroySession destroys it, so each (re)connection
     * starts a new one in its place.
     */
    private ORB m_orb;
    private PrintWriter m_logWriter;

    /**
     * Create a new CORBA driver for the ValreDor Access Framework that reads the access engine IOR from the file
     * indicated by <code>iorFile</code>
     * @param iorFile Name of file that contains the access engine object reference
     */
    public CORBAAccessFrameworkDriver(String iorFile) {
        m_iorFile = iorFile;
    }

    /**
     * Initialize this driver with the factory that created it. In addition to initializing internal members, this
     * initiates a session with the server. This method must be the first one call on an instance of this class and
     * may only be called once.
     * @param factory Instance of <code>CwManagedConnectionFactory</code> that initiated this driver
     * @param userName User name of the session, the managed connection's
     * @param userPassword Password of the session, the managed connection's
     * @throws ResourceException Unable to initialize driver.
     * @throws javax.resource.spi.IllegalStateException This instance is already initialized.
     */
    public void init(CwManagedConnectionFactory factory, String userName, String userPassword) throws ResourceException {
        trace("method init invoked");
        if (m_initialized) {
            throw new javax.resource.spi.IllegalStateException("Driver already initialized");
        }
        m_userName = userName;
        m_userPassword = userPassword;
        m_ORBClassName = factory.getORBClassName();
        m_ORBSingletonClassName = factory.getORBSingletonClassName();
        // Set before validateSession, which rejects an uninitialized instance. If the session
        // cannot be established the exception propagates but the flag stays set, so init cannot be
        // repeated and later calls retry the connection instead.
        m_initialized = true;
        validateSession();
    }

    /**
     * Closes the CORBA session.
     * @throws ResourceException Failed to close server session.
     * @throws javax.resource.spi.IllegalStateException CORBA session has already been closed.
     */
    public void close() throws ResourceException {
        trace("method close invoked");
        // Tests only for an open session, not the initialized flag. After close, m_initialized
        // stays true, so a later call that validates the session opens a new one.
        if (m_accessEngine == null) {
            throw new javax.resource.spi.IllegalStateException("Already closed");
        }
        destroySession();
    }

    /**
     * Implements <code>AccessFrameworkDriver.IexecuteCollaborationExtFmt</code>. Transparently creates a new CORBA
     * session if necessary.
     * @param collaboration Name of collaboration to execute
     * @param port Name of collaboration port
     * @param serializedInput String to serialize to input of the collaboration.
     * @param mimeType The MIME type of the input the collaboration
     * @param verb The verb to pass to the collaboration
     * @return The serialized output of the collaboration
     * @throws ResourceException CORBA or ValreDor Access Framework runtime error while processing request.
     * @see com.valredor.j2eeconnector.access.AccessFrameworkDriver#IexecuteCollaborationExtFmt(String,String,String, String, String)
     */
    public String IexecuteCollaborationExtFmt(String collaboration,String port, String serializedInput,
         String mimeType,String verb) throws ResourceException {
        trace("method IexecuteCollaborationExtFmt invoked");
        // Reconnects first if the session was lost. The session is checked only once, so a
        // connection lost between the check and the call below surfaces as CommException without a
        // retry.
        validateSession();
        trace("Executing collaboration \"" + collaboration + "\" with verb = \"" + verb + "\", port = \"" + port +
                "\", and mime-type = \"" + mimeType + "\". Serialized input:\n" + serializedInput);
        try {
            String output = m_accessSession.IexecuteCollaborationExtFmt(collaboration, port, serializedInput, mimeType,
                 verb);
            trace("Collaboration execution complete. Serialized result output returned:\n" + output);
            return output;
        }
        catch (IdlAccessInterfaces.IExecuteCollaborationError e){
            throw new EISSystemException("ValreDor reported an error executing collaboration: " +
                    e.IerrorMessage);
        } catch (org.omg.CORBA.SystemException e) {
            throw new CommException("Failed to complete collaboration execution. CORBA reported error: " + e);
        }
    }

    /**
    * Set the locale of the access session.
    * @throws ResourceException if the Session Locale could not be set
    * For more information on locales, see the documentation for <code>java.util.Locale</code>
    * @param localeName the name of the locale
    */
    public void setLocale(String localeName) throws ResourceException{
      // A CORBA SystemException from the call below is not wrapped and reaches the caller
      // unchecked.
      validateSession();        
      trace("Setting Session Locale: " + localeName + "\n");
      m_accessSession.setLocale(localeName);        
    }

    /**
     * Determine if the Access Framework session is still valid by attempting to create an empty (shell) business
     * object. The <code>ICxAccessFramework</code> must then throw the <code>IcxAccessError</code> exception that
     * indicates the business object name contains one or more invalid characters.
     * @return True if session is still valid, else false.
     */
    private boolean isSessionValid() {
        // No session means invalid, without a remote call.
        if (m_accessSession == null) {
            return false;
        }
        boolean valid = false;
        try {
            // Any reply from the server, even the expected ICxAccessError, shows the session is
            // alive. Only a CORBA SystemException marks it invalid.
            m_accessSession.IcreateBusinessObject("");
            // Reached only if the server accepted the name. This unchecked exception is not caught
            // here and propagates through validateSession to the caller.
            throw new RuntimeException("Unexpectedly created business object ''");
        } catch (IdlAccessInterfaces.ICxAccessError e) {
            valid = true;
        } catch (org.omg.CORBA.SystemException e) {
            trace("CORBA reported an error while validating existing session. Session is invalid. Error: " + e);
        }
        return valid;
    }

    /**
     * (Re)initializes this instance with a CORBA connection to the ValreDor Access Framework. This method should
     * be called whenever the CORBA connection is lost.
     */
    private void initSession() throws ResourceException {
        trace("Establishing new CORBA session with ValreDor Access Framework");
        try {
            // Initialize an ORB handle
            Properties props = new Properties();
            // Allow null strings to be passed in calls to ValreDor
            props.put("vbroker.orb.enableNullString", "true");
            props.put("ORBsendBind", "true");

            // Properties is a Hashtable, so a null class name from the factory throws
            // NullPointerException here, outside the SystemException handler.
            props.put(ORBClassKey, m_ORBClassName);
            props.put(ORBSingletonClassKey, m_ORBSingletonClassName);

            // The cast selects the application overload ORB.init(String[], Properties) rather than
            // the applet one. A new ORB is created on every (re)connection.
            m_orb = ORB.init((String[])null, props);

           trace("Initialized ORB: " + m_orb);
        } catch (org.omg.CORBA.SystemException e) {
            throw new CommException("Failed to initialize ORB. Verify that all necessary classes are available. CORBA reported error: " + e );
        }
        String ior;
        // Open file containing IOR; it is closed again once read
        try (LineNumberReader iorReader = new LineNumberReader(new FileReader(m_iorFile))) {
            // Read IOR - should be only thing in the file - so just do one read
            ior = iorReader.readLine();
            // Only the first line is used and anything after it is ignored. An empty file makes
            // readLine return null.
            trace("Loaded IOR from file: " + m_iorFile);
        } catch (IOException e) {
            throw new ResourceAdapterInternalException("An error occurred while reading access engine IOR from file: " +
                e.getMessage() + ". Verify that IOR  file \"" + m_iorFile + "\" exists.");
        }
        try {
            // Get corresponding org.omg.CORBA.Object from IOR
            m_accessEngine = IAccessEngineHelper.narrow(m_orb.string_to_object(ior));
            if (m_accessEngine == null) {
                // Thrown inside the try but not caught by either handler below, so it reaches the
                // caller unchanged. The same holds for the null-session check.
                throw new ResourceAdapterInternalException("Conversion of IOR to IaccessEngine stub returned a null pointer.");
            }
            trace("Requesting session...");
            // Credentials were given to init by the managed connection and are not re-read on
            // reconnection.
            m_accessSession = m_accessEngine.IgetInterchangeAccessSession(m_userName, m_userPassword);
            trace("Received session: " + m_accessSession);
            if (m_accessSession == null) {
                throw new EISSystemException("Failed to establish a ValreDor Access Framework session. Check user name and password");
            }
        } catch (org.omg.CORBA.SystemException e) {
            throw new CommException("Failed to establish ValreDor Access Framework session due to a CORBA error. Verify that ICS is running. CORBA error: " + e );
        } catch (IdlAccessInterfaces.ICxAccessError e) {
            throw new EISSystemException("Failed to establish ValreDor Access Framework session. ICS reported error: " + e);
        }
        trace("Established CORBA session with ValreDor Access Framework");
    }

    /**
     * Attempts to close with current CORBA session. This will probably fail if the session is really is not valid, but
     * this case is ignored. <code>m_accessEngine</code>, <code>m_accessSession</code> and <code>m_orb</code> will be
     * null when this method completes.
     */
    private void destroySession() {
        if (m_accessEngine == null) {
            trace("Request to destroy existing session ignored. Session does not exist.");
        } else {
            try {
                m_accessEngine.IcloseSession(m_accessSession);
                trace("Destroyed existing CORBA session without incident.");
            } catch (org.omg.CORBA.SystemException e) {
                trace("An error occured destroying existing CORBA session. Ignoring " +
                    " since session is probably invalid. Error: " + e);
            } // fall through - ignore error since session is most likely invalid
        }
        // No matter what, clean up session references and the session's ORB
        m_accessEngine = null;
        m_accessSession = null;
        if (m_orb != null) {
            m_orb.destroy();
            m_orb = null;
        }
    }

    /**
     * Test if the ICS RunTime session is still valid. If not, re-initialize the session.
     * @throws ResourceException Failed to re-initialize server session
     * @throws javax.resource.spi.IllegalStateException Thrown if this instance if not initialized
     */
    private void validateSession() throws ResourceException {
        if (!m_initialized) {
            throw new javax.resource.spi.IllegalStateException("Not initialized");
        }
        trace("Checking if existing CORBA session is valid");
        if (!isSessionValid()) {
            trace("Valid CORBA session does not exist. Must (re)establish");
            // destroySession runs first so stale references are dropped. Its errors are swallowed,
            // so only initSession can make this call fail.
            destroySession();
            initSession();
        } else {
            trace("Existing CORBA session is still valid. Re-using");
        }
    }

    /**
     * Set writer for logging and tracing
     * @param out The write to writer output to
     */
    public void setLogWriter(PrintWriter out) {
        m_logWriter = out;
    }

    /**
     * Invoke Util.trace() as a shortcut
     * @param message Message to write
     */
    private void trace(String message) {
        Util.trace(this, message, m_logWriter);
    }

    /**
     * Invokes <code>close</code> if this instance is ever garbage collected.
     * @throws Exception
     */
    public void finalize() throws Exception {
        close(); // Close CORBA session if not already done
    }

}
