/*
 * Fills a state's placeholder with a Task that calls the delete state machine for an entity,
 * through the shared subtask builder, which also gets the next step from addNextStep. The
 * parameters are the entity mapping followed by authorization and id passed from the query, with
 * id last and no trailing comma. The target name is delete plus the entity.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ScaffoldDelete {
    private final ScaffoldUtils scaffoldUtils;
    
    public String scaffold(String line, ScaffoldStateMachineResult result, String[] lines, int counter,
                           String stateMachine, String arn) throws Exception {
        var subtaskParameters = scaffoldUtils.getParameters(line, "name", "next", "entity", "property", "exclude",
                "embedded");

        var query = "";

        if (subtaskParameters.containsKey("entity")) {
            query = scaffoldUtils.getEntity(result, subtaskParameters);

            query += "\n            \"authorization.$\": \"$.query.authorization\",";

            query += "\n            \"id.$\": \"$.query.id\"";
        }

        return scaffoldUtils.getSubtaskStep(stateMachine, arn, subtaskParameters, query,
                scaffoldUtils.addNextStep(result, lines, counter, subtaskParameters),
                "delete" + subtaskParameters.get("entity"));
    }
}
