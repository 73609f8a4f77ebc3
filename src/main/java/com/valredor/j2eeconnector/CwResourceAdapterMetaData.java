package com.valredor.j2eeconnector;

import com.valredor.j2eeconnector.specs.CwInteractionSpec;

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

    public String[] getInteractionSpecsSupported() {

        // This resource adapter supports only the CW InteractionSpec
        return new String [] { CwInteractionSpec.class.getName() };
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
}
