package com.valredor.standin;

import IdlAccessInterfaces.IAccessEngineHelper;
import IdlAccessInterfaces.IAccessEnginePOA;
import IdlAccessInterfaces.ICxAccessError;
import IdlAccessInterfaces.IExecuteCollaborationError;
import IdlAccessInterfaces.IInterchangeAccessSession;
import IdlAccessInterfaces.IInterchangeAccessSessionHelper;
import IdlAccessInterfaces.IInterchangeAccessSessionPOA;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Stand-in for the ICS Access Framework, which cannot be had here: an access engine on the
 * loopback address that logs in one user, hosts the collaborations it is given, and runs each as
 * an echo that returns the business object it receives.
 * <P>
 * Usage: <code>IcsStandIn iorFile userName userPassword collaboration...</code>
 */
public class IcsStandIn extends IAccessEnginePOA {

    private final POA m_poa;
    private final String m_userName;
    private final String m_userPassword;
    private final Set m_collaborations;

    /**
     * One Access Framework session; it lives until the engine closes it.
     */
    class Session extends IInterchangeAccessSessionPOA {

        private String m_locale;

        public String IexecuteCollaborationExtFmt( String collaboration, String port,
                String serializedInput, String mimeType, String verb ) throws IExecuteCollaborationError {
            if ( !m_collaborations.contains( collaboration ) ) {
                throw new IExecuteCollaborationError( "Collaboration \"" + collaboration + "\" is not hosted" );
            }
            // This stub returns the serialized input unchanged and ignores port, MIME type and
            // verb, unlike the interface, whose method executes the collaboration and returns its
            // output.
            return serializedInput;
        }

        public void setLocale( String localeName ) {
            m_locale = localeName;
        }

        public org.omg.CORBA.Object IcreateBusinessObject( String boName ) throws ICxAccessError {
            if ( boName.length() == 0 ) {
                throw new ICxAccessError();
            }
            throw new NO_IMPLEMENT( "The stand-in ICS has no business objects" );
        }
    }

    IcsStandIn( POA poa, String userName, String userPassword, String [] collaborations ) {
        m_poa = poa;
        m_userName = userName;
        m_userPassword = userPassword;
        m_collaborations = new HashSet( Arrays.asList( collaborations ) );
    }

    public IInterchangeAccessSession IgetInterchangeAccessSession( String userName, String password )
          throws ICxAccessError {
        if ( !m_userName.equals( userName ) || !m_userPassword.equals( password ) ) {
            throw new ICxAccessError( "Login refused for user " + userName );
        }
        try {
            return IInterchangeAccessSessionHelper.narrow( m_poa.servant_to_reference( new Session() ) );
        } catch ( org.omg.CORBA.UserException e ) {
            throw new BAD_PARAM( e.toString() );
        }
    }

    public void IcloseSession( IInterchangeAccessSession session ) {
        try {
            m_poa.deactivate_object( m_poa.reference_to_id( session ) );
        } catch ( org.omg.CORBA.UserException e ) {
            throw new BAD_PARAM( e.toString() );
        }
    }

    /**
     * Starts an access engine on a free loopback port and writes its IOR to iorFile.
     * @return the serving ORB; its shutdown stops the engine
     */
    public static ORB start( String iorFile, String userName, String userPassword, String [] collaborations )
          throws Exception {
        Properties props = new Properties();
        props.put( "org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl" );
        props.put( "org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton" );
        props.put( "com.sun.CORBA.ORBServerHost", "127.0.0.1" );
        ORB orb = ORB.init( (String []) null, props );
        POA poa = POAHelper.narrow( orb.resolve_initial_references( "RootPOA" ) );
        poa.the_POAManager().activate();
        IcsStandIn engine = new IcsStandIn( poa, userName, userPassword, collaborations );
        String ior = orb.object_to_string( IAccessEngineHelper.narrow( poa.servant_to_reference( engine ) ) );
        try ( PrintWriter out = new PrintWriter( new FileWriter( iorFile ) ) ) {
            out.println( ior );
        }
        return orb;
    }

    public static void main( String [] args ) throws Exception {
        if ( args.length < 3 ) {
            System.err.println( "Usage: IcsStandIn iorFile userName userPassword collaboration..." );
            System.exit( 2 );
        }
        ORB orb = start( args[ 0 ], args[ 1 ], args[ 2 ], Arrays.copyOfRange( args, 3, args.length ) );
        System.out.println( "Stand-in ICS ready; access engine IOR written to " + args[ 0 ] );
        orb.run();
    }
}
