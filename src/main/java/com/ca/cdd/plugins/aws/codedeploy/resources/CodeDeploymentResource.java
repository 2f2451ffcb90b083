/*
 * Maps two JSON POST calls under /tasks/deploy, execute and stop, onto one CodeDeploymentService.
 * Each passes the host's inputs through unchanged and returns the service's result as the response
 * body.
 */
package com.ca.cdd.plugins.aws.codedeploy.resources;

import com.ca.cdd.plugins.aws.codedeploy.services.CodeDeploymentService;
import com.ca.cdd.plugins.aws.codedeploy.services.impl.CodeDeploymentServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The REST resource that the host calls for the deployment task
 */
@Path("/tasks/deploy")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CodeDeploymentResource {
	/**
	 * Each resource instance creates its own service, so tests can build the resource with new and
	 * reach the real implementation without any container.
	 */
	private final CodeDeploymentService codeDeploymentService = new CodeDeploymentServiceImpl();

	@POST
	@Path("/execute")
	public ExternalTaskResult execute(ExternalTaskInputs taskInputs) {
		return codeDeploymentService.execute(taskInputs);
	}

	@POST
	@Path("/stop")
	public ExternalTaskResult stop(ExternalTaskInputs taskInputs) {
		return codeDeploymentService.stop(taskInputs);
	}
}
