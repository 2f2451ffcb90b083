package com.ca.cdd.plugins.aws.codedeploy.services;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

/**
 * The deployment task: starts and follows an AWS CodeDeploy deployment, or stops it
 */
public interface CodeDeploymentService {
	/**
	 * Starts a deployment, or reports the one named in the execution context
	 */
	ExternalTaskResult execute(ExternalTaskInputs taskInputs);

	/**
	 * Stops the deployment named in the execution context
	 */
	ExternalTaskResult stop(ExternalTaskInputs taskInputs);
}
