package com.valredor.j2eeconnector;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 *
 * CwMappedRecord class models Record as a map (HashMap)
 * of record name and Java Object pairs. <br>
 * The record-name String may be programmatically accessed
 * by using the getRecordName() and setRecordName String accessors.
 * The actual record data is accessed using the java.util.HashMap
 * collection interface inherited by this class.
 * <BR>
 * Currently, this implementation can take as values:
 * <UL>
 * <LI> String:
 * <LI> CwMappedRecord:
 * <LI> CwIndexedRecord:
 * </UL>
 * When a CwMappedRecord instance is used as a top-level
 * argument value in resource-adapter calls (e.g. to
 * Interaction.execute()), the contained name-value pairs
 * are associated with a top-level business object in the
 * ValreDor repository. When a CwMappedRecord instance
 * is used as the value of a single name-value pair, the
 * contained name-value pairs are associated with a single
 * child business object. When a CwIndexedRecordinstance
 * is supplied as the value of a name-value pair, the
 * child records in the CwIndexedRecord are associated
 * with an array of child business objects in the CrosWorlds
 * repository.
 *
 * @see CwIndexedRecord
 */
public class CwMappedRecord
    extends HashMap
    implements MappedRecord {

    // Business Object Name and Verb
    private String m_boName;
    private String m_boVerb;

    // A short description of this Record
    private String m_description;


    ////////// Constructors ////////

    CwMappedRecord( String name ) {
        super();
        // Precondition: name is non-null, since setRecordName calls indexOf on it.
        this.setRecordName( name );
    }


    ////////// Record interface implementation ///////

    /**
     * Set this record's combined BO name and verb
     */
    public void setRecordName( String boNameAndVerb ) {

        // Splits at the first colon only. Example: "Customer:Create" gives name "Customer" and
        // verb "Create"; "A:B:C" gives name "A" and verb "B:C"; "Customer" gives an empty verb.
        int pos = boNameAndVerb.indexOf( ':' );
        if ( pos < 0 ) {
            this.m_boName = boNameAndVerb;
            this.m_boVerb = "";
        }
        else {
            this.m_boName = boNameAndVerb.substring( 0, pos );
            this.m_boVerb = boNameAndVerb.substring( pos + 1 );
        }
    }

    /**
     * Get the BO name and verb of this Record
     */
    public String getRecordName() {

        // The verb is null only after setBOVerb(null). A name set without a colon reads back with
        // a trailing colon, so "Customer" becomes "Customer:".
        String name = this.m_boName;
        if ( this.m_boVerb != null )
            name += ":" + this.m_boVerb;
        return name;
    }

    /**
     * Get the BO Name
     */
    public String getBOName() {
    	return m_boName;
    }

    /**
     * Get the BO Verb
     */
    public String getBOVerb() {
        return m_boVerb;
    }

    /**
     * Set the BO Verb
     */
    public void setBOVerb( String boVerb ) {
        // Changes what getRecordName returns; null drops the ":verb" suffix entirely.
        m_boVerb = boVerb;
    }

    /**
     * Set description for this record.
     */
    public void setRecordShortDescription( String description ) {
        this.m_description = description;
    }

    /**
     * Get the description for this record
     */
    public String getRecordShortDescription() {
        return this.m_description;
    }

} //CwMappedRecord.java
