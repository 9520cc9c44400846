/*
 * Fills a state's placeholder with a Task that calls the create state machine for an entity,
 * through the shared subtask builder, which also gets the next step from addNextStep. With an
 * entity, the parameters are its field mappings followed by username and authorization taken from
 * the incoming query. The target name is create plus the entity, such as createUser.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ScaffoldCreate {
    
    private final ScaffoldUtils scaffoldUtils;

    public String scaffold(String line, ScaffoldStateMachineResult result, String[] lines, int counter,
                           String stateMachine, String arn) throws Exception {
        var subtaskParameters = scaffoldUtils.getParameters(line, "name", "next", "entity", "property", "exclude");

        var query = "";

        if (subtaskParameters.containsKey("entity")) {
            var queries = scaffoldUtils.getFieldParameters(result, subtaskParameters);

            query = queries + """
                                "username.$": "$.query.authorization.username",
                    """;

            // The closing backslash drops the final newline, leaving authorization as the last
            // entry with no comma after it.
            query += """
                                "authorization.$": "$.query.authorization"\
                    """;
        }


        return scaffoldUtils.getSubtaskStep(stateMachine, arn, subtaskParameters, query,
                scaffoldUtils.addNextStep(result, lines, counter, subtaskParameters),
                "create" + subtaskParameters.get("entity"));
    }
}
