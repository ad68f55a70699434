/*
 * A GfsRuntimeException subtype whose package-private constructors hand an optional method name,
 * description and stack trace text unchanged to the superclass constructors.
 */
package com.lanretro.gfs;

public class NoValueException extends GfsRuntimeException {

    NoValueException(){
        super();
    }

    NoValueException( String methodName ){
        super( methodName );
    }

    NoValueException( String methodName, String description ){
        super( methodName, description );
    }

    NoValueException( String methodName, String description, String stackTrace ){
        super( methodName, description, stackTrace );
    }
}
