package com.syvilin.cloud.workflow;

import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;

import org.springframework.stereotype.Service;

// TODO skeleton: filled by the workflow runner work
@Service
public class WorkflowService {

    public WorkflowExecutionResult instantiateSyncWorkflow(WorkflowStructure workflow, String input) {
        throw new UnsupportedOperationException("TODO");
    }

    public WorkflowExecutionResult instantiateWorkflow(WorkflowStructure workflow, String input) {
        throw new UnsupportedOperationException("TODO");
    }

    public WorkflowExecutionResult getExecutionResult(String executionId) {
        throw new UnsupportedOperationException("TODO");
    }
}
