/*
 * Checked exception carrying only a message, thrown when a state check fails.
 */
package com.zaldavo.billing;

public class IllegalStateCheckException extends Exception {
	private static final long serialVersionUID = -7138071221400760118L;

	public IllegalStateCheckException(String message) {
		super(message);
	}
}
