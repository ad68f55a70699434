/*
 * Package-private constructors forward an optional method name, description and stack trace text
 * unchanged to GfsRuntimeException.
 */
package com.lanretro.gfs;

public class FileExpiredException extends GfsRuntimeException {

    FileExpiredException(){
        super();
    }

    FileExpiredException( String methodName ){
        super( methodName );
    }

    FileExpiredException( String methodName, String description ){
        super( methodName, description );
    }

    FileExpiredException( String methodName, String description, String stackTrace ){
        super( methodName, description, stackTrace );
    }
}
