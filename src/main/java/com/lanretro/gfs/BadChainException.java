/*
 * Package-private constructors pass an optional method name, description and stack trace text
 * unchanged to GfsRuntimeException.
 */
package com.lanretro.gfs;

public class BadChainException extends GfsRuntimeException {

    BadChainException(){
        super();
    }

    BadChainException( String methodName ){
        super( methodName );
    }

    BadChainException( String methodName, String description ){
        super( methodName, description );
    }

    BadChainException( String methodName, String description, String stackTrace ){
        super( methodName, description, stackTrace );
    }
}
