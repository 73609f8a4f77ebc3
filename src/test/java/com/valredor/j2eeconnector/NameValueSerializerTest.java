/*
 * Pins the cwra/namevalue text format in both directions, using a NameValueSerializer built with
 * null and records from CwRecordFactory. As used here, a record is written as a version line, its
 * type and verb on separate lines, typed name=value lines, and end:. A nested value is announced
 * as obj:name=count and followed by that many records. Unsupported values, an indexed record at
 * the top level, a zero child count and unknown versions must raise ResourceException.
 */
package com.valredor.j2eeconnector;

import static org.junit.Assert.*;

import java.util.Date;

import javax.resource.ResourceException;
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
    public void recordsAreWrittenAndReadInTheNameValueFormat() throws Exception {
        MappedRecord customer = m_records.createMappedRecord( "Customer:Create" );
        MappedRecord address = m_records.createMappedRecord( "Address:Create" );
        address.put( "city", "Lyon=69" );
        customer.put( "address", address );
        // The value's own '=' is written unescaped. The platform line separator is turned into \n
        // before comparing, so the test passes on any OS.
        assertEquals( "1.0\nCustomer\nCreate\nobj:address=1\nAddress\nCreate\nstr:city=Lyon=69\nend:\nend:\n",
                      m_serializer.serializeRecord( customer ).replace( System.lineSeparator(), "\n" ) );

        // The record name Customer:Update is built from the type and verb lines. The extra line
        // note adds no field, as the size of 1 shows, and the second Order has no fields.
        CwMappedRecord read = (CwMappedRecord) m_serializer.deserializeRecord(
            "1.0\nCustomer\nUpdate\nnote\nobj:orders=2\nOrder\nCreate\nstr:id=1\nend:\nOrder\nCreate\nend:\nend:\n" );
        assertEquals( "Customer:Update", read.getRecordName() );
        CwIndexedRecord orders = (CwIndexedRecord) read.get( "orders" );
        assertEquals( 2, orders.size() );
        assertEquals( "1", ( (MappedRecord) orders.get( 0 ) ).get( "id" ) );
        assertEquals( 1, read.size() );
    }

    @Test
    public void unsupportedRecordsAndValuesAreRefused() throws Exception {
        MappedRecord record = m_records.createMappedRecord( "Customer:Create" );
        record.put( "since", new Date() );
        assertRefused( record );
        // A child count of 0 is refused with its own message.
        assertEquals( "Invalid child object count: 0",
                      refusal( "1.0\nCustomer\nCreate\nobj:since=0\nend:\n" ).getMessage() );
        // An indexed record cannot be serialized as the top-level record.
        assertRefused( m_records.createIndexedRecord( "Top" ) );
    }

    @Test
    public void unknownFormatVersionIsRefused() {
        // Version 1.1 is well formed but unknown, while x is not a version at all, so the two get
        // different messages.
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

    /**
     * Returns the ResourceException that deserializing text raises; if it parses, an
     * AssertionError quoting the text is thrown.
     */
    private ResourceException refusal( String text ) {
        try {
            m_serializer.deserializeRecord( text );
        } catch ( ResourceException e ) {
            return e;
        }
        throw new AssertionError( "deserialized " + text );
    }
}
