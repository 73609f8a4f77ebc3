/*
 * Builds CCI records on request: a mapped record whose name is split at its first colon into BO
 * name and verb, or an empty indexed record.
 */
package com.valredor.j2eeconnector;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

public class CwRecordFactory
    implements RecordFactory {


    CwRecordFactory() {

    }

    // RecordFactory implementation:

    public MappedRecord createMappedRecord( String recordName )
          throws ResourceException {

        // A name without a colon gets an empty verb.
        return new CwMappedRecord( recordName );
    }


    public IndexedRecord createIndexedRecord( String recordName )
          throws ResourceException {

        return new CwIndexedRecord();
    }
}
