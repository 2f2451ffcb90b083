package com.ca.cdd.plugins.aws.codedeploy.objects;

/**
 * An endpoint the plugin talks to: its URL and the credentials used there
 */
public class Endpoint {
	private final String url;
	private final String username;
	private final String password;
	/**
	 * Says how to read the other fields: when true, username and password are the AWS key id and
	 * secret access key.
	 */
	private final boolean aws;

	/**
	 * @param url      the endpoint URL
	 * @param username the username, or the AWS access key id
	 * @param password the password, or the AWS secret access key
	 * @param aws      <code>true</code> for the AWS endpoint, <code>false</code> for GitHub
	 */
	public Endpoint(String url, String username, String password, boolean aws) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.aws = aws;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isAws() {
		return aws;
	}
}
