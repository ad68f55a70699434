/*
 * Package-private constructors pass an optional method name, description and stack trace text
 * unchanged to GfsRuntimeException.
 */
package com.lanretro.gfs;

public class BadSigException extends GfsRuntimeException{

    BadSigException(){
        super();
    }

    BadSigException( String methodName ){
        super( methodName );
    }

    BadSigException( String methodName, String description ){
        super( methodName, description );
    }

    BadSigException( String methodName, String description, String stackTrace ){
        super( methodName, description, stackTrace );
    }
}
