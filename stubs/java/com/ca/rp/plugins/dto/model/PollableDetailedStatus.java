/*
 * Stand-in for the release-orchestration host's SDK, which no registry serves: a detailed status
 * text, with only the members the plugin needs.
 */
package com.ca.rp.plugins.dto.model;

/**
 * The detailed status of a pollable task, given as text
 */
public class PollableDetailedStatus {
	private final String stringDescription;

	private PollableDetailedStatus(String stringDescription) {
		this.stringDescription = stringDescription;
	}

	public static PollableDetailedStatus createStringDetailedStatus(String description) {
		return new PollableDetailedStatus(description);
	}

	public String getStringDescription() {
		return stringDescription;
	}
}
