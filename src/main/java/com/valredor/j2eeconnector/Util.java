package com.valredor.j2eeconnector;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Date;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAdapterInternalException;

public class Util {

    /**
     * Two nulls are equal; otherwise o1.equals decides, so the result follows o1's notion of
     * equality.
     */
    public static boolean isEqual( Object o1, Object o2 ) {
        if ( o1 == null )
            return o2 == null;
        else
            return o1.equals( o2 );
    }

    public static void trace( Object source, String msg, PrintWriter logWriter ) {
        if ( logWriter == null ) return;
        // Each line reads: current date, the source's toString, a colon, then the message.
        logWriter.println( new Date() + " " + source + ": " + msg );
    }

    /**
     * Returns original itself when it already is a clazz. Otherwise builds a new clazz through its
     * public no-argument constructor and copies each property that has a public getter on original
     * and a matching setter on the new object.
     */
    public static Object castThis( Object original, Class clazz )
          throws ResourceException {

        if ( clazz.isAssignableFrom( original.getClass() ) )
            return original;

        // We'll need to copy from original to newObj.
        // For efficiency of invocation, get an array of original's methods.
        Method [] methods = original.getClass().getMethods();
        Object newObj = null;

        // Get an instance of the object to copy to
        try {
            newObj = clazz.newInstance();
        }
        catch ( Exception e ) {
            throw new ResourceAdapterInternalException(
                "Unable to instantiate new instance of \"" + clazz
                + "\": " + e );
        }
        
        // Copy all of the properties from original
        // to newObj when we find a correspoding property pair.
        for ( int i = 0; i < methods.length; ++i ) {

            Method m = methods[ i ];
            String mName = m.getName();
            if ( mName.startsWith( "get" ) == false )
                continue;
            String method = mName.substring( 3 ); // i.e. "getUserName" => "UserName"

            // Get the corresponding set method:
            Method setMethod = null;
            try {
                String setMethodName = "set" + method;
                Class [] argTypes = { m.getReturnType() };
                // The setter must take exactly the getter's return type. A setter for a supertype,
                // or for the boxed or primitive counterpart, is not found, and the property is
                // skipped.
                setMethod = newObj.getClass().getMethod( setMethodName, argTypes );
            }
            catch ( NoSuchMethodException e ) {
                continue;
            }

            // Invoke the get method to get the value from original:
            Object value = null;
            try {
                Object args[] = {};
                // A getter that takes parameters fails here and aborts the whole copy.
                value = m.invoke( original, args );
            }
            catch ( Exception e ) {
                throw new ResourceAdapterInternalException(
                    "An error occured invoking method \"" + mName
                    + "\" on object \"" + original + "\": " + e );
            }

            // Invoke the set method to copy the value to newObj:
            try {
                Object args[] = { value };
                setMethod.invoke( newObj, args );
            }
            catch ( Exception e ) {
                throw new ResourceAdapterInternalException(
                    "An error occured invoking method \"" + setMethod.getName()
                    + "\" on object \"" + newObj + "\": " + e );
            }           
        } //for

        return newObj;

    } //castThis()

} //Util
