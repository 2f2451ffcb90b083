package com.ca.cdd.plugins.aws.codedeploy.exceptions;

/**
 * Thrown when the target server refuses the user's credentials (HTTP 401)
 */
public class AuthenticationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through callers without a throws clause.
	 */
	public AuthenticationException(String message) {
		super(message);
	}
}
