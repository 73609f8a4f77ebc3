/*
 * Runs the adapter's jobs end to end against an access engine that IcsStandIn starts in this JVM
 * on a loopback port and that echoes each input back. A class rule provides a temporary folder for
 * the IOR files. One shared engine is started before the tests and stopped after them, and most
 * tests use it. The tests on connect failures and lost sessions start engines of their own on
 * separate IOR files. The helper factory builds a managed connection factory for a given IOR file
 * and password, always for user admin with at most five connections, and thrown asserts that a
 * call fails with a given exception type and returns that exception for further checks.
 */
package com.valredor.j2eeconnector;

import static org.junit.Assert.*;

import com.valredor.j2eeconnector.specs.CwConnectionSpec;
import com.valredor.j2eeconnector.specs.CwInteractionSpec;
import com.valredor.standin.IcsStandIn;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.CommException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapterInternalException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.ORB;

/**
 * The jobs of the adapter, run as an application and an application server run them, against
 * the stand-in ICS on a free loopback port.
 */
public class AdapterJobsTest {

    /**
     * JUnit creates this folder before startIcs runs and deletes it after stopIcs, so the IOR
     * files last only for the run of this class.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    /**
     * Path of the shared engine's IOR file, set once in startIcs and read by connectionFactory.
     */
    private static String s_iorFile;
    private static ORB s_ics;

    @BeforeClass
    public static void startIcs() throws Exception {
        s_iorFile = new File( s_folder.getRoot(), "valredor.ior" ).getPath();
        s_ics = startIcs( s_iorFile );
    }

    @AfterClass
    public static void stopIcs() {
        stopIcs( s_ics );
    }

    /**
     * The engine accepts only user admin with the password that connectionFactory uses, and hosts
     * only CustomerSync, so a call to OrderSync fails.
     */
    private static ORB startIcs( String iorFile ) throws Exception {
        return IcsStandIn.start( iorFile, "admin", "secret", new String [] { "CustomerSync" } );
    }

    /**
     * shutdown(true) blocks until requests in progress finish, then destroy releases the ORB.
     */
    private static void stopIcs( ORB ics ) {
        ics.shutdown( true );
        ics.destroy();
    }

    /**
     * The maximum of 5 is read back in metaDataDescribesAdapterConnectionAndEis; the ORB class
     * names select the same JDK ORB that the engine runs on.
     */
    private static CwManagedConnectionFactory factory( String iorFile, String password ) throws Exception {
        CwManagedConnectionFactory mcf = new CwManagedConnectionFactory();
        mcf.setIorFilename( iorFile );
        mcf.setUserName( "admin" );
        mcf.setUserPassword( password );
        mcf.setMaxConnections( new Integer( 5 ) );
        mcf.setORBClassName( "com.sun.corba.se.impl.orb.ORBImpl" );
        mcf.setORBSingletonClassName( "com.sun.corba.se.impl.orb.ORBSingleton" );
        return mcf;
    }

    private static ConnectionFactory connectionFactory() throws Exception {
        return (ConnectionFactory) factory( s_iorFile, "secret" ).createConnectionFactory();
    }

    private static MappedRecord customer( RecordFactory records, String recordName ) throws Exception {
        MappedRecord customer = records.createMappedRecord( recordName );
        customer.put( "name", "Ann Lee" );
        return customer;
    }

    /**
     * Runs call and returns its exception cast to type. An exception of another type fails the
     * assert, with its text in the message. A call that completes normally raises AssertionError
     * naming the expected type.
     */
    private static <T extends Exception> T thrown( Class<T> type, Call call ) {
        try {
            call.run();
        } catch ( Exception e ) {
            assertTrue( "got " + e, type.isInstance( e ) );
            return type.cast( e );
        }
        throw new AssertionError( "no " + type.getSimpleName() );
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to thrown, which Runnable would not
     * allow.
     */
    interface Call {
        void run() throws Exception;
    }

    /** Records the connection events it hears. */
    static class Listener implements ConnectionEventListener {
        /**
         * Only closed and error events are kept, in the order heard; the three transaction
         * callbacks record nothing.
         */
        final List<ConnectionEvent> m_events = new ArrayList<ConnectionEvent>();
        public void connectionClosed( ConnectionEvent e ) { m_events.add( e ); }
        public void connectionErrorOccurred( ConnectionEvent e ) { m_events.add( e ); }
        public void localTransactionStarted( ConnectionEvent e ) { }
        public void localTransactionCommitted( ConnectionEvent e ) { }
        public void localTransactionRolledback( ConnectionEvent e ) { }
    }

    /** A connection spec of the application's own, with the same bean properties. */
    public static class AppSpec implements ConnectionSpec {
        /**
         * Not a CwConnectionSpec. connectionsLogInWithTheRequestedUser expects the factory to read
         * the user and password of any spec through these two getters.
         */
        public String getUserName() { return "admin"; }
        public String getUserPassword() { return "secret"; }
    }

    /**
     * Connection factories made from managed factories with equal settings must be equal, and a
     * different password makes them unequal. A maximum of zero connections is refused. Without a
     * connection manager, each getConnection must be backed by its own managed connection. With a
     * server-style manager, the spec's user and password must reach the manager as an equal
     * CwConnectionRequestInfo.
     */
    @Test
    public void setUpCreatesFactoriesThatUseTheirConnectionManager() throws Exception {
        CwManagedConnectionFactory mcf = factory( s_iorFile, "secret" );
        assertEquals( mcf.createConnectionFactory(), connectionFactory() );
        assertNotEquals( mcf.createConnectionFactory(), factory( s_iorFile, "other" ).createConnectionFactory() );
        thrown( ResourceException.class, () -> mcf.setMaxConnections( new Integer( 0 ) ) );
        ConnectionFactory standalone = (ConnectionFactory) mcf.createConnectionFactory();
        assertNotSame( ( (CwConnection) standalone.getConnection() ).getManagedConnection(),
                       ( (CwConnection) standalone.getConnection() ).getManagedConnection() );

        List<ConnectionRequestInfo> requests = new ArrayList<ConnectionRequestInfo>();
        // Wraps a CwConnectionManager so the ConnectionRequestInfo the factory hands over is
        // captured, as an application server's manager would see it.
        ConnectionManager server = new ConnectionManager() {
            public Object allocateConnection( ManagedConnectionFactory f, ConnectionRequestInfo cri )
                  throws ResourceException {
                requests.add( cri );
                return new CwConnectionManager().allocateConnection( f, cri );
            }
        };
        ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory( server );
        cf.getConnection( new CwConnectionSpec( "admin", "secret" ) ).close();
        // The list holds a new instance, so this passes only if CwConnectionRequestInfo compares
        // by content.
        assertEquals( Arrays.asList( new CwConnectionRequestInfo( "admin", "secret" ) ), requests );
    }

    /**
     * Besides checking the session user, this test looks through the process's open file
     * descriptors under /proc to make sure the IOR file was closed after it was read.
     */
    @Test
    public void connectionsLogInWithTheRequestedUser() throws Exception {
        Connection conn = connectionFactory().getConnection();
        assertEquals( "admin", conn.getMetaData().getUserName() );
        String ior = new File( s_iorFile ).getCanonicalPath();
        // Each entry in /proc/self/fd is a link to an open file; getCanonicalPath resolves it, so
        // it can be compared with the IOR path.
        for ( File fd : new File( "/proc/self/fd" ).listFiles() ) {
            assertNotEquals( "IOR file left open", ior, fd.getCanonicalPath() );
        }
        conn.close();

        // The factory holds a wrong password, yet both connections open: a CwConnectionSpec or the
        // application's own AppSpec supplies the right credentials, and these take the place of
        // the factory's.
        ConnectionFactory cf = (ConnectionFactory) factory( s_iorFile, "wrong" ).createConnectionFactory();
        cf.getConnection( new CwConnectionSpec( "admin", "secret" ) ).close();
        cf.getConnection( new AppSpec() ).close();
        // The password getter returns null, so the factory's right password is expected to be
        // used, and the wrong one the spec was built with is ignored.
        CwConnectionSpec noPassword = new CwConnectionSpec( "admin", "wrong" ) {
            public String getUserPassword() { return null; }
        };
        connectionFactory().getConnection( noPassword ).close();
        // A wrong password in the spec is not replaced by the factory's, so the refused login
        // surfaces as EISSystemException.
        thrown( EISSystemException.class, () -> connectionFactory().getConnection( new CwConnectionSpec( "admin", "wrong" ) ) );
    }

    /**
     * Each connect failure has its own type. A refused login gives EISSystemException, an IOR file
     * that does not exist gives ResourceAdapterInternalException, and an engine that cannot be
     * reached gives CommException.
     */
    @Test
    public void connectingReportsEachFailure() throws Exception {
        thrown( EISSystemException.class,
                () -> ( (ConnectionFactory) factory( s_iorFile, "wrong" ).createConnectionFactory() ).getConnection() );
        String missing = new File( s_folder.getRoot(), "missing.ior" ).getPath();
        thrown( ResourceAdapterInternalException.class,
                () -> ( (ConnectionFactory) factory( missing, "secret" ).createConnectionFactory() ).getConnection() );

        CwManagedConnectionFactory defaultOrb = factory( s_iorFile, "secret" );
        // This puts back the factory's default ORB class in place of the JDK ORB the engine runs
        // on, and the connection is expected to fail.
        defaultOrb.setORBClassName( new CwManagedConnectionFactory().getORBClassName() );
        thrown( CommException.class, () -> ( (ConnectionFactory) defaultOrb.createConnectionFactory() ).getConnection() );

        String stoppedIor = new File( s_folder.getRoot(), "stopped.ior" ).getPath();
        // The engine is started and stopped again, so the IOR file exists but names an endpoint
        // that no longer answers.
        stopIcs( startIcs( stoppedIor ) );
        thrown( CommException.class,
                () -> ( (ConnectionFactory) factory( stoppedIor, "secret" ).createConnectionFactory() ).getConnection() );
    }

    /**
     * The input holds a nested record, a two-entry list, a one-entry list, an empty list, and a
     * note with CR, LF and a backslash. The round trip through serializing, the echoing engine and
     * deserializing has to keep each of them intact.
     */
    @Test
    public void executeReturnsTheCollaborationsRecord() throws Exception {
        ConnectionFactory cf = connectionFactory();
        RecordFactory records = cf.getRecordFactory();
        MappedRecord in = customer( records, "Customer:Create" );
        MappedRecord address = records.createMappedRecord( "Address:Create" );
        address.put( "city", "Lyon" );
        in.put( "address", address );
        IndexedRecord orders = records.createIndexedRecord( "Orders" );
        orders.add( records.createMappedRecord( "Order:Create" ) );
        orders.add( records.createMappedRecord( "Order:Create" ) );
        in.put( "orders", orders );
        IndexedRecord phones = records.createIndexedRecord( "Phones" );
        phones.add( records.createMappedRecord( "Phone:Create" ) );
        in.put( "phones", phones );
        in.put( "faxes", records.createIndexedRecord( "Faxes" ) );
        in.put( "note", "Call back\r\nfiles in C:\\new" );

        Connection conn = cf.getConnection();
        Interaction interaction = conn.createInteraction();
        // out is compared with in by equals, so records are expected to compare by name and
        // contents.
        MappedRecord out = (MappedRecord) interaction.execute( new CwInteractionSpec( "CustomerSync:From:Create" ), in );
        assertEquals( "Customer:Create", out.getRecordName() );
        assertEquals( in, out );

        MappedRecord filled = records.createMappedRecord( "Customer:Create" );
        // Given an output record, execute returns true and fills that record instead of returning
        // a new one.
        assertTrue( interaction.execute( new CwInteractionSpec( "CustomerSync:From" ), in, filled ) );
        assertEquals( in, filled );
        conn.close();
    }

    /**
     * Covers the refusals in execute: a spec verb that disagrees with the record's, no verb on
     * either side, an output record of another type, a collaboration the engine does not host, a
     * value the serializer cannot write, and any call after close.
     */
    @Test
    public void executeRefusesWhatTheCollaborationCannotTake() throws Exception {
        ConnectionFactory cf = connectionFactory();
        RecordFactory records = cf.getRecordFactory();
        Interaction interaction = cf.getConnection().createInteraction();
        CwInteractionSpec sync = new CwInteractionSpec( "CustomerSync:From" );

        ResourceException verbs = thrown( ResourceException.class, () -> interaction.execute(
                new CwInteractionSpec( "CustomerSync:From:Update" ), customer( records, "Customer:Create" ) ) );
        assertTrue( verbs.getMessage().startsWith( "Verb specified in InteractionSpec instance (\"Update\")" ) );
        // The record name has no verb part, and setBOVerb(null) clears any verb, so neither the
        // spec nor the record supplies one.
        CwMappedRecord noVerb = (CwMappedRecord) customer( records, "Customer" );
        noVerb.setBOVerb( null );
        assertTrue( thrown( ResourceException.class, () -> interaction.execute( sync, noVerb ) )
                .getMessage().startsWith( "Collaboration verb not found" ) );
        // The engine echoes a Customer record, which cannot be read into the Order:Create output
        // record.
        assertTrue( thrown( ResourceException.class, () -> interaction.execute(
                sync, customer( records, "Customer:Create" ), records.createMappedRecord( "Order:Create" ) ) )
                .getMessage().startsWith( "Collaboration returned record type \"Customer" ) );
        thrown( EISSystemException.class, () -> interaction.execute(
                new CwInteractionSpec( "OrderSync:From" ), customer( records, "Customer:Create" ) ) );
        MappedRecord dated = customer( records, "Customer:Create" );
        // NameValueSerializerTest shows that the serializer refuses a Date value.
        dated.put( "since", new java.util.Date() );
        thrown( ResourceException.class, () -> interaction.execute( sync, dated ) );

        interaction.close();
        assertEquals( "Interaction closed", thrown( ResourceException.class,
                () -> interaction.execute( sync, customer( records, "Customer:Create" ) ) ).getMessage() );
    }

    /**
     * Pins the version strings of the adapter and of the EIS, the maximum of 5 set in factory, and
     * the session user. Auto-commit, local transactions, result set info and XA resources must all
     * throw NotSupportedException.
     */
    @Test
    public void metaDataDescribesAdapterConnectionAndEis() throws Exception {
        ConnectionFactory cf = connectionFactory();
        ResourceAdapterMetaData adapter = cf.getMetaData();
        assertEquals( "1.1.0", adapter.getAdapterVersion() );
        assertEquals( "1.0", adapter.getSpecVersion() );
        assertArrayEquals( new String [] { CwInteractionSpec.class.getName() }, adapter.getInteractionSpecsSupported() );
        assertTrue( adapter.supportsExecuteWithInputAndOutputRecord() && adapter.supportsExecuteWithInputRecordOnly() );

        Connection conn = cf.getConnection();
        assertEquals( "ValreDor InterChange Server", conn.getMetaData().getEISProductName() );
        assertEquals( "3.1.2", conn.getMetaData().getEISProductVersion() );
        ManagedConnection mc = ( (CwConnection) conn ).getManagedConnection();
        assertEquals( 5, mc.getMetaData().getMaxConnections() );
        assertEquals( "admin", mc.getMetaData().getUserName() );

        thrown( NotSupportedException.class, () -> ( (CwConnection) conn ).setAutoCommit( true ) );
        thrown( NotSupportedException.class, () -> conn.getLocalTransaction() );
        thrown( NotSupportedException.class, () -> conn.getResultSetInfo() );
        thrown( NotSupportedException.class, () -> mc.getXAResource() );
        mc.destroy();
    }

    /**
     * Drives a managed connection as a server would: matching by request info, close events on
     * handles, moving a handle with associateConnection, cleanup and destroy.
     */
    @Test
    public void anApplicationServerManagesTheConnections() throws Exception {
        CwManagedConnectionFactory mcf = factory( s_iorFile, "secret" );
        ManagedConnection mc1 = mcf.createManagedConnection( null, null );
        ManagedConnection mc2 = mcf.createManagedConnection( null, new CwConnectionRequestInfo( "admin", "secret" ) );
        assertSame( mc1, mcf.matchManagedConnections( new HashSet( Arrays.asList( mc1 ) ), null, null ) );
        // A request for another user matches neither connection; a null result is the SPI's signal
        // that the server must create a new managed connection.
        assertNull( mcf.matchManagedConnections( new HashSet( Arrays.asList( mc1, mc2 ) ), null,
                                                 new CwConnectionRequestInfo( "guest", "secret" ) ) );

        Listener listener = new Listener();
        mc1.addConnectionEventListener( listener );
        Connection closed = (Connection) mc1.getConnection( null, null );
        // Closing a handle must send listeners CONNECTION_CLOSED with that very handle, and a
        // second close must throw the SPI's IllegalStateException.
        closed.close();
        assertEquals( ConnectionEvent.CONNECTION_CLOSED, listener.m_events.get( 0 ).getId() );
        assertSame( closed, listener.m_events.get( 0 ).getConnectionHandle() );
        thrown( javax.resource.spi.IllegalStateException.class, () -> closed.close() );

        Connection moved = (Connection) mc1.getConnection( null, null );
        // The handle now belongs to mc2, so cleanup of mc1 must leave it usable, while a handle
        // still on mc1 becomes unusable after cleanup.
        mc2.associateConnection( moved );
        mc1.cleanup();
        assertEquals( "admin", moved.getMetaData().getUserName() );
        Connection cleaned = (Connection) mc1.getConnection( null, null );
        mc1.cleanup();
        thrown( javax.resource.spi.IllegalStateException.class, () -> cleaned.getMetaData() );

        // Destroying mc2 makes the handle moved to it unusable, and a second destroy is refused.
        mc2.destroy();
        thrown( javax.resource.spi.IllegalStateException.class, () -> moved.getMetaData() );
        thrown( javax.resource.spi.IllegalStateException.class, () -> mc2.destroy() );
        mc1.destroy();
    }

    /**
     * Restarting the engine on the same IOR file drops the session. The next execute is expected
     * to open a new session without the caller seeing it, and to leave none of the old session's
     * ORB threads running. Once the engine is gone for good, execute throws CommException, and
     * listeners get CONNECTION_ERROR_OCCURRED carrying that same exception.
     */
    @Test
    public void aLostSessionIsOpenedAgainAndALostIcsIsReported() throws Exception {
        String iorFile = new File( s_folder.getRoot(), "restarted.ior" ).getPath();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ORB ics = startIcs( iorFile );
        ConnectionFactory cf = (ConnectionFactory) factory( iorFile, "secret" ).createConnectionFactory();
        Connection conn = cf.getConnection();
        // Threads that exist after connecting but did not exist before are taken to be the first
        // session's ORB threads.
        Set<Thread> orbThreads = new HashSet<Thread>( Thread.getAllStackTraces().keySet() );
        orbThreads.removeAll( before );
        Listener listener = new Listener();
        ( (CwConnection) conn ).getManagedConnection().addConnectionEventListener( listener );
        Interaction interaction = conn.createInteraction();
        CwInteractionSpec spec = new CwInteractionSpec( "CustomerSync:From" );
        MappedRecord in = customer( cf.getRecordFactory(), "Customer:Create" );

        stopIcs( ics );
        ics = startIcs( iorFile );
        assertEquals( in, interaction.execute( spec, in ) );
        // Keeps only those threads that are still alive; the set must end up empty.
        orbThreads.retainAll( Thread.getAllStackTraces().keySet() );
        assertEquals( "threads of the lost session's ORB", new HashSet<Thread>(), orbThreads );

        stopIcs( ics );
        CommException lost = thrown( CommException.class, () -> interaction.execute( spec, in ) );
        assertEquals( ConnectionEvent.CONNECTION_ERROR_OCCURRED, listener.m_events.get( 0 ).getId() );
        assertSame( lost, listener.m_events.get( 0 ).getException() );
    }

    /**
     * Checks that the trace covers creating the managed connection, the login, the locale and the
     * output. The first line must start with day, month, day of month and time as Date.toString
     * writes them, followed by text with a colon separator. A null log writer must stop all
     * output.
     */
    @Test
    public void eachStepIsTracedToTheLogWriterOnly() throws Exception {
        StringWriter log = new StringWriter();
        CwManagedConnectionFactory mcf = factory( s_iorFile, "secret" );
        mcf.setLogWriter( new PrintWriter( log, true ) );
        ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
        Interaction interaction = cf.getConnection().createInteraction();
        CwInteractionSpec spec = new CwInteractionSpec( "CustomerSync:From" );
        // The spec's locale is expected to reach the session and to be traced.
        spec.setCollaborationLocale( "fr_FR" );
        interaction.execute( spec, customer( cf.getRecordFactory(), "Customer:Create" ) );

        String trace = log.toString();
        assertTrue( trace.contains( "method createManagedConnection invoked" ) );
        assertTrue( trace.contains( "Established CORBA session with ValreDor Access Framework" ) );
        assertTrue( trace.contains( "Setting Session Locale: fr_FR" ) );
        assertTrue( trace.contains( "Serialized output received from collaboration" ) );
        String firstLine = trace.substring( 0, trace.indexOf( System.lineSeparator() ) );
        assertTrue( firstLine, firstLine.matches( "\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d .+: .+" ) );

        mcf.setLogWriter( null );
        int length = log.toString().length();
        ( (ConnectionFactory) mcf.createConnectionFactory() ).getConnection().close();
        // No text may be added, so no earlier writer may be held anywhere in the new factory,
        // connection or session.
        assertEquals( length, log.toString().length() );
    }
}
