/*
 * Unchecked exception carrying the client's failure messages and optional cause.
 */
package com.norvavo.downloader;

class NorvavoException extends RuntimeException {
	NorvavoException(String message) {
		super(message);
	}

	NorvavoException(String message, Throwable cause) {
		super(message, cause);
	}
}
