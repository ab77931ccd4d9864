/*
 * Checked exception with a message-only constructor; callers must declare or catch it.
 */
package com.elnonia.appbase.error;

public class AppServerBizException extends Exception {
    public AppServerBizException(String message){
        super(message);
    }
}
