package com.syvilin.cloud.workflow;

import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;

import org.springframework.stereotype.Component;

// TODO skeleton: filled by the workflow runner work
@Component
public class WorkflowRepo {

    public WorkflowStructure findWorkflowByName(String name) {
        throw new UnsupportedOperationException("TODO");
    }
}
