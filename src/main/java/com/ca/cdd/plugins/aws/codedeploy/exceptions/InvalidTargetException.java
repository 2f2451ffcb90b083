package com.ca.cdd.plugins.aws.codedeploy.exceptions;

/**
 * Thrown when a deployment target is of an unknown kind
 */
public class InvalidTargetException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through callers without a throws clause.
	 */
	public InvalidTargetException(String message) {
		super(message);
	}
}
