/*
 * Runs the plug-in end to end through CodeDeploymentResource against a StandInServer on a free
 * local port. That server answers both CodeDeploy and GitHub calls, from stubs/standin-data.json
 * and from a throwaway git repository. Class setup creates the repository with one empty commit,
 * keeps its hash, and points the plug-in at the server through two system properties before any
 * test runs. Tests call execute again and again, feeding each returned execution context back in
 * as the host would. They check statuses, progress figures, detailed texts and deployed commit
 * ids, and stop on a running deployment.
 */
package com.ca.cdd.plugins.aws.codedeploy.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/**
 * The jobs of the plug-in, through its REST resource, against the stand-in of AWS CodeDeploy and
 * GitHub on 127.0.0.1
 */
public class CodeDeploymentStandInTest {
	/**
	 * As a class rule the folder exists before startStandIn runs and is deleted only after
	 * stopStandIn.
	 */
	@ClassRule
	public static final TemporaryFolder gitFolder = new TemporaryFolder();
	private static StandInServer standIn;
	/**
	 * Hash of the only commit on master. GitHub-sourced inputs pass it as versionId, and the
	 * latest-commit test expects it back.
	 */
	private static String headCommit;

	/**
	 * JUnit makes a new instance, and so a new resource, per test method. The server and its
	 * deployments are static, though, so deployment ids keep rising across tests.
	 */
	private final CodeDeploymentResource resource = new CodeDeploymentResource();

	@BeforeClass
	public static void startStandIn() throws Exception {
		File repository = new File(gitFolder.getRoot(), "example/sample-app");
		// The path must be <root>/example/sample-app, because the server maps
		// /repos/{owner}/{repo} to that folder and inputs names owner example and repository
		// sample-app.
		git(gitFolder.getRoot(), "init", "-q", "-b", "master", repository.getPath());
		// The -c settings give the commit an author even where git has no identity configured;
		// --allow-empty lets it hold no files.
		git(repository, "-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-q", "--allow-empty",
				"-m", "first");
		headCommit = git(repository, "rev-parse", "HEAD");
		// Port 0 lets the system choose a free port, which getPort then reads back.
		standIn = new StandInServer(0, new File("stubs/standin-data.json"), gitFolder.getRoot());
		// Both settings name the same server, which tells GitHub calls from CodeDeploy calls by
		// the HTTP method.
		System.setProperty("aws.url.format", "http://127.0.0.1:" + standIn.getPort());
		System.setProperty("github.base.url", "http://127.0.0.1:" + standIn.getPort());
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	/**
	 * Runs git on the given directory through -C and reads only the first line of standard output.
	 * It then waits and asserts exit code 0, so a command that prints nothing returns null.
	 */
	private static String git(File directory, String... arguments) throws Exception {
		List<String> command = new ArrayList<>();
		command.add("git");
		command.add("-C");
		command.add(directory.getPath());
		for (String argument : arguments) {
			command.add(argument);
		}
		Process process = new ProcessBuilder(command).start();
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line = output.readLine();
			assertEquals(0, process.waitFor());
			return line;
		}
	}

	/**
	 * Every call gets the same region, an access key id that the data file must list, GitHub
	 * owner, repository and credentials, and a bucket. Trailing name/value pairs go to the task
	 * map when the name is versionId, and otherwise add or replace endpoint entries. For example,
	 * ("gitHubPassword", "wrong") replaces the password. The pairs must be complete: an odd count
	 * fails on properties[i + 1].
	 */
	private static ExternalTaskInputs inputs(String source, String application, String deploymentGroup,
			String... properties) {
		Map<String, String> endpoint = new HashMap<>();
		endpoint.put("region", "us-east-1");
		endpoint.put("accessKeyID", "AKIASTANDIN000000001");
		endpoint.put("secretAccessKey", "secret");
		endpoint.put("source", source);
		endpoint.put("gitHubRepositoryOwner", "example");
		endpoint.put("gitHubRepository", "sample-app");
		endpoint.put("gitHubUsername", "deployer");
		endpoint.put("gitHubPassword", "standin-password");
		endpoint.put("bucketName", "releases");
		Map<String, String> task = new HashMap<>();
		task.put("application", application);
		task.put("deploymentGroup", deploymentGroup);
		for (int i = 0; i < properties.length; i += 2) {
			(properties[i].equals("versionId") ? task : endpoint).put(properties[i], properties[i + 1]);
		}
		ExternalTaskInputs inputs = new ExternalTaskInputs();
		inputs.setEndPointProperties(endpoint);
		inputs.setTaskProperties(task);
		return inputs;
	}

	/**
	 * Calls execute as the host does, until the result is no longer running; the detailed texts
	 * seen on the way are kept
	 */
	private ExternalTaskResult runToEnd(ExternalTaskInputs inputs, Set<String> texts) {
		ExternalTaskResult result = resource.execute(inputs);
		// The cap of 100 further calls ends a deployment that never leaves RUNNING with that
		// RUNNING result, so the test cannot hang.
		for (int call = 0; result.getExecutionStatus() == ExecutionStatus.RUNNING && call < 100; call++) {
			// Everything from <br><a on is cut, so the deployment link does not take part in
			// comparisons. The progress is appended, giving keys such as "... [0] of [3] targets
			// updated. 16.666668". The set keeps each text once, in first-seen order.
			texts.add(result.getDetailedInfo().replaceAll("<br><a .*", "") + " " + result.getProgress());
			// The returned context names the deployment to follow, so it must be fed back before
			// the next call.
			inputs.setExecutionContext(result.getExecutionContext());
			result = resource.execute(inputs);
		}
		return result;
	}

	@Test
	public void gitHubRevisionIsDeployedAtTheGivenCommit() {
		ExternalTaskResult result = runToEnd(inputs("GitHub", "FunctionApp", "LambdaGroup", "versionId", headCommit),
				new LinkedHashSet<>());

		assertEquals(ExecutionStatus.FINISHED, result.getExecutionStatus());
		assertEquals(headCommit, result.getDeployedCommitId());
		// The deployment id is matched as d- followed by digits, because the server numbers
		// deployments that way.
		assertTrue(result.getDetailedInfo(), result.getDetailedInfo().matches("Application is installed on \\[1\\] "
				+ "targets\\.<br><a href=\"https://us-east-1\\.console\\.aws\\.amazon\\.com/codesuite/codedeploy/"
				+ "deployments/d-\\d+\\?region=us-east-1\" target='_blank'>Link to deployment</a>"));
	}

	@Test
	public void latestCommitOfMasterIsAskedFromGitHub() {
		// With no versionId the test expects the head of master, the single commit made in setup,
		// as the deployed commit.
		assertEquals(headCommit, resource.execute(inputs("GitHub", "WebApp", "InPlaceGroup")).getDeployedCommitId());

		// The server checks Basic credentials only when its data file names a GitHub user. This
		// check therefore relies on the file naming one whose password is not "wrong".
		ExternalTaskResult wrongPassword = resource.execute(inputs("GitHub", "WebApp", "InPlaceGroup", "gitHubPassword", "wrong"));
		assertEquals(ExecutionStatus.FAILED, wrongPassword.getExecutionStatus());
		assertTrue(wrongPassword.getDetailedInfo(), wrongPassword.getDetailedInfo().contains("Failed to authenticate user"));
		// No folder missing-app exists under the git root, so the server answers 404.
		ExternalTaskResult missingRepository = resource.execute(inputs("GitHub", "WebApp", "InPlaceGroup", "gitHubRepository", "missing-app"));
		assertTrue(missingRepository.getDetailedInfo(), missingRepository.getDetailedInfo().contains("was not found"));
	}

	@Test
	public void s3BundleTypeComesFromTheExtensionUnlessGiven() {
		// tgz is among the server's accepted bundle types, so the deployment is created and the
		// first result is RUNNING.
		assertEquals(ExecutionStatus.RUNNING,
				resource.execute(inputs("Amazon S3", "WebApp", "InPlaceGroup", "filename", "app.tgz")).getExecutionStatus());
		// For app.tar.gz only the part after the last dot, gz, is expected as the type, and the
		// server rejects that type.
		ExternalTaskResult unknownType = resource.execute(inputs("Amazon S3", "WebApp", "InPlaceGroup", "filename", "app.tar.gz"));
		assertTrue(unknownType.getDetailedInfo(), unknownType.getDetailedInfo().contains("Unknown bundle type: gz"));
		// An explicit revisionFileType of tgz is expected to win over the gz extension.
		assertEquals(ExecutionStatus.RUNNING, resource.execute(inputs("Amazon S3", "WebApp", "InPlaceGroup",
				"filename", "app.tar.gz", "revisionFileType", "tgz", "versionId", "v3")).getExecutionStatus());
	}

	@Test
	public void progressAndTextsFollowTheTargets() {
		Set<String> inPlace = new LinkedHashSet<>();
		assertEquals(ExecutionStatus.FINISHED,
				runToEnd(inputs("GitHub", "WebApp", "InPlaceGroup", "versionId", headCommit), inPlace).getExecutionStatus());
		assertTrue(inPlace.toString(), inPlace.contains("Installing application on your targets. [0] of [3] targets updated. 16.666668"));
		assertTrue(inPlace.toString(), inPlace.contains("Installing application on your targets. [2] of [3] targets updated. 83.33334"));

		Set<String> blueGreen = new LinkedHashSet<>();
		ExternalTaskResult result = runToEnd(inputs("GitHub", "WebApp", "BlueGreenGroup", "versionId", headCommit), blueGreen);
		List<String> texts = new ArrayList<>(blueGreen);
		// texts.get(0) relies on LinkedHashSet keeping first-seen order, so index 0 is the text of
		// the first running result.
		assertEquals("Deployment hasn't completed adding instances. 0.0", texts.get(0));
		// "[null]" is expected literally. The server leaves Green targets unlabelled until
		// provisioning is over, so two targets still have no label here.
		assertEquals("Provisioning [1] [Blue] targets, [2] [null] type targets. 0.0", texts.get(1));
		assertTrue(texts.toString(), blueGreen.contains("Installing applications on your targets. [1] of [2] targets updated. 50.000004"));
		// The last running text is the Blue target blocking traffic, which the server schedules
		// after every Green step.
		assertEquals("Rerouting traffic to [Blue] target. [0] of [1] targets done. 83.33334", texts.get(texts.size() - 1));
		assertTrue(result.getDetailedInfo(), result.getDetailedInfo().startsWith("Application is installed on [2] target."));

		// The original instances wait longer to be terminated than one call waits for a final status
		Set<String> terminationWait = new LinkedHashSet<>();
		// The group's terminationWaitPolls add steps after the last target event. The "installed"
		// text at 100.0 is therefore seen while the result is still RUNNING, before FINISHED.
		assertEquals(ExecutionStatus.FINISHED, runToEnd(inputs("GitHub", "WebApp", "TerminationWaitGroup", "versionId",
				headCommit), terminationWait).getExecutionStatus());
		assertTrue(terminationWait.toString(), terminationWait.contains("Application is installed on [1] target. 100.0"));
	}

	@Test
	public void failedTargetsAreListed() {
		ExternalTaskResult result = runToEnd(inputs("GitHub", "WebApp", "FailingGroup", "versionId", headCommit),
				new LinkedHashSet<>());

		assertEquals(ExecutionStatus.FAILED, result.getExecutionStatus());
		// The row for the failed target holds its id, the failing lifecycle event, and the
		// server's ScriptFailed code with the data file's diagnostics, each in a grey cell.
		assertTrue(result.getDetailedInfo(), result.getDetailedInfo().startsWith("Targets list<table")
				&& result.getDetailedInfo().contains("<tr><td bgcolor=#e2e2e2>i-0c1b2c3d4e5f60002</td><td bgcolor=#e2e2e2>"
						+ "AfterInstall</td><td bgcolor=#e2e2e2>Error Code: [ScriptFailed], Error Message: [Script at "
						+ "specified location: scripts/after_install.sh failed with exit code 1].</td></tr></table>"));

		// NoSuchApp is not in the data file, so CreateDeployment returns
		// ApplicationDoesNotExistException. The result's status then names the plug-in error
		// rather than a deployment state.
		ExternalTaskResult serviceError = resource.execute(inputs("GitHub", "NoSuchApp", "InPlaceGroup", "versionId", headCommit));
		assertEquals("AWS CodeDeploy Plug-in Error", serviceError.getStatus());
		assertTrue(serviceError.getDetailedInfo(), serviceError.getDetailedInfo().contains("ApplicationDoesNotExistException"));
	}

	@Test
	public void runningDeploymentIsStopped() {
		ExternalTaskInputs inputs = inputs("GitHub", "WebApp", "InPlaceGroup", "versionId", headCommit);
		// Only one execute is made, so the deployment has not completed when stop is called.
		inputs.setExecutionContext(resource.execute(inputs).getExecutionContext());

		ExternalTaskResult stopped = resource.stop(inputs);
		assertEquals(ExecutionStatus.STOPPED, stopped.getExecutionStatus());
		assertEquals("Stopped", stopped.getStatus());

		// After the first stop the server counts the deployment as completed, so the second stop
		// is refused and comes back FAILED.
		ExternalTaskResult again = resource.stop(inputs);
		assertEquals(ExecutionStatus.FAILED, again.getExecutionStatus());
		assertTrue(again.getDetailedInfo(), again.getDetailedInfo().contains("DeploymentAlreadyCompletedException"));
	}
}
