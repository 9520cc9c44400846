package com.syvilin.cloud.workflow;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;
import com.syvilin.common.exception.ItemNotFoundException;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.service.StructureService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the workflow service's registry of state machines: the workflows are the stored
 * records of type "workflow".
 */
@Component
@RequiredArgsConstructor
public class WorkflowRepo {

    private final StructureService structureService;
    private final ObjectMapper objectMapper;

    /**
     * The newest stored workflow record with that name.
     */
    public WorkflowStructure findWorkflowByName(String name) {
        List<Map<String, Object>> workflows = structureService.query(StructureQuery.builder()
                .type("workflow")
                .criteria(BasicCriteria.builder().member("$.name").type("eq").value(name))
                .build());
        if (workflows.isEmpty()) {
            throw new ItemNotFoundException("Workflow " + name + " not found");
        }
        return objectMapper.convertValue(workflows.get(workflows.size() - 1), WorkflowStructure.class);
    }
}
