/*
 * Stand-in for the release-orchestration host's SDK, which no registry serves: the task inputs
 * the host sends to the plugin, with only the members the plugin and the host's JSON need.
 */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

/**
 * The inputs of a task call: the endpoint form, the task form and the execution context that the
 * previous call returned
 */
public class ExternalTaskInputs {
	private Map<String, String> endPointProperties;
	private Map<String, String> taskProperties;
	private Map<String, String> executionContext;

	public Map<String, String> getEndPointProperties() {
		return endPointProperties;
	}

	public void setEndPointProperties(Map<String, String> endPointProperties) {
		this.endPointProperties = endPointProperties;
	}

	public Map<String, String> getTaskProperties() {
		return taskProperties;
	}

	public void setTaskProperties(Map<String, String> taskProperties) {
		this.taskProperties = taskProperties;
	}

	public Map<String, String> getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(Map<String, String> executionContext) {
		this.executionContext = executionContext;
	}
}
