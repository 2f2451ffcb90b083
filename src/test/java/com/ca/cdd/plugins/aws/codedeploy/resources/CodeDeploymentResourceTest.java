/*
 * Calls the resource's execute and stop directly with hand-built inputs. Each test asserts a
 * FAILED result with a known detailed text for one refused input.
 */
package com.ca.cdd.plugins.aws.codedeploy.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The task calls that fail before any server is asked
 */
public class CodeDeploymentResourceTest {
	private final CodeDeploymentResource resource = new CodeDeploymentResource();

	@Test
	public void executeWithoutEndpointFails() {
		// A bare ExternalTaskInputs leaves the endpoint, task and context maps all null.
		ExternalTaskResult result = resource.execute(new ExternalTaskInputs());

		assertEquals(ExecutionStatus.FAILED, result.getExecutionStatus());
		assertEquals("No endpoint was selected", result.getDetailedInfo());
	}

	@Test
	public void stopWithoutDeploymentIdFails() {
		// With no execution context there is no deploymentId for stop to use.
		ExternalTaskResult result = resource.stop(new ExternalTaskInputs());

		assertEquals(ExecutionStatus.FAILED, result.getExecutionStatus());
		assertEquals("No deploymentId was supplied", result.getDetailedInfo());
	}

	@Test
	public void s3FilenameWithoutExtensionIsRefused() {
		Map<String, String> endpoint = new HashMap<>();
		endpoint.put("region", "us-east-1");
		endpoint.put("accessKeyID", "AKIAEXAMPLE");
		endpoint.put("secretAccessKey", "secret");
		endpoint.put("source", "Amazon S3");
		// The name has no dot, so no extension can give the bundle type. Region and keys are
		// filled so that the endpoint itself is complete.
		endpoint.put("filename", "release-bundle");
		ExternalTaskInputs inputs = new ExternalTaskInputs();
		inputs.setEndPointProperties(endpoint);
		inputs.setTaskProperties(new HashMap<>());

		ExternalTaskResult result = resource.execute(inputs);

		assertEquals(ExecutionStatus.FAILED, result.getExecutionStatus());
		// Passing the detailed text as the assertion message shows the whole text when the check
		// fails.
		assertTrue(result.getDetailedInfo(), result.getDetailedInfo().contains("Invalid filename [release-bundle]"));
	}
}
