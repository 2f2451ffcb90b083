/*
 * Stand-in server for AWS CodeDeploy and the GitHub API, which this machine cannot reach. It is no
 * part of the plug-in: runs and tests start it on 127.0.0.1 and point the plug-in at it through the
 * settings aws.url.format and github.base.url.
 *
 * CodeDeploy: the JSON 1.1 protocol of the AWS SDK (POST with X-Amz-Target), for the operations
 * CreateDeployment, GetDeployment, ListDeploymentTargets, BatchGetDeploymentTargets and
 * StopDeployment. Applications, deployment groups, targets and the known access key ids come
 * from a JSON data file (stubs/standin-data.json).
 * GitHub: GET /repos/{owner}/{repo}/git/refs/heads/{branch}, answered from the real git repository
 * {git folder}/{owner}/{repo}, with Basic credentials checked when the data file names them.
 *
 * Usage: StandInServer port data-file git-folder
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StandInServer {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String TARGET_PREFIX = "CodeDeploy_20141006.";
	private static final Pattern GITHUB_REF_PATH = Pattern.compile("/repos/([^/]+)/([^/]+)/git/refs/heads/(.+)");
	private static final List<String> BUNDLE_TYPES = Arrays.asList("tar", "tgz", "zip", "YAML", "JSON");
	private static final List<String> INSTALL_EVENTS = Arrays.asList("ApplicationStop", "DownloadBundle",
			"BeforeInstall", "Install", "AfterInstall", "ApplicationStart", "ValidateService");
	private static final List<String> ALLOW_TRAFFIC_EVENTS = Arrays.asList("BeforeAllowTraffic", "AllowTraffic",
			"AfterAllowTraffic");
	private static final List<String> BLOCK_TRAFFIC_EVENTS = Arrays.asList("BeforeBlockTraffic", "BlockTraffic",
			"AfterBlockTraffic");
	private static final int PAGE_SIZE = 2;

	private final JsonNode data;
	private final File gitFolder;
	private final Map<String, Deployment> deployments = new LinkedHashMap<>();
	private final HttpServer server;

	public StandInServer(int port, File dataFile, File gitFolder) throws IOException {
		this.data = MAPPER.readTree(dataFile);
		this.gitFolder = gitFolder;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		StandInServer standIn = new StandInServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("Stand-in of AWS CodeDeploy and the GitHub API on http://127.0.0.1:" + standIn.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * An error answer: HTTP status and JSON body
	 */
	private static class ServiceError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final int statusCode;
		private final ObjectNode body = MAPPER.createObjectNode();

		ServiceError(int statusCode, String type, String message) {
			super(message);
			this.statusCode = statusCode;
			if (type != null) {
				body.put("__type", type);
			}
			body.put("message", message);
		}
	}

	private static ServiceError codeDeployError(String type, String message) {
		return new ServiceError(400, type, message);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int statusCode = 200;
		JsonNode body;
		try {
			body = "GET".equals(exchange.getRequestMethod()) ? gitHub(exchange) : codeDeploy(exchange);
		} catch (ServiceError e) {
			statusCode = e.statusCode;
			body = e.body;
		}
		byte[] bytes = MAPPER.writeValueAsBytes(body);
		// Every answer, GitHub ones included, is labelled application/x-amz-json-1.1, whereas the
		// GitHub API answers with application/json.
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
		exchange.sendResponseHeaders(statusCode, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// GitHub API

	private JsonNode gitHub(HttpExchange exchange) throws IOException {
		JsonNode credentials = data.path("gitHub");
		if (credentials.has("username")) {
			String expected = "Basic " + Base64.getEncoder().encodeToString((credentials.path("username").asText()
					+ ":" + credentials.path("password").asText()).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				throw new ServiceError(401, null, "Bad credentials");
			}
		}
		Matcher matcher = GITHUB_REF_PATH.matcher(exchange.getRequestURI().getPath());
		File repository = matcher.matches() ? new File(new File(gitFolder, matcher.group(1)), matcher.group(2)) : null;
		if (repository == null || !repository.isDirectory()) {
			throw new ServiceError(404, null, "Not Found");
		}
		String ref = "refs/heads/" + matcher.group(3);
		Process git = new ProcessBuilder("git", "-C", repository.getPath(), "rev-parse", "--verify", "--quiet",
				ref + "^{commit}").start();
		String sha;
		try (BufferedReader output = new BufferedReader(new InputStreamReader(git.getInputStream(), StandardCharsets.UTF_8))) {
			sha = output.readLine();
		}
		if (sha == null) {
			throw new ServiceError(404, null, "Not Found");
		}
		// Only ref and the object's type and sha are returned. GitHub's answer also carries
		// node_id and url fields.
		ObjectNode answer = MAPPER.createObjectNode().put("ref", ref);
		answer.putObject("object").put("type", "commit").put("sha", sha);
		return answer;
	}

	// AWS CodeDeploy

	private JsonNode codeDeploy(HttpExchange exchange) throws IOException {
		// Only the access key id in the Authorization header is compared with the data file, and
		// the signature is never verified. AWS, unlike this, rejects any request whose SigV4
		// signature does not match.
		String accessKeyId = StringUtils.substringBetween(exchange.getRequestHeaders().getFirst("Authorization"),
				"Credential=", "/");
		if (!contains(data.path("accessKeyIds"), accessKeyId)) {
			throw codeDeployError("UnrecognizedClientException", "The security token included in the request is invalid.");
		}
		JsonNode request = MAPPER.readTree(exchange.getRequestBody());
		String operation = StringUtils.removeStart(exchange.getRequestHeaders().getFirst("X-Amz-Target"), TARGET_PREFIX);
		ObjectNode answer = MAPPER.createObjectNode();
		switch (String.valueOf(operation)) {
		case "CreateDeployment":
			return answer.put("deploymentId", createDeployment(request));
		case "GetDeployment":
			Deployment deployment = deployment(request.path("deploymentId").asText());
			// Each GetDeployment moves the deployment one step, so its progress depends on how
			// often it is polled. AWS deployments advance on their own, however often they are
			// asked about.
			deployment.advance();
			answer.set("deploymentInfo", deployment.info());
			return answer;
		case "ListDeploymentTargets":
			return listDeploymentTargets(request);
		case "BatchGetDeploymentTargets":
			return batchGetDeploymentTargets(request);
		case "StopDeployment":
			deployment(request.path("deploymentId").asText()).stop();
			// Always answers Succeeded and stops at once. AWS may also answer Pending while the
			// stop is still being carried out.
			return answer.put("status", "Succeeded").put("statusMessage", "The deployment was stopped.");
		default:
			throw codeDeployError("UnknownOperationException", "Unknown operation " + operation);
		}
	}

	private static boolean contains(JsonNode array, String text) {
		for (JsonNode element : array) {
			if (element.asText().equals(text)) {
				return true;
			}
		}
		return false;
	}

	private Deployment deployment(String deploymentId) {
		Deployment deployment = deployments.get(deploymentId);
		if (deployment == null) {
			throw codeDeployError("DeploymentDoesNotExistException", "The deployment " + deploymentId + " could not be found.");
		}
		return deployment;
	}

	private String createDeployment(JsonNode request) {
		String applicationName = request.path("applicationName").asText();
		JsonNode application = data.path("applications").get(applicationName);
		if (application == null) {
			throw codeDeployError("ApplicationDoesNotExistException", "No application found for name: " + applicationName);
		}
		JsonNode group = application.get(request.path("deploymentGroupName").asText());
		if (group == null) {
			throw codeDeployError("DeploymentGroupDoesNotExistException", "No Deployment Group found for name: "
					+ request.path("deploymentGroupName").asText());
		}
		JsonNode revision = request.get("revision");
		if (revision == null) {
			throw codeDeployError("RevisionRequiredException", "Revision must be specified.");
		}
		if ("GitHub".equals(revision.path("revisionType").asText())) {
			if (StringUtils.isBlank(revision.path("gitHubLocation").path("commitId").asText())) {
				throw codeDeployError("InvalidRevisionException", "A commit id is required for a GitHub revision.");
			}
		} else if (!BUNDLE_TYPES.contains(revision.path("s3Location").path("bundleType").asText())) {
			throw codeDeployError("InvalidRevisionException", "Unknown bundle type: "
					+ revision.path("s3Location").path("bundleType").asText() + "; it must be one of " + BUNDLE_TYPES);
		}
		// Ids here are d- followed by nine decimal digits in creation order, for example
		// d-000000001. AWS ids are d- followed by nine uppercase letters and digits.
		String deploymentId = String.format("d-%09d", deployments.size() + 1);
		deployments.put(deploymentId, new Deployment(deploymentId, request, group));
		return deploymentId;
	}

	private JsonNode listDeploymentTargets(JsonNode request) {
		String deploymentId = request.path("deploymentId").asText();
		if (deploymentId.isEmpty()) {
			throw codeDeployError("DeploymentIdRequiredException", "At least one deployment ID must be specified.");
		}
		int offset = 0;
		if (request.has("nextToken")) {
			String[] token = request.path("nextToken").asText().split("/");
			if (token.length != 2 || !token[0].equals(deploymentId) || !StringUtils.isNumeric(token[1])) {
				throw codeDeployError("InvalidNextTokenException", "The next token was specified in an invalid format.");
			}
			offset = Integer.parseInt(token[1]);
		}
		Deployment deployment = deployment(deploymentId);
		if ("Created".equals(deployment.status())) {
			throw codeDeployError("DeploymentNotStartedException", "The specified deployment has not started.");
		}
		List<Target> targets = deployment.targets;
		ObjectNode answer = MAPPER.createObjectNode();
		ArrayNode targetIds = answer.putArray("targetIds");
		for (Target target : targets.subList(Math.min(offset, targets.size()), Math.min(offset + PAGE_SIZE, targets.size()))) {
			targetIds.add(target.id);
		}
		if (offset + PAGE_SIZE < targets.size()) {
			// The token is the deployment id and the next offset joined by a slash, for example
			// d-000000001/2, and it is checked for that shape. AWS tokens are opaque.
			answer.put("nextToken", deploymentId + "/" + (offset + PAGE_SIZE));
		}
		return answer;
	}

	private JsonNode batchGetDeploymentTargets(JsonNode request) {
		Deployment deployment = deployment(request.path("deploymentId").asText());
		if (request.path("targetIds").size() == 0) {
			throw codeDeployError("DeploymentTargetIdRequiredException", "A deployment target ID was not provided.");
		}
		ObjectNode answer = MAPPER.createObjectNode();
		ArrayNode deploymentTargets = answer.putArray("deploymentTargets");
		for (Target target : deployment.targets) {
			if (contains(request.path("targetIds"), target.id)) {
				deploymentTargets.add(deployment.describe(target));
			}
		}
		if (request.path("targetIds").size() > deploymentTargets.size()) {
			throw codeDeployError("DeploymentTargetDoesNotExistException", "A requested target is not part of the deployment.");
		}
		return answer;
	}

	/**
	 * A target of a deployment group, with the lifecycle events it goes through in this deployment
	 */
	private static class Target {
		private final String id;
		private final String type;
		private final String label;
		private final List<String> events = new ArrayList<>();
		private final int failingEvent;
		private final String diagnostics;
		private int eventsDone;

		Target(JsonNode definition, boolean blueGreen) {
			id = definition.path("id").asText();
			type = definition.path("type").asText();
			label = definition.path("label").asText(null);
			if (!"InstanceTarget".equals(type)) {
				events.addAll(ALLOW_TRAFFIC_EVENTS);
			} else if (blueGreen && "Blue".equals(label)) {
				events.addAll(BLOCK_TRAFFIC_EVENTS);
			} else {
				events.addAll(INSTALL_EVENTS);
				if (blueGreen) {
					events.addAll(ALLOW_TRAFFIC_EVENTS);
				}
			}
			failingEvent = events.indexOf(definition.path("failAt").asText());
			diagnostics = definition.path("diagnostics").asText();
		}

		boolean failed() {
			return failingEvent >= 0 && eventsDone > failingEvent;
		}

		boolean succeeded() {
			return eventsDone == events.size();
		}
	}

	/**
	 * A deployment that advances one step each time it is asked about: it is first Created, with no
	 * targets added yet; then it goes through the lifecycle events one target after the other: in a
	 * blue/green group the Green targets are first provisioned (they carry their label from then on),
	 * then install and take traffic, and the Blue targets block traffic last; a group's
	 * terminationWaitPolls keep it in progress after that, as while the original instances of a
	 * blue/green deployment wait to be terminated
	 */
	private static class Deployment {
		private final String deploymentId;
		private final JsonNode request;
		private final String deploymentType;
		private final List<Target> targets = new ArrayList<>();
		private final List<Target> steps = new ArrayList<>();
		private int stepsDone;
		private boolean stopped;

		Deployment(String deploymentId, JsonNode request, JsonNode group) {
			this.deploymentId = deploymentId;
			this.request = request;
			this.deploymentType = group.path("deploymentType").asText();
			boolean blueGreen = "BLUE_GREEN".equals(deploymentType);
			steps.add(null);
			for (boolean blue : new boolean[] { false, true }) {
				for (JsonNode definition : group.path("targets")) {
					if ("Blue".equals(definition.path("label").asText()) == blue) {
						targets.add(new Target(definition, blueGreen));
					}
				}
			}
			if (blueGreen && targets.stream().anyMatch(target -> "Green".equals(target.label))) {
				steps.add(null);
			}
			for (Target target : targets) {
				for (int i = 0; i < target.events.size(); i++) {
					steps.add(target);
				}
			}
			for (int i = 0; i < group.path("terminationWaitPolls").asInt(); i++) {
				steps.add(null);
			}
		}

		String status() {
			if (stopped) {
				return "Stopped";
			} else if (targets.stream().anyMatch(Target::failed)) {
				return "Failed";
			} else if (stepsDone == steps.size()) {
				return "Succeeded";
			}
			return stepsDone <= 1 ? "Created" : "InProgress";
		}

		boolean completed() {
			return Arrays.asList("Stopped", "Failed", "Succeeded").contains(status());
		}

		void advance() {
			if (!completed()) {
				Target target = steps.get(stepsDone++);
				if (target != null) {
					target.eventsDone++;
				}
			}
		}

		void stop() {
			if (completed()) {
				throw codeDeployError("DeploymentAlreadyCompletedException", "The deployment " + deploymentId
						+ " is already completed.");
			}
			stopped = true;
		}

		String targetStatus(Target target) {
			if (target.failed()) {
				return "Failed";
			} else if (target.succeeded()) {
				return "Succeeded";
			} else if (target.eventsDone > 0) {
				return "InProgress";
			}
			return "Failed".equals(status()) ? "Skipped" : "Pending";
		}

		JsonNode info() {
			ObjectNode info = MAPPER.createObjectNode().put("deploymentId", deploymentId).put("status", status());
			for (String field : Arrays.asList("applicationName", "deploymentGroupName", "deploymentConfigName", "description")) {
				if (request.has(field)) {
					info.set(field, request.get(field));
				}
			}
			info.set("revision", request.get("revision"));
			info.putObject("deploymentStyle").put("deploymentType", deploymentType);
			ObjectNode overview = info.putObject("deploymentOverview");
			// Ready is always 0 here, since no target status is ever Ready. AWS counts replacement
			// instances of a blue/green deployment that are waiting for traffic as Ready.
			for (String status : Arrays.asList("Pending", "InProgress", "Succeeded", "Failed", "Skipped", "Ready")) {
				overview.put(status, "Created".equals(status()) ? 0
						: targets.stream().filter(target -> targetStatus(target).equals(status)).count());
			}
			if ("Failed".equals(status())) {
				info.putObject("errorInformation").put("code", "HEALTH_CONSTRAINTS").put("message",
						"The overall deployment failed because too many individual targets failed deployment.");
			}
			return info;
		}

		JsonNode describe(Target target) {
			ObjectNode description = MAPPER.createObjectNode().put("deploymentTargetType", target.type);
			ObjectNode detail = description.putObject("ECSTarget".equals(target.type) ? "ecsTarget"
					: StringUtils.uncapitalize(target.type));
			detail.put("deploymentId", deploymentId).put("targetId", target.id).put("status", targetStatus(target));
			// A Green target is still being provisioned, and so unlabelled, until the provisioning step is over
			if (target.label != null && !("Green".equals(target.label) && stepsDone <= 2)) {
				detail.put("instanceLabel", target.label);
			}
			ArrayNode events = detail.putArray("lifecycleEvents");
			for (int i = 0; i < target.events.size(); i++) {
				ObjectNode event = events.addObject().put("lifecycleEventName", target.events.get(i));
				if (i == target.failingEvent && target.failed()) {
					event.put("status", "Failed");
					event.putObject("diagnostics").put("errorCode", "ScriptFailed").put("message", target.diagnostics);
				} else {
					event.put("status", i < target.eventsDone ? "Succeeded" : "Pending");
				}
			}
			return description;
		}
	}
}
