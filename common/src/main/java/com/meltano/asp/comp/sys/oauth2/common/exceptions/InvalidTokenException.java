/*
 * Checked exception carrying a message and underlying cause for token failures.
 */
package com.meltano.asp.comp.sys.oauth2.common.exceptions;

public class InvalidTokenException extends Exception {

	public InvalidTokenException(String message,Throwable cause) {
		super(message,cause);
	}
}
