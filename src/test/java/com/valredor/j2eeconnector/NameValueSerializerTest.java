package com.valredor.j2eeconnector;

import static org.junit.Assert.*;

import java.util.Date;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

import org.junit.Test;

/**
 * The cwra/namevalue record format that executing a collaboration rests on.
 */
public class NameValueSerializerTest {

    private final NameValueSerializer m_serializer = new NameValueSerializer( null );
    private final RecordFactory m_records = new CwRecordFactory();

    @Test
    public void recordTreeSurvivesTheRoundTrip() throws Exception {
        MappedRecord customer = m_records.createMappedRecord( "Customer:Create" );
        customer.put( "name", "Ann=Lee" );
        MappedRecord address = m_records.createMappedRecord( "Address:Create" );
        address.put( "city", "Lyon" );
        customer.put( "address", address );
        IndexedRecord orders = m_records.createIndexedRecord( "Orders" );
        for ( String id : new String[] { "1", "2" } ) {
            MappedRecord order = m_records.createMappedRecord( "Order:Create" );
            order.put( "id", id );
            orders.add( order );
        }
        customer.put( "orders", orders );

        String text = m_serializer.serializeRecord( customer );
        assertTrue( text.startsWith( "1.0" + System.lineSeparator() + "Customer" ) );
        CwMappedRecord back = (CwMappedRecord) m_serializer.deserializeRecord( text );

        assertEquals( "Customer:Create", back.getRecordName() );
        assertEquals( customer, back );
        assertTrue( back.get( "address" ) instanceof CwMappedRecord );
        assertTrue( back.get( "orders" ) instanceof CwIndexedRecord );
    }

    @Test
    public void unsupportedRecordsAndValuesAreRefused() throws Exception {
        MappedRecord record = m_records.createMappedRecord( "Customer:Create" );
        record.put( "since", new Date() );
        assertRefused( record );
        record.put( "since", m_records.createIndexedRecord( "Empty" ) );
        assertEquals( "Invalid child object count: 0",
                      refusal( m_serializer.serializeRecord( record ) ).getMessage() );
        assertRefused( m_records.createIndexedRecord( "Top" ) );
    }

    @Test
    public void unknownFormatVersionIsRefused() {
        assertEquals( "Unsupported format version: 1.1",
                      refusal( "1.1\nCustomer\nCreate\nend:\n" ).getMessage() );
        assertEquals( "Invalid format version: x", refusal( "x\n" ).getMessage() );
    }

    private void assertRefused( javax.resource.cci.Record record ) {
        try {
            m_serializer.serializeRecord( record );
            fail( "serialized " + record );
        } catch ( ResourceException expected ) {
        }
    }

    private ResourceException refusal( String text ) {
        try {
            m_serializer.deserializeRecord( text );
        } catch ( ResourceException e ) {
            return e;
        }
        throw new AssertionError( "deserialized " + text );
    }
}
