package com.valredor.j2eeconnector;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.resource.spi.ResourceAdapterInternalException;

/**
 *
 * NameValueSerializer instances are used to serialize
 * CwMappedRecord arguments to execute() into a mime-type
 * understood by ValreDor InterChange Server to a single
 * BO with a single-level embedded or hierarchical BO.
 * <BR><BR>
 * This record-format class uses the following
 * data serialization format:
 * <UL>
 * <LI><B>MIME Type:</B> cwra/namevalue </LI>
 * <LI><B>BNF Description:</B>
 *        <PRE>
 *          &lt;CwObject&gt;
 *          &lt;CwObject&gt; :: = &lt;boname&gt;&lt;EOL&gt;
 *                             &lt;boverb&gt;&lt;EOL&gt;
 *                             &lt;tagline&gt;...
 *                             end:&lt;EOL&gt;
 *                             
 *          &lt;tagline&gt; :: = &lt;simpletag&gt; | &lt;objecttag&gt; | &lt;listtag&gt;
 *
 *          &lt;simpletag&gt; :: = str:&lt;name&gt;=&lt;value&gt;&lt;EOL&gt;
 *          &lt;objecttag&gt; :: = obj:&lt;name&gt;=1&lt;EOL&gt;&lt;CwObject&gt;
 *          &lt;listtag&gt;   :: = lst:&lt;name&gt;=&lt;count&gt;&lt;EOL&gt;&lt;CwObject&gt;{[&lt;count&gt;]}
 *         </PRE>
 *        A backslash, line feed or carriage return in a name or string value is written as
 *        \\, \n or \r. An obj: tag with a count above 1 is read as a list too.
 * </LI>
 * </UL>
 */
public class NameValueSerializer {

    /**
     * A null writer turns tracing off.
     */
    public NameValueSerializer( PrintWriter p ) {
        this.m_logWriter = p;
    }

    public String getMimeType() {
        return "cwra/namevalue";
    }

    /**
     * Serialize a CwMappedRecord into a String.
     *
     * @throws ResourceException if unable to serialize the record for any reason
     */
    public String serializeRecord( Record record ) throws ResourceException {

        // Only a CwMappedRecord may be the top-level record. A null record reaches
        // record.getClass() and throws NullPointerException.
        if ( record instanceof CwMappedRecord == false ) {
            throw new ResourceException( 
                "Unsupported top-level record class: "
                + record.getClass().getName()
                + ". Only CwMappedRecord instances are currently supported" );
        }

        trace( "Serializing record \"" + record.getRecordName() + "\"." );

        String data;

        try {

            // Write the mapped record out as text to a local buffer.        
            CharArrayWriter caw = new CharArrayWriter();
            PrintWriter pw = new PrintWriter( caw );
            // The first line is the format version; deserializeRecord rejects any other value.
            pw.println( "1.0" ); // Version

            writeMappedRecord( pw, (CwMappedRecord)record );
        
            // A PrintWriter built on a Writer adds no buffer of its own, so the text is complete
            // here without a flush.
            data = new String( caw.toCharArray() );
            pw.close();
            caw.close();
        }
        catch ( IOException e ) {
            throw new ResourceAdapterInternalException(
                "Unexpected I/O error occurred while serializing record: "
                + e.getMessage() );
        }
            
        trace( "Serialized record \"" + record.getRecordName()
               + "\" to text: \"" + data + "\"" );
          
        return data;
    }


    private void writeMappedRecord( PrintWriter pw, CwMappedRecord record )
          throws ResourceException, IOException {

        // Write out record-name data (BO Name and BO Verb)
        pw.println( record.getBOName() );
        // A null verb is written as the text "null".
        pw.println( record.getBOVerb() );
        
        // Each record is a map of name-value pairs:
        Iterator it = record.entrySet().iterator();
        // HashMap order is unspecified, so attribute lines come out in no fixed order; the reader
        // does not depend on that order.
        while ( it.hasNext() ) {

            Map.Entry entry = ( Map.Entry )it.next();

            if ( entry.getValue() instanceof String ) {

                pw.println( STRING_ATTR_TAG
                            + escape( entry.getKey() )
                            + "="
                            + escape( entry.getValue() ) );
            }
            else if ( entry.getValue() instanceof CwMappedRecord ) {

                // A child record always uses count 1, which the reader takes as a single embedded
                // record.
                pw.println( OBJECT_ATTR_TAG + escape( entry.getKey() ) + "=1" );
                writeMappedRecord( pw, (CwMappedRecord)entry.getValue() );
            }
            else if ( entry.getValue() instanceof CwIndexedRecord ) {
                // The count written is the element count. The list tag keeps an indexed record of
                // one or no elements apart from a single child record.
                CwIndexedRecord ir = (CwIndexedRecord)entry.getValue();

                // Write the container tag and count:
                pw.println( LIST_ATTR_TAG + escape( entry.getKey() ) + "=" + ir.size() );

                // Write each record in the container:
                writeContainer( ir, pw );
            }
            else {
                // Values other than String, CwMappedRecord and CwIndexedRecord stop the whole
                // serialization; a null value also lands here.
                throw new ResourceException(
                    "Unsupported value type for key \"" + entry.getKey()
                    + "\": " + entry.getValue() );
            }
        } //while

        // Write the final data marker:
        pw.println( END_OF_BO_TAG );
    }


    private void writeContainer( CwIndexedRecord cir, PrintWriter pw )
          throws ResourceException, IOException {

        // Write out a tag representing each record in the container:
        for ( int i = 0; i < cir.size(); ++i ) {

            // Elements are written back to back with no tag of their own; the reader relies on the
            // count written before them.
            Object item = cir.get( i );
            if ( item instanceof CwMappedRecord ) {
                writeMappedRecord( pw, (CwMappedRecord)item );
            }
            else {
                throw new ResourceException(
                    "Unsupported element type in indexed record: " + item );
            }
        } //for
    }


    /**
     * Deserialize a CwMappedRecord from a String.
     *
     * @throws ResourceException if unable to deserialize the Record for any reason
     */
    public Record deserializeRecord( String recordData )
          throws ResourceException {

        Record returnRecord = null;
        trace( "Deserializing record from text: \""
               + recordData + "\"" );

        try {
            LineNumberReader lnr
                = new LineNumberReader( new StringReader( recordData ) );

            // Check the namvalue format's version flag:
            String versionString = lnr.readLine();
            double version = 0.0;
            try {
                version = Double.parseDouble( versionString );
            }
            catch ( NumberFormatException e ) {
                throw new ResourceException(
                    "Invalid format version: " + versionString );
            }
            // Example: "1.0" and "1" both parse to 1.0 and are accepted, while "1.1" is rejected.
            if ( version != 1.0 )
                throw new ResourceException(
                    "Unsupported format version: " + version );
                
            // Read the name-value pairs from the BO data buffer.
            returnRecord = readMappedRecord( lnr );
        }
        catch ( IOException e ) {
            throw new ResourceAdapterInternalException(
                "An internal I/O error occurred while deserializing record: "
                + e.getMessage() );
        }

        trace( "Deserialized record: " + returnRecord );

        return returnRecord;
    }


    private CwMappedRecord readMappedRecord( LineNumberReader lnr )
          throws ResourceException, IOException {

        // Read the Business Object Name and Verb
        String boName = lnr.readLine();
        // Name and verb are rejoined with ':' so that CwMappedRecord splits them again; a verb
        // written as empty comes back as empty.
        String boVerb = lnr.readLine();

        // Initialize the new record
        CwMappedRecord record =
            new CwMappedRecord( boName + ":" + boVerb );
        
        // Process the lines of name-value data contained in the BO buffer:
        while ( true ) {
            String inLine = lnr.readLine();

            // Tags are matched by prefix. Lines starting with none of end:, str:, obj: or lst: are
            // skipped silently.
            if ( inLine.startsWith( END_OF_BO_TAG ) ) {
                // Quit when the end-of-Business Object marker is hit:
                break;
            }
            else if ( inLine.startsWith( STRING_ATTR_TAG ) ) {

                // Add the simple-type name-value pair to this record:
                NameValuePair nvp =
                    new NameValuePair( inLine.substring( STRING_ATTR_TAG.length() ) );
                record.put( unescape( nvp.getName() ), unescape( nvp.getValue() ) );
            }
            else if ( inLine.startsWith( OBJECT_ATTR_TAG ) || inLine.startsWith( LIST_ATTR_TAG ) ) {

                // A nested record of some kind is defined
                // in this tag:
                NameValuePair nvp =
                    new NameValuePair( inLine.substring( OBJECT_ATTR_TAG.length() ) );
                Object nestedObject = null;
                // A non-numeric count throws NumberFormatException out of this method.
                int objectCount = Integer.parseInt( nvp.getValue() );

                // A count of 1 under obj: means one embedded record. A count above 1, or any count
                // from 0 under lst:, means a CwIndexedRecord of that many records, read one after
                // another. Other counts are rejected.
                boolean list = inLine.startsWith( LIST_ATTR_TAG );
                if ( objectCount == 1 && !list ) {

                    // This is an embedded child record:
                    nestedObject = readMappedRecord( lnr );
                    record.put( unescape( nvp.getName() ), nestedObject );
                }
                else if ( objectCount > 1 || list && objectCount >= 0 ) {

                    // This is an array/container-type embedded record:
                    nestedObject = new CwIndexedRecord();

                    // Fill up the indexed record with child records:
                    for ( int i = 0; i < objectCount; ++i )
                        ((ArrayList)nestedObject).add( readMappedRecord( lnr ) );

                    // Put the container record in this record:
                    record.put( unescape( nvp.getName() ), nestedObject );
                }
                else {
                    throw new ResourceException( "Invalid child object count: "
                                                 + objectCount );                                         
                }
            }
        } //while

        // Each nested read consumes lines up to and including that child's end: line, so on return
        // the reader sits just after this record's end: line.
        return record;
    }


    /**
     * Writes backslashes and line breaks as escapes, so that a name or value stays on its line.
     */
    private static String escape( Object text ) {
        return String.valueOf( text ).replace( "\\", "\\\\" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
    }

    /**
     * Reads back what escape wrote. A backslash before any other character is kept as it is.
     */
    private static String unescape( String text ) {
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < text.length(); ++i ) {
            char c = text.charAt( i );
            if ( c == '\\' && i + 1 < text.length() && "\\nr".indexOf( text.charAt( i + 1 ) ) >= 0 ) {
                c = text.charAt( ++i );
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append( c );
        }
        return sb.toString();
    }

    private void trace( String msg ) {
        Util.trace( this, msg, this.m_logWriter );
    }
        
    private PrintWriter m_logWriter;

    // Protocol literals and constants:
    
    private static final String END_OF_BO_TAG = "end:";
    /**
     * All three tags are four characters long, which the lst: branch relies on when it strips its
     * prefix with OBJECT_ATTR_TAG.length().
     */
    private static final String STRING_ATTR_TAG = "str:";
    private static final String OBJECT_ATTR_TAG = "obj:";
    private static final String LIST_ATTR_TAG = "lst:";
}
