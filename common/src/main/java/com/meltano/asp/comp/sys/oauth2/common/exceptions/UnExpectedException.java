/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.meltano.asp.comp.sys.oauth2.common.exceptions;

public class UnExpectedException extends Exception {

	public UnExpectedException(String message) {
		super(message);
	}
	
}
