/*
 * A GfsRuntimeException subtype, thrown for input such as a non-LOTS file; its package-private
 * constructors pass method name, description and stack trace up unchanged.
 */
package com.lanretro.gfs;

public class BadDataException extends GfsRuntimeException {

    BadDataException(){
        super();
    }

    BadDataException( String methodName ){
        super( methodName );
    }

    BadDataException( String methodName, String description ){
        super( methodName, description );
    }

    BadDataException( String methodName, String description, String stackTrace ){
        super( methodName, description, stackTrace );
    }
}
