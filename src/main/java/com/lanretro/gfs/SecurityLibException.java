/*
 * A GfsRuntimeException subtype; its four package-private constructors forward an optional method
 * name, description and stack trace text straight to the matching superclass constructor.
 */
package com.lanretro.gfs;

public class SecurityLibException extends GfsRuntimeException {

    SecurityLibException(){
        super();
    }

    SecurityLibException( String methodName ){
        super( methodName );
    }

    SecurityLibException( String methodName, String description ){
        super( methodName, description );
    }

    SecurityLibException( String methodName, String description, String stackTrace ){
        super( methodName, description, stackTrace );
    }
}
