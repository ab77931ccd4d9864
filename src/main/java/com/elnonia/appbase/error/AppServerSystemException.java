/*
 * Checked exception built from a message alone, which callers must declare or catch.
 */
package com.elnonia.appbase.error;

public class AppServerSystemException extends Exception {
    public AppServerSystemException(String message){
        super(message);
    }
}
