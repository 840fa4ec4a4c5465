/*
 * Checked exception that carries an integer code besides its message.
 */
package com.app.mobile;

public final class ConnectionException extends Exception {
    public final int code;

    public ConnectionException(String message, int code) {
        super(message);
        this.code = code;
    }
}
