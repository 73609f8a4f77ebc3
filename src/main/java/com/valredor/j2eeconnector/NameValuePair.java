/*
 * Splits one serialized line at its first equals sign into a name and a value.
 */
package com.valredor.j2eeconnector;

import javax.resource.ResourceException;

class NameValuePair {

    public NameValuePair( String sourceLine ) throws ResourceException {

        try {
            // Example: "a=b=c" gives name "a" and value "b=c". A missing '=' or a null line throws
            // inside the try and is reported as an invalid pair.
            int pos = sourceLine.indexOf( '=' );
            this.m_name = sourceLine.substring( 0, pos );
            this.m_value = sourceLine.substring( pos + 1 );
        }
        catch ( Exception e ) {
            throw new ResourceException(
                "Invalid name-value pair: " + sourceLine );
        }
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    private String m_name;
    private String m_value;

} // NameValuePair
