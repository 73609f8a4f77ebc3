/*
 * Builds a managed connection factory from the IOR file, user name and password given on the
 * command line, and gets a CCI connection factory from it without any connection manager. It then
 * sends one customer record, holding a nested address and a two-entry order list, through the
 * CustomerSync collaboration's From port and prints the record name and contents that come back.
 */
package com.valredor.example;

import com.valredor.j2eeconnector.CwManagedConnectionFactory;
import com.valredor.j2eeconnector.specs.CwInteractionSpec;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.RecordFactory;

/**
 * Runs one collaboration the way an application does without an application server.
 * <P>
 * Usage: <code>RunCollaboration iorFile userName userPassword</code>
 */
public class RunCollaboration {

    public static void main( String [] args ) throws Exception {
        CwManagedConnectionFactory mcf = new CwManagedConnectionFactory();
        mcf.setIorFilename( args[ 0 ] );
        mcf.setUserName( args[ 1 ] );
        mcf.setUserPassword( args[ 2 ] );
        // The JDK's own CORBA ORB classes are named here; AdapterJobsTest expects a CommException
        // on connecting when the factory's default ORB class is left in place.
        mcf.setORBClassName( "com.sun.corba.se.impl.orb.ORBImpl" );
        mcf.setORBSingletonClassName( "com.sun.corba.se.impl.orb.ORBSingleton" );

        ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
        Connection conn = cf.getConnection();

        RecordFactory records = cf.getRecordFactory();
        MappedRecord customer = records.createMappedRecord( "Customer:Create" );
        customer.put( "Name", "Ann Lee" );
        MappedRecord address = records.createMappedRecord( "Address:Create" );
        address.put( "City", "Lyon" );
        customer.put( "Address", address );
        IndexedRecord orders = records.createIndexedRecord( "Orders" );
        // Runs for i = 1 and 2, so the list holds orders with ids A-1 and A-2.
        for ( int i = 1; i <= 2; ++i ) {
            MappedRecord order = records.createMappedRecord( "Order:Create" );
            order.put( "Id", "A-" + i );
            orders.add( order );
        }
        customer.put( "Orders", orders );

        Interaction interaction = conn.createInteraction();
        // The spec names no verb; AdapterJobsTest expects the verb to come from the record, here
        // the Create part of Customer:Create.
        Record out = interaction.execute( new CwInteractionSpec( "CustomerSync:From" ), customer );
        System.out.println( out.getRecordName() + " " + out );

        interaction.close();
        conn.close();
    }
}
