package com.valredor.j2eeconnector.access;

import com.valredor.j2eeconnector.CwManagedConnectionFactory;

import java.io.PrintWriter;

import javax.resource.ResourceException;

/**
 * A connection to the ValreDor Access Framework, through which a managed connection executes
 * collaborations on the InterChange Server. The <code>init</code> method must be called before all
 * other methods but <code>setLogWriter</code>.
 *
 * @see CORBAAccessFrameworkDriver
 */
public interface AccessFrameworkDriver {

    /**
     * Set writer for logging and tracing
     * @param out The writer to write output to
     */
    void setLogWriter(PrintWriter out);

    /**
     * Initialize this driver with the factory that created it and open a session with the server.
     * @param factory Instance of <code>CwManagedConnectionFactory</code> that initiated this driver
     * @param userName User name of the session
     * @param userPassword Password of the session
     * @throws ResourceException Unable to initialize driver.
     */
    void init(CwManagedConnectionFactory factory, String userName, String userPassword) throws ResourceException;

    /**
     * Closes the session with the server.
     * @throws ResourceException Failed to close server session.
     */
    void close() throws ResourceException;

    /**
     * Executes a collaboration on the server.
     * @param collaboration Name of collaboration to execute
     * @param port Name of collaboration port
     * @param serializedInput The serialized input of the collaboration
     * @param mimeType The MIME type of the input the collaboration
     * @param verb The verb to pass to the collaboration
     * @return The serialized output of the collaboration
     * @throws ResourceException Runtime error while processing request.
     */
    String IexecuteCollaborationExtFmt(String collaboration, String port, String serializedInput,
         String mimeType, String verb) throws ResourceException;
}
