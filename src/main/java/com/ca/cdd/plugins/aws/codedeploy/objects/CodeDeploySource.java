package com.ca.cdd.plugins.aws.codedeploy.objects;

/**
 * Where AWS CodeDeploy takes the application revision from
 */
public enum CodeDeploySource {
	/**
	 * A form without a source is read as GITHUB; an unknown name is refused.
	 */
	GITHUB, AMAZON_S3
}
