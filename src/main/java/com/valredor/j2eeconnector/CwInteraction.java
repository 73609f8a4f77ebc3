package com.valredor.j2eeconnector;

import com.valredor.j2eeconnector.access.AccessFrameworkDriver;
import com.valredor.j2eeconnector.access.CORBAAccessFrameworkDriver;
import com.valredor.j2eeconnector.specs.CwInteractionSpec;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;
import javax.resource.spi.ConnectionEvent;

/** 
  * This object is used by client code to execute a collaboration against the 
  * ValreDor InterChange Server.
  */
public class CwInteraction implements Interaction {
  private CwConnection m_conn;
  private CwManagedConnection m_mc;
  private boolean m_closed;
  
  /**
    * Constructor.
    * @param conn a valid {@link CwConnection} instance.
    */
  CwInteraction( CwConnection conn ) {
    // conn is assumed valid. execute later reads its managed connection without a check.
    this.m_conn = conn;
    m_closed    = false;
  }

  /**
   * Returns the {@link Connection} used to create this Interaction.
   */
  public Connection getConnection() {
  	return m_conn;
  }

  /**
   * Closes the Interaction instance immediately and releases all 
   * Interaction related resources.
   */
  public void close() throws ResourceException {
    // A second close() throws. Clearing m_conn also makes getConnection return null and silences
    // trace.
    checkIfClosed();
    m_conn   = null;
    m_closed = true;
  }

  /**
    * Execute the interaction specified by the InteractionSpec instance.
    * @param ispec an instance of {@link CwInteractionSpec}
    * @param in a non-null {@link Record} instance to use in executing the
    * InterChange Server collaboration represented by the ispec parameter.
    * @param out a {@link MappedRecord} instance into which collaboration
    * output will be placed.
    * @return true if collaboration is executes successfully
    * @throws ResourceException if an error occurs
    */  
  public boolean execute( InteractionSpec ispec, Record in, Record out ) throws ResourceException {
   // Both the result and out must be CwMappedRecord instances. Any other type ends in a
   // ClassCastException.
   Record result = execute( ispec, in );
   
   String resultBoName = ( (CwMappedRecord) result ).getBOName();
   String outBoName = ( (CwMappedRecord) out ).getBOName();
   
   // A result with a null business object name throws NullPointerException here, not a
   // ResourceException.
   if ( !( resultBoName.equals( outBoName ) ) ) {
     throw new ResourceException( "Collaboration returned record type " +
                                  '"' +
                                  resultBoName +
                                  " instead of type " +
                                  '"' +
                                  outBoName +
                                  '"' +
                                  " as was specified for the output record" );
   }
   
   ( (MappedRecord) out ).clear(); 
   ( (MappedRecord) out ).putAll( (MappedRecord) result );
   
   // Always true. Failures are reported only by exceptions.
   return true; 
  }

  /**
    * Execute the interaction specified by the InteractionSpec instance.
    * @param ispec an instance of {@link CwInteractionSpec}
    * @param in a non-null {@link Record} instance to use in executing the
    * InterChange Server collaboration represented by the ispec parameter.
    * @return a {@link MappedRecord} instance with the same business object
    * type as the type of the collaboration's output.
    * @throws ResourceException if an error occurs
    */  
  public Record execute( InteractionSpec ispec, Record in ) throws ResourceException {
    // Checked first, because close() sets m_conn to null and the next statement dereferences it.
    checkIfClosed();
    
    // Create a NameValueSerializer object to handle record serialization.
    NameValueSerializer nameValueSerializer = new NameValueSerializer( m_conn.getLogWriter() );
    
    CwInteractionSpec cwInteractionSpec = (CwInteractionSpec) Util.castThis( ispec, CwInteractionSpec.class );
    
    // Serialize the input record . . .
    String serializedInputRecord = nameValueSerializer.serializeRecord( in );
    
    // Determine the verb to use; if the verb is specified in InteractionSpec,
    // the business object in the input record is updated with it.
    String          colVerb           = extractAndSyncVerb( cwInteractionSpec, in ),
                    colName           = cwInteractionSpec.getCollaborationName(),
                    colPort           = cwInteractionSpec.getCollaborationPort(),
                    serializedCwOut   = null;
    
    try {
      // getManagedConnection returns null once the connection handle is closed, so a handle closed
      // after this interaction was made fails with NullPointerException here.
      AccessFrameworkDriver d = m_conn.getManagedConnection().getDriver();
      
      ( (CORBAAccessFrameworkDriver) d ).setLocale( cwInteractionSpec.getCollaborationLocale() );
      
      // The MIME type tells the driver the format of the serialized input. The verb travels as a
      // separate argument.
      serializedCwOut = d.IexecuteCollaborationExtFmt( colName, 
                                                          colPort, 
                                                          serializedInputRecord, 
                                                          nameValueSerializer.getMimeType(), 
                                                          colVerb );
      trace( "Serialized output received from collaboration:\n" + serializedCwOut );
    } catch ( CommException e ) {
      // Notify listeners that the managed connection is no longer valid.
      m_conn.getManagedConnection().sendEvent( ConnectionEvent.CONNECTION_ERROR_OCCURRED, e, null );
      // Only CommException raises the error event, with no handle attached. The caller still
      // receives the original exception, and other ResourceExceptions pass through without an
      // event.
      throw e;
    }
    
    // Deserialized by the same serializer, and so in the same format, as the input.
    return nameValueSerializer.deserializeRecord( serializedCwOut ); 
  }

  /**
    * Warnings are not supported; always returns null.
    */
  public ResourceWarning getWarnings() {
    return null;
  }

  /**
    * This is a no-op because warnings are not supported.
    */
  public void clearWarnings() {
    return;
  }
  
  private void checkIfClosed() throws ResourceException {
    if ( m_closed ) {
      throw new ResourceException( "Interaction closed" );
    }
  }
  
  /**
    * A utility method for extracting the collaboration verb from the interaction 
    * spec or outbound record, and for making sure that the two match.  If the
    * input record has no verb, it is set to the verb of the interaction spec.
    * @param cwispec an initalized {@link CwInteractionSpec} instance to use as
    * reference.
    * @param in a {@link MappedRecord} instance representing the collaboration's
    * input.  Cannot be null.
    * @return the verb to use in executing the collaboration
    * @throws ResourceException if verb is not found or mismatch is detected.
    */
  private String extractAndSyncVerb( CwInteractionSpec cwispec, Record in ) throws ResourceException {
    // Precedence: the spec's verb wins. The record's verb is used only when the spec has none, and
    // with neither a ResourceException is thrown.
    String colVerb = cwispec.getCollaborationVerb();
    
    String recVerb = ( (CwMappedRecord) in ).getBOVerb();
    
    if ( colVerb != null ) {
      trace( "Retrieved verb to use in executing collaboration from " +
             "InteractionSpec instance: " + colVerb );
      // A record without a verb is changed in place, so the caller's input record carries the
      // spec's verb afterwards.
      if ( recVerb == null ) {
        ( (CwMappedRecord) in ).setBOVerb( colVerb );
      } else 
      if ( !recVerb.equals( colVerb ) ) { // textual comparison of the two verbs
        // The verbs are different the user might be making a mistake... 
        throw new ResourceException( 
           "Verb specified in InteractionSpec instance (" +
           "\"" + colVerb + "\") is different from verb " +
           "specified in input record (\"" + recVerb + "\")" );
      }
      return colVerb;
    }
    if ( recVerb != null ) {
      trace( "Retrieved verb to use in exeucting collaboration from " +
             "input record: " + recVerb );
      return recVerb;
    }
    throw new ResourceException( 
              "Collaboration verb not found. Ensure that a verb " +
              "is specified in either the InteractionSpec instance " +
              "or the input record passed" );
    
  }
  
  /**
    * An internal utility method for trace output.
    */
  private void trace( String text ) {
    // Trace output after close() is dropped, because m_conn is null then.
    if ( m_conn == null ) {
      return;
    }
    Util.trace( this, text, m_conn.getLogWriter() );
  }
}
