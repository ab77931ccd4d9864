/*
 * Checked exception holding just a message string; callers must declare or catch it.
 */
package com.elnonia.appbase.error;

public class AppServerAvailableException extends Exception {
    public AppServerAvailableException(String message){
        super(message);
    }
}
