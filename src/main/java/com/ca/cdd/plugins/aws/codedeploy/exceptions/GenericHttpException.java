package com.ca.cdd.plugins.aws.codedeploy.exceptions;

/**
 * Thrown when the target server answers with a status that no dedicated exception handles; the
 * status code and reason phrase are kept in the message
 */
public class GenericHttpException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Example: "Call failed", 500, "Server Error" gives "Call failed [500 Server Error]".
	 */
	public GenericHttpException(String message, int statusCode, String reasonPhrase) {
		super(String.format("%s [%d %s]", message, statusCode, reasonPhrase));
	}
}
