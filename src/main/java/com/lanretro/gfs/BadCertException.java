/*
 * Package-private constructors forward an optional method name, description and stack trace text
 * to GfsRuntimeException; GfsCert throws this when a certificate fails validation.
 */
package com.lanretro.gfs;

public class BadCertException extends GfsRuntimeException {

    BadCertException(){
        super();
    }

    BadCertException( String methodName ){
        super( methodName );
    }

    BadCertException( String methodName, String description ){
        super( methodName, description );
    }

    BadCertException( String methodName, String description, String stackTrace ){
        super( methodName, description, stackTrace );
    }
}
