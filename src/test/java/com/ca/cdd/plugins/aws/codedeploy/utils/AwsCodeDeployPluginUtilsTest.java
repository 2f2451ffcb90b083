/*
 * Checks three AwsCodeDeployPluginUtils helpers that turn endpoint form values into objects: the
 * CodeDeploy Endpoint built from a region and keys, the revision source taken from the source
 * field, and an S3 client aimed at a given URL. The S3 check starts a short-lived HTTP listener on
 * a free local port. The listener records the Authorization header and refuses every request, so
 * only the signing key id is asserted.
 */
package com.ca.cdd.plugins.aws.codedeploy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.services.s3.AmazonS3;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.InvalidInputException;
import com.ca.cdd.plugins.aws.codedeploy.objects.CodeDeploySource;
import com.ca.cdd.plugins.aws.codedeploy.objects.Endpoint;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class AwsCodeDeployPluginUtilsTest {

	@Test
	public void codeDeployEndpointFollowsTheRegion() {
		Map<String, String> endpoint = new HashMap<>();
		endpoint.put("region", "eu-west-1");
		endpoint.put("accessKeyID", "AKIAEXAMPLE");
		endpoint.put("secretAccessKey", "secret");

		Endpoint codeDeploy = AwsCodeDeployPluginUtils.createCodeDeployEndpoint(endpoint);

		// The URL is expected to follow from the region alone, and the keys are expected to pass
		// through unchanged.
		assertEquals("https://codedeploy.eu-west-1.amazonaws.com", codeDeploy.getUrl());
		assertEquals("AKIAEXAMPLE", codeDeploy.getUsername());
		assertEquals("secret", codeDeploy.getPassword());
		assertTrue(codeDeploy.isAws());
		// An empty region and an unknown one must both throw InvalidInputException. The empty
		// catch marks the expected path.
		for (String region : new String[] { "", "nowhere-north-9" }) {
			try {
				AwsCodeDeployPluginUtils.createCodeDeployEndpoint(Collections.singletonMap("region", region));
				fail("region '" + region + "' was accepted");
			} catch (InvalidInputException expected) {
			}
		}
	}

	@Test
	public void sourceIsGitHubUnlessNamed() {
		// An empty map yields GITHUB, so GitHub is the default when no source is given.
		assertEquals(CodeDeploySource.GITHUB, AwsCodeDeployPluginUtils.getCodeDeploySource(Collections.emptyMap()));
		assertEquals(CodeDeploySource.AMAZON_S3,
				AwsCodeDeployPluginUtils.getCodeDeploySource(Collections.singletonMap("source", "Amazon S3")));
		try {
			// An unknown name is refused rather than falling back to the default.
			AwsCodeDeployPluginUtils.getCodeDeploySource(Collections.singletonMap("source", "Subversion"));
			fail("an unknown source was accepted");
		} catch (InvalidInputException expected) {
		}
	}

	@Test
	public void s3ClientCallsTheEndpointUrlWithItsKeys() throws Exception {
		AtomicReference<String> authorization = new AtomicReference<>();
		HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/", exchange -> {
			authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
			// Length -1 sends the 403 with no body. The client's resulting exception is absorbed
			// by the catch below.
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		listener.start();
		Map<String, String> endpoint = new HashMap<>();
		// awsS3ApiUrl sets where the client sends its requests, and serviceRegion is set alongside
		// it.
		endpoint.put("awsS3ApiUrl", "http://127.0.0.1:" + listener.getAddress().getPort());
		endpoint.put("serviceRegion", "us-west-2");
		endpoint.put("accessKeyID", "AKIAS3EXAMPLE");
		endpoint.put("secretAccessKey", "secret");
		try {
			AmazonS3 s3 = AwsCodeDeployPluginUtils.getAmazonS3Client(endpoint);
			s3.listBuckets();
		} catch (RuntimeException refused) {
			// the listener answers 403 to every request
		} finally {
			listener.stop(0);
		}

		// A SigV4 Authorization header carries Credential=<key id>/<scope>, so the key id followed
		// by a slash shows which keys signed the request. String.valueOf turns a missing header
		// into "null", so the check fails with a message instead of a NullPointerException.
		assertTrue(String.valueOf(authorization.get()),
				String.valueOf(authorization.get()).contains("Credential=AKIAS3EXAMPLE/"));
	}
}
