package com.ca.cdd.plugins.aws.codedeploy.utils;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.codedeploy.AmazonCodeDeploy;
import com.amazonaws.services.codedeploy.AmazonCodeDeployClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.AuthenticationException;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.GenericHttpException;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.InvalidInputException;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.PathNotFoundException;
import com.ca.cdd.plugins.aws.codedeploy.objects.CodeDeploySource;
import com.ca.cdd.plugins.aws.codedeploy.objects.Endpoint;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for the plugin functionality
 */
public class AwsCodeDeployPluginUtils {
	private static final Logger logger = LoggerFactory.getLogger(AwsCodeDeployPluginUtils.class);

	private static final String AWS_URL_FORMAT = System.getProperty("aws.url.format", "https://%s.%s.amazonaws.com");
	private static final String GITHUB_BASE_URL = System.getProperty("github.base.url", "https://api.github.com");
	private static final String GITHUB_REPOSITORY_RELATIVE_PATH = "%s/%s";
	private static final String GITHUB_REPOSITORY_PATH = "/repos/%s/%s";
	private static final String GITHUB_REPOSITORY_URL_FORMAT = GITHUB_BASE_URL + GITHUB_REPOSITORY_PATH;
	private static final String GITHUB_HEADS_MASTER_PATH = "/git/refs/heads/master";

	/**
	 * Create a Http client
	 *
	 * @return a new instance of {@link CloseableHttpClient}
	 * @throws MalformedURLException
	 * @throws NumberFormatException
	 */
	private static CloseableHttpClient createHttpClient() throws NumberFormatException, MalformedURLException {
		return HttpClients.createDefault();
	}

	/**
	 * Send a GET request to GitHub
	 *
	 * @param endpointProperties the endPoint properties of the current deployment
	 * @param requestPath        the relative request path
	 *
	 * @return a JSON object with the request result
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	public static JSONObject executeGetRequest(Map<String, String> endpointProperties, String requestPath)
			throws URISyntaxException, IOException {
		// The security context is always built for the fixed GitHub API base URL, not for the
		// repository URL, so requestPath must resolve to that same host for the credentials to be
		// used.
		HttpClientContext context = createClientSecurityContext(endpointProperties);
		URI uri = UrlUtils.buildUri(getGitHubRepositoryURL(endpointProperties), requestPath);
		logger.debug("uri = [{}]", uri);

		HttpGet httpGet = new HttpGet(uri);
		// A new client is created for every call and closed by executeHttpRequest.
		CloseableHttpClient httpClient = createHttpClient();
		return executeHttpRequest(httpClient, httpGet, context);
	}

	/**
	 * Creates a HTTP client context with security credentials provider and
	 * authentication cache
	 *
	 * @param endpointProperties the endPoint properties of the current deployment
	 *
	 * @return Http context
	 * @throws UnknownHostException
	 * @throws MalformedURLException
	 */
	private static HttpClientContext createClientSecurityContext(Map<String, String> endpointProperties)
			throws UnknownHostException, MalformedURLException {
		String url = getGitHubBaseURL();
		String username = getEndpointUsername(true, endpointProperties);
		String password = getEndpointPassword(true, endpointProperties);
		CredentialsProvider credProvider = createCredentialsProvider(username, password, url);
		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credProvider);
		AuthCache authCache = createAuthCache(url);
		context.setAuthCache(authCache);

		return context;
	}

	/**
	 * Get target GitHub repository URL
	 *
	 * @param endpointProperties the endPoint properties of the current deployment
	 *
	 * @return the required URL
	 */
	private static String getGitHubRepositoryURL(Map<String, String> endpointProperties) {
		return generateGithubRepositoryURL(endpointProperties.get("gitHubRepositoryOwner"),
				endpointProperties.get("gitHubRepository"));
	}

	/**
	 * GitHub base URL
	 *
	 * @return Base URL
	 */
	private static String getGitHubBaseURL() {
		return GITHUB_BASE_URL;
	}

	/**
	 * Get GitHub username from the endpoint definition
	 *
	 * @param endPointProperties the endPoint properties of the current deployment
	 *
	 * @return GitHub username
	 */
	public static String getGitHubUsername(Map<String, String> endPointProperties) {
		return endPointProperties.get("gitHubUsername");
	}

	/**
	 * Get GitHub password from the endpoint definition
	 *
	 * @param endPointProperties the endPoint properties of the current deployment
	 *
	 * @return GitHub password
	 */
	public static String getGitHubPassword(Map<String, String> endPointProperties) {
		return endPointProperties.get("gitHubPassword");
	}

	/**
	 * Retrieve the target endpoint username according to the endpoint source
	 *
	 * @param isGitHub           <code>true</code> if the target endpoint is the
	 *                           GitHub repository
	 * @param endPointProperties the endPoint properties of the current deployment
	 *
	 * @return the username for the target endpoint
	 *
	 */
	private static String getEndpointUsername(boolean isGitHub, Map<String, String> endPointProperties) {
		// The flag selects between the GitHub credentials and the AWS access key pair; a missing
		// key gives null.
		return isGitHub ? endPointProperties.get("gitHubUsername")
				: endPointProperties.get("accessKeyID");
	}

	/**
	 * Retrieve the target endpoint password according to the endpoint source
	 *
	 * @param isGitHub           <code>true</code> if the target endpoint is the
	 *                           GitHub repository
	 * @param endPointProperties the endPoint properties of the current deployment
	 *
	 * @return the password for the target endpoint
	 */
	private static String getEndpointPassword(boolean isGitHub, Map<String, String> endPointProperties) {
		return isGitHub ? endPointProperties.get("gitHubPassword")
				: endPointProperties.get("secretAccessKey");
	}

	/**
	 * Executes the provided request
	 *
	 * @param httpClient  the HTTP client to be used
	 * @param httpRequest the request to be executed
	 * @param context     the HTTP client context with the security settings
	 *
	 * @return a JSON object with the request result from server
	 * @throws IOException
	 */
	private static JSONObject executeHttpRequest(CloseableHttpClient httpClient, HttpUriRequest httpRequest,
			HttpClientContext context) throws IOException {
		try {
			// The client is closed in the finally block, so the JSON body must be fully read
			// before returning; a client made here is never reused after one request.
			CloseableHttpResponse httpResponse = httpClient.execute(httpRequest, context);
			validateResponseCodeIsOk(httpResponse, httpRequest.getURI().toString());

			// Only 200, 201 and 202 get this far; any other status has already thrown, so the body
			// parsed here is always from a success response.
			return JsonUtils.jsonObjectFromInputStream(httpResponse.getEntity().getContent());
		} finally {
			httpClient.close();
		}
	}

	/**
	 * Creates a credentials provider with the specified username and password from
	 * the provided endpoint
	 *
	 * @param username the username for the credentials provider
	 * @param password the password for the credentials provider
	 * @param url      the target URL
	 *
	 * @return the created credentials provider
	 * @throws MalformedURLException
	 * @throws UnknownHostException
	 */
	private static CredentialsProvider createCredentialsProvider(String username, String password, String url)
			throws MalformedURLException, UnknownHostException {
		CredentialsProvider credProvider = new BasicCredentialsProvider();

		// Create the credential provider
		if (StringUtils.isNotEmpty(username) || StringUtils.isNotEmpty(password)) {
			// The auth scope is bound to the GitHub API host, so these credentials apply only to
			// requests against that host.
			credProvider.setCredentials(new AuthScope(HttpHost.create(url)),
					new UsernamePasswordCredentials(username, password));
		}
		return credProvider;
	}

	/**
	 * Create authentication cache using the target URL
	 *
	 * @param url the target URL
	 *
	 * @return the created authentication cache
	 * @throws UnknownHostException
	 * @throws MalformedURLException
	 */
	private static AuthCache createAuthCache(String url) throws UnknownHostException, MalformedURLException {
		// Create authentication cache
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();

		// Registering a BasicScheme for the host in the cache makes the client send Basic
		// credentials on the first request instead of waiting for a 401 challenge.
		authCache.put(HttpHost.create(url), basicAuth);
		return authCache;
	}

	/**
	 * Verifies that a HTTP response has a code that is equivalent to HTTP 200 OK
	 *
	 * @param response the http response to be verified.
	 * @param url      The target URL.
	 */
	private static void validateResponseCodeIsOk(HttpResponse response, String url) {
		int responseStatusCode = response.getStatusLine().getStatusCode();
		if (!isHttpStatusOK(responseStatusCode)) {
			// 401 and 404 map to dedicated exceptions; every other non-success status, including
			// redirects and 5xx, becomes a GenericHttpException carrying the code and reason
			// phrase.
			switch (responseStatusCode) {
			case 401:
				throw new AuthenticationException("Failed to authenticate user with target server: " + url);

			case 404:
				throw new PathNotFoundException("Failed to communicate with server. " + url + " was not found");

			default:
				throw new GenericHttpException("Failed to communicate with target server: " + url, responseStatusCode,
						response.getStatusLine().getReasonPhrase());
			}
		}
	}

	/**
	 * Indicate if HTTP status code equivalent to 200 OK
	 *
	 * @param httpStatus the status in the HTTP response
	 *
	 * @return <code>true</code> the HTTP status code is equivalent to HTTP 200 OK,
	 *         otherwise <code>false</code>
	 */
	private static boolean isHttpStatusOK(int httpStatus) {
		// Only these three codes count as success; 204 and other 2xx codes are treated as
		// failures.
		return (httpStatus == 200 || httpStatus == 201 || httpStatus == 202);
	}

	/**
	 * Create a endpoint for the GitHub source
	 *
	 * @param endPointProperties the endPoint properties of the current deployment
	 *
	 * @return A new instance of {@link Endpoint} with the desired GitHub endpoint
	 */
	public static Endpoint createGitHubEndpoint(Map<String, String> endPointProperties) {
		return new Endpoint(getGitHubRepositoryURL(endPointProperties), getEndpointUsername(true, endPointProperties),
				getEndpointPassword(true, endPointProperties), false);
	}

	/**
	 * Create an AWS CodeDeploy endpoint
	 *
	 * @param endPointProperties the endPoint properties of the current deployment
	 *
	 * @return A new instance of {@link Endpoint} with the desired AWS CodeDeploy
	 *         endpoint.
	 */
	public static Endpoint createCodeDeployEndpoint(Map<String, String> endPointProperties) {
		String regionString = endPointProperties.get("region");

		// Checks run in order: empty region, unknown region, then region without the CodeDeploy
		// service, each raising InvalidInputException with its own message.
		if (StringUtils.isEmpty(regionString)) {
			throw new InvalidInputException("Empty region received in the endpoint definition");
		}

		Region region = RegionUtils.getRegion(regionString);
		if (region == null) {
			String msg = String.format("The region '%s' does not exist", regionString);
			throw new InvalidInputException(msg);
		}

		if (!region.isServiceSupported("codedeploy")) {
			String msg = String.format("The region '%s' does not support '%s' service", regionString,
					"codedeploy");
			throw new InvalidInputException(msg);
		}

		// The last argument is true for this AWS endpoint and false for the GitHub endpoint; the
		// AWS access key and secret key take the username and password slots.
		return new Endpoint(generateAWSCodeDeployURL(regionString), getEndpointUsername(false, endPointProperties),
				getEndpointPassword(false, endPointProperties), true);
	}

	/**
	 * Generate the URL of AWS CodeDeploy according to the provided service region
	 *
	 * @param region the target service region
	 * @return the AWS CodeDeploy URL for the desired service region
	 */
	public static String generateAWSCodeDeployURL(String region) {
		return String.format(AWS_URL_FORMAT, "codedeploy", region);
	}

	/**
	 * Generate GitHub repository URL from repository owner and repository name
	 *
	 * @param repositoryOwner the repository owner
	 * @param repository      the repository name
	 *
	 * @return the GitHub repository URL
	 */
	public static String generateGithubRepositoryURL(String repositoryOwner, String repository) {
		return String.format(GITHUB_REPOSITORY_URL_FORMAT, repositoryOwner, repository);
	}

	/**
	 * Generate GitHub repository query URL path to get the SHA of the last commit
	 * of the master branch.
	 *
	 * @return the query path
	 */
	public static String generateGithubLatestCommitQueryPath() {
		// The path is fixed to the master branch; repositories without a master branch will make
		// the request return 404.
		return GITHUB_HEADS_MASTER_PATH;
	}

	/**
	 * Generate GitHub repository relative path in the format owner/repositoryName
	 *
	 * @param repositoryOwner the repository owner
	 * @param repository      the repository name
	 *
	 * @return the GitHub repository relative path
	 */
	public static String generateGithubRelativeRepositoryPath(String repositoryOwner, String repository) {
		// For owner "acme" and repository "app" this yields "acme/app".
		return String.format(GITHUB_REPOSITORY_RELATIVE_PATH, repositoryOwner, repository);
	}

	/**
	 * Get AWS client
	 *
	 * @param endpointProperties the endPoint properties of the current deployment
	 *
	 * @return instance of the AWS client
	 */
	public static AmazonCodeDeploy getAmazonClient(Map<String, String> endpointProperties) {
		// Unlike createCodeDeployEndpoint, the region is not validated here, so an empty or
		// unknown region only surfaces when the client is used.
		String awsRegion = endpointProperties.get("region");
		String accessKey = endpointProperties.get("accessKeyID");
		String secretKey = endpointProperties.get("secretAccessKey");
		String awsUrl = AwsCodeDeployPluginUtils.generateAWSCodeDeployURL(awsRegion);

		logger.debug("AWS Client: url {}; region: {}", awsUrl, awsRegion);
		AwsClientBuilder.EndpointConfiguration endpoint = new AwsClientBuilder.EndpointConfiguration(awsUrl, awsRegion);
		AWSCredentialsProvider credProvider = new AWSStaticCredentialsProvider(
				new BasicAWSCredentials(accessKey, secretKey));
		return AmazonCodeDeployClientBuilder.standard().withEndpointConfiguration(endpoint)
				.withCredentials(credProvider).build();
	}

	/**
	 * Get AWS S3 client
	 *
	 * @param endpointProperties the endPoint properties of the current deployment
	 *
	 * @return instance of the AWS S3 client
	 */
	public static AmazonS3 getAmazonS3Client(Map<String, String> endpointProperties) {
		// The S3 client reads its own URL and region keys, "awsS3ApiUrl" and "serviceRegion",
		// separate from the "region" key used for CodeDeploy, while sharing the same access keys.
		String apiUrl = endpointProperties.get("awsS3ApiUrl");
		String region = endpointProperties.get("serviceRegion");
		String accessKey = endpointProperties.get("accessKeyID");
		String secretKey = endpointProperties.get("secretAccessKey");

		logger.debug("AWS Client: url {}; region: {}", apiUrl, region);
		AwsClientBuilder.EndpointConfiguration endpoint = new AwsClientBuilder.EndpointConfiguration(apiUrl, region);
		AWSCredentialsProvider credProvider = new AWSStaticCredentialsProvider(
				new BasicAWSCredentials(accessKey, secretKey));
		return AmazonS3ClientBuilder.standard().withEndpointConfiguration(endpoint).withCredentials(credProvider)
				.build();
	}

	/**
	 * Resolve the applications source from the endpoint definition, GitHub if
	 * none is given
	 *
	 * @param endpointProperties the endPoint properties of the current deployment
	 *
	 * @return the configured applications source
	 */
	public static CodeDeploySource getCodeDeploySource(Map<String, String> endpointProperties) {
		// A null map, a missing key or an empty value all fall back to GITHUB.
		CodeDeploySource output = CodeDeploySource.GITHUB;
		if (endpointProperties != null) {
			String value = endpointProperties.get("source");
			if (StringUtils.isNotEmpty(value)) {
				// Matching ignores case and treats spaces as underscores, e.g. "github" resolves
				// to GITHUB; any name not in the enum raises InvalidInputException.
				String upperValue = value.toUpperCase().replace(" ", "_");
				if (!EnumUtils.isValidEnum(CodeDeploySource.class, upperValue)) {
					String msg = String.format("%s is not a valid AWS CodeDeploy applications source", value);
					throw new InvalidInputException(msg);
				}
				output = CodeDeploySource.valueOf(upperValue);
			}
		}
		return output;
	}
}
