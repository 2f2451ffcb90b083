package com.ca.cdd.plugins.shared.utils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * URL utilities shared by the plugins
 */
public class UrlUtils {

	/**
	 * Build a URI from a base URL and a path below it
	 *
	 * @param baseUrl the base URL, e.g. https://api.github.com/repos/owner/repository
	 * @param path    the path below the base URL, e.g. /git/refs/heads/master
	 *
	 * @return the joined URI
	 * @throws URISyntaxException
	 */
	public static URI buildUri(String baseUrl, String path) throws URISyntaxException {
		return new URI(StringUtils.removeEnd(baseUrl, "/") + "/" + StringUtils.removeStart(path, "/"));
	}
}
