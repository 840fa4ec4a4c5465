/*
 * Abstracts a stream connection that can be opened, checked, closed, and read from or written to.
 */
package com.app.mobile;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
	boolean connect();
	boolean isOpen();
	void close() throws ConnectionException;
	InputStream openInputStream() throws ConnectionException;
	OutputStream openOutputStream() throws ConnectionException;
}
