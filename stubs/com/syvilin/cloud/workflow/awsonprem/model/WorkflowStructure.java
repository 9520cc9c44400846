package com.syvilin.cloud.workflow.awsonprem.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the workflow service's model: a stored workflow record, its name, the roles
 * allowed to start it and its state machine.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowStructure {

    private String name;

    private List<String> allowedRoles = new ArrayList<>();

    private Map<String, Object> functionDefinition;

}
