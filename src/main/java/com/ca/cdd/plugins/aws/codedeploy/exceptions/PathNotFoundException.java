package com.ca.cdd.plugins.aws.codedeploy.exceptions;

/**
 * Thrown when the requested path is not found on the target server (HTTP 404)
 */
public class PathNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through callers without a throws clause.
	 */
	public PathNotFoundException(String message) {
		super(message);
	}
}
