/*
 * Stand-in for the release-orchestration host's SDK, which no registry serves: the task result
 * the plugin returns to the host, with only the members the plugin and the host's JSON need.
 */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * The result of a task call. While the execution status is RUNNING, the host calls the task again
 * after the delay, with the execution context given here.
 */
public class ExternalTaskResult {
	public enum ExecutionStatus {
		RUNNING, FINISHED, STOPPED, FAILED
	}

	private ExecutionStatus executionStatus;
	private String status;
	private String detailedInfo;
	private Float progress;
	private Long delayTillNextPoll;
	private Map<String, String> executionContext;
	private String deployedCommitId;

	private static ExternalTaskResult create(ExecutionStatus executionStatus, String status, String detailedInfo,
			Float progress, Long delayTillNextPoll, Map<String, String> executionContext) {
		ExternalTaskResult result = new ExternalTaskResult();
		result.executionStatus = executionStatus;
		result.status = status;
		result.detailedInfo = detailedInfo;
		result.progress = progress;
		result.delayTillNextPoll = delayTillNextPoll;
		result.executionContext = executionContext;
		return result;
	}

	public static ExternalTaskResult createResponseForRunning(String status, String detailedInfo, Float progress,
			Long delayTillNextPoll, Map<String, String> executionContext) {
		return create(ExecutionStatus.RUNNING, status, detailedInfo, progress, delayTillNextPoll, executionContext);
	}

	public static ExternalTaskResult createResponseForFinished(String status, String detailedInfo) {
		return create(ExecutionStatus.FINISHED, status, detailedInfo, 100f, null, null);
	}

	public static ExternalTaskResult createResponseForStopped(Float progress, String status, String detailedInfo,
			Map<String, String> executionContext) {
		return create(ExecutionStatus.STOPPED, status, detailedInfo, progress, null, executionContext);
	}

	public static ExternalTaskResult createResponseForFailure(String status, String detailedInfo) {
		return createResponseForFailure(status, detailedInfo, null);
	}

	public static ExternalTaskResult createResponseForFailure(String status, String detailedInfo,
			Map<String, String> executionContext) {
		return create(ExecutionStatus.FAILED, status, detailedInfo, null, null, executionContext);
	}

	public ExecutionStatus getExecutionStatus() {
		return executionStatus;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * @return the detailed text itself
	 */
	public String getDetailedInfo() {
		return detailedInfo;
	}

	public void setDetailedInfo(JsonNode detailedInfo) {
		this.detailedInfo = detailedInfo.asText();
	}

	public Float getProgress() {
		return progress;
	}

	public Long getDelayTillNextPoll() {
		return delayTillNextPoll;
	}

	public Map<String, String> getExecutionContext() {
		return executionContext;
	}

	public String getDeployedCommitId() {
		return deployedCommitId;
	}

	public void setDeployedCommitId(String deployedCommitId) {
		this.deployedCommitId = deployedCommitId;
	}
}
