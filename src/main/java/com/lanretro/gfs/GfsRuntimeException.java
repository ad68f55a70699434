package com.lanretro.gfs;

/**
 * An Exception class identifies runtime errors that application may
 * want to process.
 */

public class GfsRuntimeException extends Exception
{
   GfsRuntimeException()
   {
      super();
   }
   
   GfsRuntimeException(String s)
   {
      super(s);
   }
   
   GfsRuntimeException(String function, String message)
   {
      super(function + ":  " + message);
   }
   
   /**
    * The cached trace is appended between banner lines so that the cause survives when it is
    * wrapped in a new exception.
    */
   GfsRuntimeException(String function, String message, String stackTrace)
   {
      super(function + ":  " + message + 
         "\n*********************Cached Original Stack Trace**********************\n" +
         stackTrace + 
         "\n******************Cached Original Stack Trace (End)*******************\n");
   }
      
} // end class GfsRuntimeException
