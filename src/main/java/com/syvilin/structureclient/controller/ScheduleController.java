/*
 * Runs stored delayed workflows on a timer. Every pass loads all delayedWorkflow records and looks
 * up each record's workflow by name. Each workflow runs synchronously with its record as JSON
 * input, and the record is deleted only when the returned status contains SUC. Records that fail
 * or return another status stay stored and are picked up again on the next pass.
 */
package com.syvilin.structureclient.controller;

import com.syvilin.cloud.workflow.WorkflowRepo;
import com.syvilin.cloud.workflow.WorkflowService;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.service.StructureService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ScheduleController {

    private static final Logger log = LoggerFactory.getLogger(ScheduleController.class);

    private final StructureService structureService;
    private final WorkflowService workflowService;
    private final WorkflowRepo workflowRepo;

    /**
     * fixedDelay counts 30000 ms from the end of one pass to the start of the next, so passes
     * never overlap even when workflows run long.
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleFixedDelayTask() {
        // Empty criteria match every delayedWorkflow record, so each pass handles the whole
        // backlog.
        StructureQuery query = StructureQuery.fromJson("{\n" +
                "  \"type\" : \"delayedWorkflow\",\n" +
                "  \"criteria\" : []\n" +
                "}").build();
        // This call is outside any try; if it throws, the pass ends and the scheduler runs again
        // after the delay.
        List<Map<String, Object>> futureJobs = structureService.query(query);
        for (Map<String, Object> job : futureJobs) {
            String functionName = (String) job.get("workflow");
            String workflowResult;
            // A job whose workflow is unknown or throws is logged and left stored; the pass goes
            // on with the other jobs.
            try {
                WorkflowStructure workflow = workflowRepo.findWorkflowByName(functionName);
                // The whole job record, including its id and workflow name, is serialized as the
                // workflow input.
                workflowResult = workflowService.instantiateSyncWorkflow(workflow, new JSONObject(job).toString()).getStatus();
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
                continue;
            }
            // Any status containing SUC counts as success, for example SUCCEEDED; other statuses
            // leave the record for a later pass.
            if (workflowResult.contains("SUC")) {
                // Deletes only the record with this job's id.
                StructureQuery deleteQuery = StructureQuery.fromJson("{\n" +
                        "          \"type\": \"delayedWorkflow\",\n" +
                        "          \"criteria\": [\n" +
                        "            {\n" +
                        "              \"member\": \"$.id\",\n" +
                        "              \"type\": \"eq\",\n" +
                        "              \"string\": true,\n" +
                        "              \"value\": \"" + job.get("id") + "\"\n" +
                        "            }\n" +
                        "          ]\n" +
                        "        }").build();
                // A delete failure is logged as an error; the job stays stored and will be executed
                // again.
                try {
                    structureService.delete(deleteQuery);
                } catch (Exception exception) {
                    log.error(exception.getMessage(), exception);
                }
            }
        }
    }

    /**
     * This is the sole constructor; Spring injects the three services it uses.
     */
    public ScheduleController(final StructureService structureService, final WorkflowService workflowService, final WorkflowRepo workflowRepo) {
        this.structureService = structureService;
        this.workflowService = workflowService;
        this.workflowRepo = workflowRepo;
    }

}
