/*
 * Package-private constructors forward an optional method name, description and stack trace text
 * unchanged to the GfsRuntimeException base.
 */
package com.lanretro.gfs;

public class FileNotTrustedException extends GfsRuntimeException {

    FileNotTrustedException(){
        super();
    }

    FileNotTrustedException( String methodName ){
        super( methodName );
    }

    FileNotTrustedException( String methodName, String description ){
        super( methodName, description );
    }

    FileNotTrustedException( String methodName, String description, String stackTrace ){
        super( methodName, description, stackTrace );
    }
}
