/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package com.elnonia.appbase.error;

public class AppNetworkException extends Exception {
    public AppNetworkException(String message){
        super(message);
    }
}
