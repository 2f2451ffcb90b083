/*
 * Runs one AWS CodeDeploy deployment as a pollable external task and reports its progress, final
 * outcome and a console link. On the first call, `execute` creates a deployment from either a
 * GitHub commit or an S3 object, then reads its status. The execution context map is the only
 * state kept between calls. It carries "deploymentId", so later calls poll instead of starting
 * again, and "targetIds", a comma-joined cache of the deployment's target ids. A deployment that
 * is not yet final returns a running result with that context. Once final, a blocking wait builds
 * a finished, stopped or failed result. `stop` sends a stop request and reuses the same completion
 * path.
 */
package com.ca.cdd.plugins.aws.codedeploy.services.impl;

import com.amazonaws.services.codedeploy.AmazonCodeDeploy;
import com.amazonaws.services.codedeploy.model.AmazonCodeDeployException;
import com.amazonaws.services.codedeploy.model.BatchGetDeploymentTargetsRequest;
import com.amazonaws.services.codedeploy.model.BatchGetDeploymentTargetsResult;
import com.amazonaws.services.codedeploy.model.CreateDeploymentRequest;
import com.amazonaws.services.codedeploy.model.CreateDeploymentResult;
import com.amazonaws.services.codedeploy.model.DeploymentInfo;
import com.amazonaws.services.codedeploy.model.DeploymentNotStartedException;
import com.amazonaws.services.codedeploy.model.DeploymentOverview;
import com.amazonaws.services.codedeploy.model.DeploymentStatus;
import com.amazonaws.services.codedeploy.model.DeploymentTarget;
import com.amazonaws.services.codedeploy.model.DeploymentType;
import com.amazonaws.services.codedeploy.model.Diagnostics;
import com.amazonaws.services.codedeploy.model.ErrorCode;
import com.amazonaws.services.codedeploy.model.ErrorInformation;
import com.amazonaws.services.codedeploy.model.GetDeploymentRequest;
import com.amazonaws.services.codedeploy.model.GetDeploymentResult;
import com.amazonaws.services.codedeploy.model.GitHubLocation;
import com.amazonaws.services.codedeploy.model.InstanceType;
import com.amazonaws.services.codedeploy.model.LifecycleErrorCode;
import com.amazonaws.services.codedeploy.model.LifecycleEvent;
import com.amazonaws.services.codedeploy.model.LifecycleEventStatus;
import com.amazonaws.services.codedeploy.model.ListDeploymentTargetsRequest;
import com.amazonaws.services.codedeploy.model.ListDeploymentTargetsResult;
import com.amazonaws.services.codedeploy.model.RevisionLocation;
import com.amazonaws.services.codedeploy.model.RevisionLocationType;
import com.amazonaws.services.codedeploy.model.S3Location;
import com.amazonaws.services.codedeploy.model.StopDeploymentRequest;
import com.amazonaws.services.codedeploy.model.StopDeploymentResult;
import com.amazonaws.services.codedeploy.model.TargetStatus;
import com.amazonaws.util.CollectionUtils;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.AuthenticationException;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.GenericHttpException;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.InvalidInputException;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.InvalidTargetException;
import com.ca.cdd.plugins.aws.codedeploy.exceptions.PathNotFoundException;
import com.ca.cdd.plugins.aws.codedeploy.models.Target;
import com.ca.cdd.plugins.aws.codedeploy.objects.CodeDeploySource;
import com.ca.cdd.plugins.aws.codedeploy.services.CodeDeploymentService;
import com.ca.cdd.plugins.aws.codedeploy.utils.AwsCodeDeployPluginUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableDetailedStatus;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static constants, so the instance keeps no per-deployment state. Everything a later
 * poll needs travels in the execution context map.
 */
public class CodeDeploymentServiceImpl implements CodeDeploymentService{
    private static final Logger logger = LoggerFactory.getLogger(CodeDeploymentServiceImpl.class);
    /**
     * The polling interval (1000 ms) is handed back in running results as the delay before the
     * next poll. The other two bound the blocking wait for a final status to 600 reads, each
     * followed by a 100 ms sleep: about 60 seconds plus request time.
     */
    private static final int pollingInterval = 1000, completionStatusRetries = 600, completionStatusInterval = 100;
    /**
     * These three names are read from the reference JSON returned by the latest-commit query. The
     * "object" node's "type" is expected to equal "commit", and its "sha" is taken as the commit
     * id.
     */
    private static final String gitReferenceTypeJsonAttribute = "type";
    private static final String gitCommitTypeJsonValue = "commit";
    private static final String gitCommitIdJsonAttribute = "sha";
    /**
     * Lifecycle event names used by the blue/green status text. A target counts as deployed once
     * its ValidateService event succeeded, and a Blue target counts as rerouted once its
     * AfterBlockTraffic event succeeded.
     */
    private static final String validateServiceEventName = "ValidateService";
    private static final String afterBlockTrafficEventName = "AfterBlockTraffic";
    /**
     * Used as the grouping key for targets with no instance label, because `Collectors.groupingBy`
     * rejects null keys. It also appears literally in the provisioning message.
     */
    private static final String NULL_STRING = "null";
    /**
     * One table row per failed target: target id, failed lifecycle event name and error message.
     * Each value is HTML-escaped before it is formatted in.
     */
    private static final String ERROR_ENTRY_TEMPLATE =  "<tr><td bgcolor=#e2e2e2>%s</td><td bgcolor=#e2e2e2>%s</td><td bgcolor=#e2e2e2>%s</td></tr>";
    private static final String ERROR_ENTRY_TITLE =  "Targets list";
    private static final String TARGET_ID_COLUMN =  "Target Id";
    private static final String STAGE_COLUMN =  "Deployment Stage";
    private static final String MESSAGE_COLUMN =  "Error Message";

    /**
     * The title text followed by the opening table tag and the header row. `ERROR_ENTRY_EPILOG`
     * closes the table after the rows.
     */
    private static final String ERROR_ENTRY_PROLOG = String.format("%s<table class=\"datatable\" border=\"0\"><tr><th bgcolor=\"#cccccc\">%s</th><th bgcolor=\"#cccccc\">%s</th><th bgcolor=\"#cccccc\">%s</th></tr>", ERROR_ENTRY_TITLE, TARGET_ID_COLUMN, STAGE_COLUMN, MESSAGE_COLUMN);
    private static final String ERROR_ENTRY_EPILOG =  "</table>";

    /**
     * Turns the deployment overview counts into a percentage from 0 to 100. A null overview, or one
     * with no targets counted yet, counts as no progress at all.
     */
    private Float calculateProgress(DeploymentOverview overView) {
        if (overView == null) {
            return 0f;
        }
        Long failures = overView.getFailed();
        Long inProgress = overView.getInProgress();
        Long pending = overView.getPending();
        Long ready = overView.getReady();
        Long skipped = overView.getSkipped();
        Long successes = overView.getSucceeded();

        // Add up the tasks that are done
        Long done = failures+successes+skipped;

        // Does 'ready' mean 'ready to do something' or 'not yet started'?
        // And 'pending' apparently means instances that are actually scheduled vs not going to 'ready'?
        Long notStarted = pending+ready;
        Long total = done+notStarted+inProgress;
        if (total == 0) {
            return 0f;
        }
        // Finished targets count fully and in-progress targets count half. For example, 4
        // succeeded, 2 in progress and 4 pending gives done 4 and total 10, so 4/10*100 + 2/10*50
        // = 50. The result reaches 100 only when every counted target is done.
        return ((((float)done)/((float)total))*100f)+(((float)inProgress)/((float)total))*50f;
    }


    /**
     * Succeeded, Failed and Stopped are the final statuses. Any other value, null included, counts
     * as not completed.
     */
    private boolean isCompleted(String status) {
        return DeploymentStatus.Succeeded.toString().equals(status) || DeploymentStatus.Failed.toString().equals(status) || DeploymentStatus.Stopped.toString().equals(status);
    }

    /**
     * Blocks until the deployment reaches a final status or 600 reads have been made. It returns
     * the last info read, which can still carry a non-final status when the reads run out, so
     * callers re-check it with `isCompleted`. The loop always runs at least once, so the returned
     * info comes from a real `GetDeployment` response.
     */
    private DeploymentInfo getCompletionStatus(AmazonCodeDeploy awsClient, String deploymentId) {
        boolean completed = false;
        DeploymentInfo info = null;
        int retryCount = 0;
        while (!completed && retryCount < completionStatusRetries) {
            GetDeploymentResult result =
                    awsClient.getDeployment(new GetDeploymentRequest().withDeploymentId(deploymentId));
            info = result.getDeploymentInfo();
            String status = info.getStatus();
            completed = isCompleted(status);
            if (!completed) {
                ++retryCount;
                logger.debug("Not completed yet ({} trial). Status is still: {}", retryCount, status);
                try {
                    Thread.sleep(completionStatusInterval);
                } catch (InterruptedException e) {
                    logger.debug("Failed to sleep {} milliseconds", completionStatusInterval, e);
                }
            } else {
                logger.debug("We are done!. Status is: {}", status);
            }
        }
        return info;
    }

    /**
     * Only GitHub revisions that carry a GitHub location report a deployed commit id. S3 revisions
     * leave the result unchanged.
     */
    private void setDeploymentCommitId(DeploymentInfo info, ExternalTaskResult result) {
        RevisionLocation revision = info.getRevision();
        if (revision != null &&
                RevisionLocationType.GitHub.equals(RevisionLocationType.fromValue(revision.getRevisionType()))&&
                revision.getGitHubLocation() != null ) {
            String commitId = revision.getGitHubLocation().getCommitId();
            logger.debug("Deployed commit id is:: {}", commitId);
            result.setDeployedCommitId(commitId);
        }
    }


    /**
     * Waits for a final status, then maps it to a task result. Succeeded gives finished, Stopped
     * gives stopped at 100 percent, and a wait that ran out gives running again. Failed is the
     * only final status left, so it falls through to the failure branch. Every branch except the
     * failure one with error information builds its detail text from the deployment's targets.
     */
    private ExternalTaskResult getDeploymentCompletionStatus(AmazonCodeDeploy awsClient, String deploymentId, Map<String, String> executionContext) {
        DeploymentInfo info = getCompletionStatus(awsClient, deploymentId);
        String status = info.getStatus();
        DeploymentType deploymentType = DeploymentType.fromValue(info.getDeploymentStyle().getDeploymentType());
        ExternalTaskResult outputResult;
        if (DeploymentStatus.Succeeded.toString().equals(status)) {
            String detailStatus = generateDeploymentDetailedStatus(awsClient, deploymentId, deploymentType, executionContext);
            outputResult = ExternalTaskResult.createResponseForFinished(status, detailStatus);
        } else if (DeploymentStatus.Stopped.toString().equals(status)) {
            String detailStatus = generateDeploymentDetailedStatus(awsClient, deploymentId, deploymentType, executionContext);
            outputResult = ExternalTaskResult.createResponseForStopped(100f, status, detailStatus, Collections.<String,String>emptyMap());
        } else if (!isCompleted(status)) {
            // The wait ran out before a final status, so the deployment is still running and is
            // polled again.
            String detailStatus = generateDeploymentDetailedStatus(awsClient, deploymentId, deploymentType, executionContext);
            // Storing the id lets the next `execute` call find it and poll the existing deployment
            // instead of creating a new one.
            executionContext.put("deploymentId", deploymentId);
            outputResult = ExternalTaskResult.createResponseForRunning(status, detailStatus, calculateProgress(info.getDeploymentOverview()), (long) pollingInterval, executionContext);
        } else {
            String detailedError = null;
            ErrorInformation errorInfo = info.getErrorInformation();
            if(errorInfo != null)
            {
                String errorCode = errorInfo.getCode();
                String errorMessage = errorInfo.getMessage();
                logger.debug("Error Code: [{}]: [{}]",errorCode,errorMessage);
                // For a health-constraints failure, the detail becomes the HTML table of failed
                // targets. The status call on the next line is made for its side effect: it fills
                // the "targetIds" context entry that the batch request after it splits, and its
                // returned text is discarded.
                if(StringUtils.equals(ErrorCode.HEALTH_CONSTRAINTS.toString(), errorCode)){
                    // This lists the targets, unless their ids are already cached in the context.
                    generateDeploymentDetailedStatus(awsClient, deploymentId, deploymentType, executionContext);
                    BatchGetDeploymentTargetsResult targetsResult = awsClient.batchGetDeploymentTargets(
                            new BatchGetDeploymentTargetsRequest().withDeploymentId(deploymentId).withTargetIds(executionContext.get("targetIds").split(",")));
                    List<DeploymentTarget> deploymentTargets = targetsResult.getDeploymentTargets();
                    List<Target> targets = createTarget(deploymentTargets);
                    detailedError = formatTargetTable(targets);
                }

                // Falls back to "[code]: [message]" for any other error code, and also when no
                // target had a failed lifecycle event, because `formatTargetTable` returns null in
                // that case.
                if(detailedError == null)
                {
                    detailedError = String.format("[%s]: [%s]", errorCode, errorMessage);
                }

                logger.debug("Error Information: [{}]", detailedError);
            }
            else{
                // With no error information on a failed deployment, the failure detail is the same
                // target progress text used for running deployments.
                detailedError = generateDeploymentDetailedStatus(awsClient, deploymentId, deploymentType, executionContext);
            }

            outputResult = ExternalTaskResult.createResponseForFailure(status, detailedError);
        }
        return outputResult;
    }

    /**
     * Only the first event with the given name decides the answer. A missing event, or any status
     * other than Succeeded, gives false.
     */
    private boolean validateEventSucceeded(List<LifecycleEvent> events, String eventName) {
        LifecycleEvent matchingEvent = events.stream().filter(event -> StringUtils.equals(eventName, event.getLifecycleEventName())).findFirst().orElse(null);
        return (matchingEvent != null && StringUtils.equals(matchingEvent.getStatus(),LifecycleEventStatus.Succeeded.toString()));
    }

    private boolean validateServiceCompleted(List<LifecycleEvent> events) {
        return(validateEventSucceeded(events, validateServiceEventName));
    }

    private boolean validateTrafficCompleted(List<LifecycleEvent> events){
        return ( validateEventSucceeded(events,afterBlockTrafficEventName));
    }

    /**
     * Groups targets by instance label (Blue, Green or the null key) and reports a stage. With no
     * Green targets it reports provisioning, with Blue and unlabeled counts. While fewer targets
     * have passed ValidateService than there are Green targets, it reports installing. After that
     * it reports rerouting until every Blue target has passed AfterBlockTraffic, and then
     * installed. For example, 3 Green targets with 2 passed gives "[2] of [3] targets updated."
     */
    private String generateBlueGreenDeploymentDetailedStatus(List<Target> targets){

        Map<String, List<Target>> instancesByType = targets.stream().collect(Collectors.groupingBy(target -> (target.getInstanceLabel() == null) ? NULL_STRING : target.getInstanceLabel()));
        List<Target> greenInstances = instancesByType.get(InstanceType.Green.toString());
        String msg;
        if(CollectionUtils.isNullOrEmpty(greenInstances)){
            List<Target> blueInstances = instancesByType.get(InstanceType.Blue.toString());
            List<Target> unknownInstances = instancesByType.get(NULL_STRING);
            long blueInstancesCount =  blueInstances == null ? 0 :blueInstances.size();
            long unknownInstancesCount =  unknownInstances == null ? 0 :unknownInstances.size();

            msg = String.format("Provisioning [%d] [%s] targets, [%d] [%s] type targets.", blueInstancesCount, InstanceType.Blue.toString(), unknownInstancesCount, NULL_STRING);
        }
        else{
            // The count covers every target in the list, whatever its label, and is compared with
            // the number of Green targets.
            long deployedInstances = targets.stream().filter(instance -> validateServiceCompleted(instance.getLifecycleEvents())).count();
            if(deployedInstances < greenInstances.size()){
                msg = String.format("Installing applications on your targets. [%d] of [%d] targets updated.", deployedInstances, greenInstances.size());

            }
            else {
                // A missing Blue group is treated as an empty list. The check below is then 0 < 0,
                // so the message goes straight to installed.
                List<Target> blueInstances = (instancesByType.get(InstanceType.Blue.toString()) == null) ? new ArrayList<Target>() : instancesByType.get(InstanceType.Blue.toString());
                long afterTrafficInstances =  blueInstances.stream().filter(instance -> validateTrafficCompleted(instance.getLifecycleEvents())).count();
                if (afterTrafficInstances < blueInstances.size()) {
                    msg = String.format("Rerouting traffic to [%s] target. [%d] of [%d] targets done.", InstanceType.Blue.toString(), afterTrafficInstances, blueInstances.size());
                }
                else
                    msg = String.format("Application is installed on [%d] target.", deployedInstances);
            }
        }
        logger.debug(msg);
        return msg;
    }

    /**
     * Counts targets whose status is Succeeded against the list size. An empty list gives 0 of 0,
     * which is not "less than", so it reports "installed on [0] targets".
     */
    private String generateDeploymentDetailedStatus(List<Target> targets) {
        long totalTargets  = targets.size();
        long completedTarget = targets.stream().filter(instance -> StringUtils.equals(TargetStatus.Succeeded.toString(), instance.getStatus())).count();

        String msg;
        if (completedTarget < totalTargets) {
            msg =  String.format("Installing application on your targets. [%d] of [%d] targets updated.", completedTarget, totalTargets);
        } else
            msg = String.format("Application is installed on [%d] targets.", totalTargets);
        logger.debug(msg);
        return msg;
    }

    private void logTargets(List<Target> targets) {
        targets.stream().forEach(target -> {
            logger.debug("Deployment Id: [{}], Target Id: [{}], Target Type: [{}], Last Updated At: [{}], Lifecycle Events: {}, Status:[{}].",
                    target.getDeploymentId(),
                    target.getTargetId(),
                    target.getTargetType(),
                    target.getLastUpdatedAt(),
                    target.getLifecycleEvents(),
                    target.getStatus());
        });
    }

    /**
     * Copies the shared fields of whichever typed target is present into one `Target`. The type
     * name is lowercased, so matching ignores case, and the lowercased form is what
     * `isInstanceTarget` later compares. Only instance targets get an instance label, and
     * CloudFormation targets get no ARN. An unrecognised type throws `InvalidTargetException`,
     * which ends the whole conversion rather than skipping that one target.
     */
    private List<Target> createTarget(List<DeploymentTarget> deploymentTargets) {
        List<Target> targets = new ArrayList<>();

        for (DeploymentTarget deploymentTarget : deploymentTargets) {
            String targetType = deploymentTarget.getDeploymentTargetType().toLowerCase();
            Target target = new Target();
            switch (targetType) {
                case "instancetarget":
                    target.setDeploymentId(deploymentTarget.getInstanceTarget().getDeploymentId());
                    target.setTargetId(deploymentTarget.getInstanceTarget().getTargetId());
                    target.setTargetArn(deploymentTarget.getInstanceTarget().getTargetArn());
                    target.setStatus(deploymentTarget.getInstanceTarget().getStatus());
                    target.setLastUpdatedAt(deploymentTarget.getInstanceTarget().getLastUpdatedAt());
                    target.setLifecycleEvents(deploymentTarget.getInstanceTarget().getLifecycleEvents());
                    target.setTargetType(targetType);
                    target.setInstanceLabel(deploymentTarget.getInstanceTarget().getInstanceLabel());
                    targets.add(target);
                    break;
                case "lambdatarget":
                    target.setDeploymentId(deploymentTarget.getLambdaTarget().getDeploymentId());
                    target.setTargetId(deploymentTarget.getLambdaTarget().getTargetId());
                    target.setTargetArn(deploymentTarget.getLambdaTarget().getTargetArn());
                    target.setStatus(deploymentTarget.getLambdaTarget().getStatus());
                    target.setLastUpdatedAt(deploymentTarget.getLambdaTarget().getLastUpdatedAt());
                    target.setLifecycleEvents(deploymentTarget.getLambdaTarget().getLifecycleEvents());
                    target.setTargetType(targetType);
                    targets.add(target);
                    break;
                case "ecstarget":
                    target.setDeploymentId(deploymentTarget.getEcsTarget().getDeploymentId());
                    target.setTargetId(deploymentTarget.getEcsTarget().getTargetId());
                    target.setTargetArn(deploymentTarget.getEcsTarget().getTargetArn());
                    target.setStatus(deploymentTarget.getEcsTarget().getStatus());
                    target.setLastUpdatedAt(deploymentTarget.getEcsTarget().getLastUpdatedAt());
                    target.setLifecycleEvents(deploymentTarget.getEcsTarget().getLifecycleEvents());
                    target.setTargetType(targetType);
                    targets.add(target);
                    break;
                case "cloudformationtarget":
                    target.setDeploymentId(deploymentTarget.getCloudFormationTarget().getDeploymentId());
                    target.setTargetId(deploymentTarget.getCloudFormationTarget().getTargetId());
                    target.setStatus(deploymentTarget.getCloudFormationTarget().getStatus());
                    target.setLastUpdatedAt(deploymentTarget.getCloudFormationTarget().getLastUpdatedAt());
                    target.setLifecycleEvents(deploymentTarget.getCloudFormationTarget().getLifecycleEvents());
                    target.setTargetType(targetType);
                    targets.add(target);
                    break;
                default:
                    logger.error("Unknown Target type :[{}] found.", targetType);
                    throw new InvalidTargetException("Unknown Target Type:[" + targetType + "]");
            }
        }

        return targets;
    }


    /**
     * Builds a detailed status message from the deployment's targets,
     * caching the target ids in the execution context.
     */
    private String generateDeploymentDetailedStatus(AmazonCodeDeploy awsClient, String deploymentId, DeploymentType deploymentType, Map<String, String> executionContext) {
        try {
            // Target ids are cached in the context as one comma-joined string. After the first
            // listing, later polls split this string back into a list instead of paging through
            // the listing API again. An empty string means that no target was listed yet.
            List<String> targetIds =StringUtils.isEmpty(executionContext.get("targetIds")) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(executionContext.get("targetIds").split(",")));
            if (targetIds.isEmpty()) {
                // The first page comes from the initial request. While a non-blank next token
                // comes back, each further page's ids are appended to the same list, so the cache
                // below holds every page.
                ListDeploymentTargetsResult res = awsClient.listDeploymentTargets(new ListDeploymentTargetsRequest().withDeploymentId(deploymentId));
                targetIds = res.getTargetIds();
                while (StringUtils.isNotBlank(res.getNextToken())) {
                    res = awsClient.listDeploymentTargets(new ListDeploymentTargetsRequest().withDeploymentId(deploymentId).withNextToken(res.getNextToken()));
                    targetIds.addAll(res.getTargetIds());
                }

                // Saving the ids here is why later polls skip the listing calls. A deployment that
                // lists no targets stores an empty string, and is listed again on the next poll.
                executionContext.put("targetIds", String.join(",", targetIds));
            }

            // All cached or listed ids go to the service in one batch request, and the detail text
            // is built from its response.
            BatchGetDeploymentTargetsResult res = awsClient.batchGetDeploymentTargets(
                    new BatchGetDeploymentTargetsRequest().withDeploymentId(deploymentId).withTargetIds(targetIds));
            List<DeploymentTarget> deploymentTargets = res.getDeploymentTargets();
            List<Target> targets = createTarget(deploymentTargets);
            if (logger.isDebugEnabled()) {
                logTargets(targets);
            }

            // Blue/green wording is used only for a BLUE_GREEN deployment whose first target is an
            // instance target. Every other combination gets the plain succeeded-count text.
            if (DeploymentType.BLUE_GREEN.equals(deploymentType) && isInstanceTarget(targets))
                return generateBlueGreenDeploymentDetailedStatus(targets);
            return generateDeploymentDetailedStatus(targets);
        } catch (DeploymentNotStartedException notStarted) {
            String msg = "Deployment hasn't completed adding instances.";
            logger.debug(msg);
            return msg;

        } catch (AmazonCodeDeployException e) {
            logger.error("Could not retrieve information about instances deployment status.", e);
            return String.format("Failed installing application on your instances [%s].", e.getErrorMessage());
        }
    }

    private boolean isInstanceTarget(List<Target> targets) {
        // Only the first target's type is checked, so the whole list is classed by its first
        // entry. An empty list is never treated as instance targets.
        return !targets.isEmpty() && targets.get(0).getTargetType().equalsIgnoreCase("instancetarget");
    }

    /**
     * Reads the deployment once and reports it as running while that read shows it is unfinished.
     * Otherwise it hands off to the blocking completion path, which reads the deployment again.
     */
    private ExternalTaskResult getDeploymentStatus(AmazonCodeDeploy awsClient, String deploymentId, Map<String, String> executionContext) {
        GetDeploymentResult result =
                awsClient.getDeployment(new GetDeploymentRequest().withDeploymentId(deploymentId));
        DeploymentInfo info = result.getDeploymentInfo();
        String status = info.getStatus();
        DeploymentOverview overView = info.getDeploymentOverview();
        logger.debug("Info: {}", info);
        Float percentage = calculateProgress(overView);
        ExternalTaskResult output;
        // A deployment is reported as running only while its status is not final and progress is
        // under 100. When either condition fails, the code waits for a final status and builds the
        // finished, stopped or failed result instead, or a running one if the wait runs out.
        if (!isCompleted(status) && percentage < 100f) {
            DeploymentType deploymentType = DeploymentType.fromValue(info.getDeploymentStyle().getDeploymentType());
            String detailStatus = generateDeploymentDetailedStatus(awsClient, deploymentId, deploymentType, executionContext);
            executionContext.put("deploymentId", deploymentId);
            output = ExternalTaskResult.createResponseForRunning(status, detailStatus, percentage, (long) pollingInterval, executionContext);
        } else {
            output = getDeploymentCompletionStatus(awsClient, deploymentId, executionContext);
        }
        // The commit id comes from the first read, whichever branch built the output.
        setDeploymentCommitId(info, output);
        return output;
    }

    // Get the latest commit id from the configured/source repository and vendor
    private String getLatestCommitId(Map<String,String> endpointProperties) {
        try
        {
            String requestPath = AwsCodeDeployPluginUtils.generateGithubLatestCommitQueryPath();
            logger.debug("Github Latest Commit Query Path: [{}]", requestPath);
            JSONObject refObject = AwsCodeDeployPluginUtils.executeGetRequest(endpointProperties, requestPath);
            logger.debug("JSON Github Reference Object: {}", refObject.toJSONString());

            // The head type is expected to be "commit"; anything else is only logged as a warning.
            JSONObject headObject = (JSONObject) refObject.get("object");
            String headType = (String) headObject.get(gitReferenceTypeJsonAttribute);
            if (!gitCommitTypeJsonValue.equals(headType)) {
                logger.warn("head is not a 'commit' item. It is: {}. Not sure functionality will work as expected.", headType);
            }
            return (String) headObject.get(gitCommitIdJsonAttribute);
        }
        catch(AuthenticationException | GenericHttpException | PathNotFoundException e)
        {
            logger.error("Cannot get latest commit id. " + e.getLocalizedMessage());
            throw e;
        }
        catch(URISyntaxException | IOException e)
        {
            logger.error("Cannot get latest commit id. Unknown exception", e);
        }
        return null;
    }


    /**
     * A non-empty versionId in the task properties is used as given. A missing or empty one is
     * replaced by the latest commit id, which may be null when that lookup fails on I/O.
     */
    private String getCommitId(Map<String, String> taskProperties, Map<String, String> endpointProperties) {
        String versionId = taskProperties.get("versionId");
        if (StringUtils.isEmpty(versionId)) {
            // So we get latest commit id
            versionId = getLatestCommitId(endpointProperties);
        }
        return versionId;
    }

    /**
     * Builds the revision from the endpoint's source type and creates the deployment, returning
     * the id the service assigns. The description falls back to a fixed text when the task's is
     * blank.
     */
    private String startDeployment(AmazonCodeDeploy awsClient, Map<String, String> taskProperties, Map<String, String> endpointProperties) {
        String description = StringUtils.isNotBlank(taskProperties.get("description")) ? taskProperties.get("description") : "This deployment was created by CDDirector Plug-in";
        String appName = taskProperties.get("application");
        String deploymentGroup = taskProperties.get("deploymentGroup");
        String deploymentConfiguration = taskProperties.get("deploymentConfiguration");
        RevisionLocation revision ;

        if (AwsCodeDeployPluginUtils.getCodeDeploySource(endpointProperties).equals(CodeDeploySource.GITHUB)){
            String gitHubRepositoryOwner = endpointProperties.get("gitHubRepositoryOwner");
            String gitHubRepository = endpointProperties.get("gitHubRepository");
            String versionId = getCommitId(taskProperties, endpointProperties);

            // The repository path is built from the owner and repository names, and the commit id
            // is attached to form a GitHub revision.
            String gitHubUserRepository = AwsCodeDeployPluginUtils.generateGithubRelativeRepositoryPath(gitHubRepositoryOwner, gitHubRepository);
            GitHubLocation github = new GitHubLocation().withRepository(gitHubUserRepository).withCommitId(versionId);
            revision = new RevisionLocation().withRevisionType(RevisionLocationType.GitHub).withGitHubLocation(github);
            logger.debug("Starting deployment for application [{}], deployment group: [{}], github: [{}], Version id: [{}].",appName, deploymentGroup, gitHubUserRepository, versionId);
        }
        else{
            String bucketName = endpointProperties.get("bucketName");
            String filename = endpointProperties.get("filename");
            String revisionFileType = endpointProperties.get("revisionFileType");
            // A blank or "default" file type is taken from the text after the filename's last dot.
            // For example, "app.tar.gz" gives "gz" and "site.zip" gives "zip". A filename with no
            // dot fails with `InvalidInputException` before any service call.
            if(StringUtils.isBlank(revisionFileType) || "default".equalsIgnoreCase(revisionFileType)){
                if(!filename.contains("."))
                {
                    throw new InvalidInputException("Invalid filename ["+filename+"].Please specify the filename with extension.");
                }
                else {
                    logger.info("Received 'Revision File Type' as blank/default. Auto detecting Revision file Type.");
                    revisionFileType = filename.substring(filename.lastIndexOf(".") + 1);
                }
            }
            String versionId = taskProperties.get("versionId");
            S3Location s3 = new S3Location().withBucket(bucketName).withKey(filename).withBundleType(revisionFileType);
            // The S3 object version is set only when one is given. Otherwise the request carries
            // only bucket, key and bundle type.
            if (StringUtils.isNotBlank(versionId)) {
                s3.withVersion(versionId);
            }
            revision = new RevisionLocation().withRevisionType(RevisionLocationType.S3).withS3Location(s3);
            logger.debug("Starting deployment for application [{}], deployment group: [{}], bucketName: [{}], FileName: [{}], Revision File Type : [{}], VersionId: [{}].",appName, deploymentGroup, bucketName, filename, revisionFileType, versionId);
        }

        CreateDeploymentRequest deploymentReq = new CreateDeploymentRequest()
                .withApplicationName(appName)
                .withDeploymentGroupName(deploymentGroup)
                .withRevision(revision)
                .withDescription(description);

        // A deployment configuration name is sent only when the task supplies one. Otherwise the
        // request omits it.
        if (StringUtils.isNotEmpty(deploymentConfiguration)) {
            logger.debug("Setting deployment configuration: [{}].",deploymentConfiguration);
            deploymentReq.withDeploymentConfigName(deploymentConfiguration);
        }

        CreateDeploymentResult result = awsClient.createDeployment(deploymentReq);

        return result.getDeploymentId();
    }

    /**
     * Rendered as standard HTML Format; returns null when no target failed.
     */
    private String formatTargetTable(List<Target> targets) {

        // Only targets whose status is Failed are examined, and each one contributes at most one
        // row: for its first failed lifecycle event. A failed target with no failed event adds
        // nothing.
        StringBuilder failedInstancesString = new StringBuilder();
        targets.stream()
                .filter(target -> StringUtils.equals(target.getStatus(), TargetStatus.Failed.toString()))
                .forEach(target -> {
                    LifecycleEvent failedLifeCycle = target.getLifecycleEvents().stream()
                            .filter(lifeCycle -> StringUtils.equals(lifeCycle.getStatus(), LifecycleEventStatus.Failed.toString()))
                            .findFirst()
                            .orElse(null);
                    if (failedLifeCycle != null) {

                        String lifeCycleEventName = failedLifeCycle.getLifecycleEventName();
                        Diagnostics failedDiagnostics = failedLifeCycle.getDiagnostics();
                        String errorMessage;
                        if (failedDiagnostics != null) {
                            // An UnknownError code shows just the diagnostic message. Any other
                            // code shows both code and message. With no diagnostics at all, the
                            // message is the UnknownError name itself.
                            if (StringUtils.equals(failedDiagnostics.getErrorCode(), LifecycleErrorCode.UnknownError.toString())) {
                                errorMessage = failedDiagnostics.getMessage();
                            } else {
                                errorMessage = String.format("Error Code: [%s], Error Message: [%s].",
                                        failedDiagnostics.getErrorCode(), failedDiagnostics.getMessage());
                            }
                        } else {
                            errorMessage = LifecycleErrorCode.UnknownError.toString();
                        }

                        failedInstancesString.append(String.format(ERROR_ENTRY_TEMPLATE,
                                StringEscapeUtils.escapeHtml4(target.getTargetId()),
                                StringEscapeUtils.escapeHtml4(lifeCycleEventName),
                                StringEscapeUtils.escapeHtml4(errorMessage)));
                    }
                });


        // An empty builder means no row was written, and null tells the caller to fall back to the
        // plain error code and message.
        if (failedInstancesString.length() > 0) {
            return String.format("%s%s%s", ERROR_ENTRY_PROLOG, failedInstancesString.toString(), ERROR_ENTRY_EPILOG);
        }

        return null;
    }

    @Override
    public ExternalTaskResult execute(ExternalTaskInputs taskInputs)  {
        Map<String, String> executionContext = taskInputs.getExecutionContext() != null ? taskInputs.getExecutionContext() : new HashMap<>();
        ExternalTaskResult output;

        if (taskInputs.getEndPointProperties() != null && !taskInputs.getEndPointProperties().isEmpty()) {
            try {
                String deploymentId = null;
                AmazonCodeDeploy awsClient = AwsCodeDeployPluginUtils.getAmazonClient(taskInputs.getEndPointProperties());
                // The id is read from the input's context, so a call without a context always
                // starts a new deployment.
                if (taskInputs.getExecutionContext() != null) {
                    deploymentId = taskInputs.getExecutionContext().get("deploymentId");
                }

                if (deploymentId == null) {
                    deploymentId = startDeployment(awsClient, taskInputs.getTaskProperties(), taskInputs.getEndPointProperties());
                    logger.debug("Generated new deploymentId [{}].", deploymentId);
                } else {
                    logger.debug("Got deploymentId [{}] from input.", deploymentId);
                }
                output = getDeploymentStatus(awsClient, deploymentId, executionContext);
                // Runs after every status result, so finished, stopped, failed and running results
                // all end with the console link.
                setDeploymentUrl(output, taskInputs.getEndPointProperties().get("region"), deploymentId);
            } catch (AmazonCodeDeployException awse) {
                output = ExternalTaskResult.createResponseForFailure("AWS CodeDeploy Plug-in Error", awse.getLocalizedMessage(), taskInputs.getExecutionContext());
            } catch (Exception e) {
                logger.error("Well ... something unexpected occurred.", e);
                output = ExternalTaskResult.createResponseForFailure("AWS CodeDeploy Plug-in Error", e.getLocalizedMessage(), taskInputs.getExecutionContext());
            }

        } else {
            output = ExternalTaskResult.createResponseForFailure("Failed to start", "No endpoint was selected", taskInputs.getExecutionContext());
        }

        return output;
    }

    /**
     * Builds a console link from the region and deployment id, both HTML-escaped because they are
     * placed inside HTML. The link is appended to the result's current detailed info, which is
     * then replaced with the combined text.
     */
    private void setDeploymentUrl(ExternalTaskResult output, String region, String deploymentId) {
        String escapedRegion = StringEscapeUtils.escapeHtml4(region);
        String escapedDeploymentId = StringEscapeUtils.escapeHtml4(deploymentId);
        String deploymentUrl = String.format("<br><a href=\"https://%s.console.aws.amazon.com/codesuite/codedeploy/deployments/%s?region=%s\" target='_blank'>Link to deployment</a>", escapedRegion, escapedDeploymentId, escapedRegion);
        String description = PollableDetailedStatus.createStringDetailedStatus(output.getDetailedInfo() + deploymentUrl).getStringDescription();
        output.setDetailedInfo(new TextNode(description));
        logger.debug("Deployment Url: [{}]", deploymentUrl);

    }

    @Override
    public ExternalTaskResult stop(ExternalTaskInputs taskInputs) {
        String deploymentId = null;
        if(taskInputs.getExecutionContext() != null) {
            deploymentId = taskInputs.getExecutionContext().get("deploymentId");
        }

        ExternalTaskResult output;
        if (StringUtils.isEmpty(deploymentId)) {
            output = ExternalTaskResult.createResponseForFailure("Failed to stop", "No deploymentId was supplied", taskInputs.getExecutionContext());
        } else {
            try {
                AmazonCodeDeploy awsClient = AwsCodeDeployPluginUtils.getAmazonClient(taskInputs.getEndPointProperties());
                StopDeploymentResult result = awsClient.stopDeployment(new StopDeploymentRequest().withDeploymentId(deploymentId));
                logger.debug("Stopping deployment {}; result: {}", deploymentId, result.toString());
                // The input's context is non-null here, because the deployment id was read from
                // it.
                output = getDeploymentCompletionStatus(awsClient, deploymentId, taskInputs.getExecutionContext());
            } catch (AmazonCodeDeployException awse) {
                output = ExternalTaskResult.createResponseForFailure("AWS CodeDeploy Plug-in Error", awse.getLocalizedMessage(), taskInputs.getExecutionContext());
            } catch (Exception e) {
                logger.error("Well ... something unexpected occurred.", e);
                output = ExternalTaskResult.createResponseForFailure("Unknown Exception", e.getLocalizedMessage(), taskInputs.getExecutionContext());
            }
        }
        return output;
    }
}
