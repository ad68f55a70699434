/*
 * Package-private constructors pass an optional method name, description and stack trace text
 * unchanged to GfsRuntimeException.
 */
package com.lanretro.gfs;

public class FileIoException extends GfsRuntimeException {

    FileIoException(){
        super();
    }

    FileIoException(String methodName){
        super( methodName );
    }

    FileIoException(String methodName, String description) {
        super( methodName, description );
    }

    FileIoException( String methodName, String description, String stackTrace ){
        super( methodName, description, stackTrace );
    }
}
