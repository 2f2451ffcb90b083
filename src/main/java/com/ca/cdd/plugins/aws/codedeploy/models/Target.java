/*
 * Holds one CodeDeploy target of any kind as a mutable bean with no logic of its own. Every getter
 * returns the field as last set, and every setter stores its argument as is, with no check and no
 * copy, so the Date and the event list stay shared with whoever passed them in. Every field is
 * null until its setter is called.
 */
package com.ca.cdd.plugins.aws.codedeploy.models;

import com.amazonaws.services.codedeploy.model.LifecycleEvent;

import java.util.Date;
import java.util.List;

/**
 * A deployment target of any kind (instance, Lambda, ECS or CloudFormation), as reported by AWS
 * CodeDeploy
 */
public class Target {
	private String deploymentId;
	private String targetId;
	private String targetArn;
	private String status;
	private Date lastUpdatedAt;
	/**
	 * Holds the AWS SDK's own LifecycleEvent objects, so event names, statuses and diagnostics
	 * keep the shape the SDK gives them.
	 */
	private List<LifecycleEvent> lifecycleEvents;
	private String targetType;
	private String instanceLabel;

	public String getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetArn() {
		return targetArn;
	}

	public void setTargetArn(String targetArn) {
		this.targetArn = targetArn;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public void setLastUpdatedAt(Date lastUpdatedAt) {
		this.lastUpdatedAt = lastUpdatedAt;
	}

	public List<LifecycleEvent> getLifecycleEvents() {
		return lifecycleEvents;
	}

	public void setLifecycleEvents(List<LifecycleEvent> lifecycleEvents) {
		this.lifecycleEvents = lifecycleEvents;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getInstanceLabel() {
		return instanceLabel;
	}

	public void setInstanceLabel(String instanceLabel) {
		this.instanceLabel = instanceLabel;
	}
}
