package com.ca.cdd.plugins.aws.codedeploy.exceptions;

/**
 * Thrown when a value in the endpoint or task definition cannot be used
 */
public class InvalidInputException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through callers without a throws clause.
	 */
	public InvalidInputException(String message) {
		super(message);
	}
}
