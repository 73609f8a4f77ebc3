package com.valredor.j2eeconnector;

import javax.resource.cci.ResourceAdapterMetaData;

public class CwResourceAdapterMetaData
    implements ResourceAdapterMetaData {

    // ResourceAdapterMetaData implementation:

    public String getAdapterVersion() {
        return "1.1.0";
    }

    public String getSpecVersion() {

        // Not to be confused with the adapter's own version.
        // The spec version identifies the version of the
        // J2EE connector SPEC with which this adapter complies.

        return "1.0";
    }

    public String getAdapterName() {
        return "IBM ValreDor Resource Adapter for InterChange Server";
    }

    public String getAdapterVendorName() {
        return "IBM Corp.";
    }

    public String getAdapterShortDescription() {
        return "IBM ValreDor Resource Adapter for InterChange Server";
    }

    /**
     * The spec class is loaded by name on the first call and cached in a static field. A missing
     * class surfaces as NoClassDefFoundError rather than as a checked exception.
     */
    public String[] getInteractionSpecsSupported() {

        // This resource adapter supports only the CW InteractionSpec
        String [] s = { cwInteractionSpecClass == null
                        ? ( cwInteractionSpecClass = classForName( "com.valredor.j2eeconnector.specs.CwInteractionSpec" ) ).getName()
                        : cwInteractionSpecClass.getName() };
        return s;
    }

    public boolean supportsExecuteWithInputAndOutputRecord() {
        return true;
    }

    public boolean supportsExecuteWithInputRecordOnly() {
        return true;
    }

    public boolean supportsLocalTransactionDemarcation() {
        return false;
    }

    // Data members and private support methods:

    static private Class cwInteractionSpecClass;

    static private Class classForName( String className ) {

        try {
            return Class.forName( className );
        }
        catch ( ClassNotFoundException e ) {
            // Wraps the checked exception in an Error so callers need no throws clause; only the
            // message is kept.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
