/*
 * Replaces a query state's placeholder with a Task that posts to the structure query endpoint
 * through API Gateway, signed with the IAM role. The request body carries the caller's username,
 * the lower-cased type, an optional fail flag and the criteria. The response is stored at $.input
 * under the camel-cased step name, where later states such as an indexed Choice read it.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.text.CaseUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ScaffoldQuery {

    private final ScaffoldUtils scaffoldUtils;

    public String scaffold(String line, ScaffoldStateMachineResult result, String[] lines, int counter,
                           String stateMachine, String apiEndPoint)
            throws Exception {
        Map<String, String> queryParameters = scaffoldUtils.getParameters(line, "name", "next", "type", "fail",
                "criteria");

        // The criteria parameter is required here; the word empty, in any case, means an empty
        // criteria array.
        var criteria = queryParameters.get("criteria");

        if (criteria.trim().equalsIgnoreCase("empty")) {
            criteria = "";
        }

        var type = queryParameters.get("type");

        var fail = "";

        if (queryParameters.containsKey("fail")) {
            // The fail value becomes a key set to true, e.g. fail failIfNotFound gives
            // "failIfNotFound": true, with its trailing comma before criteria.
            fail = String.format("        \"%s\": true,", queryParameters.get("fail"));
        }

        // ResultPath example: name Find User gives $.input.findUser. The final slot holds the
        // next-step text from addNextStep, after the Parameters block.
        var queryTaskStep = String.format("""
                  "Type": "Task",
                      "Resource": "arn:aws:states:::apigateway:invoke",
                      "ResultPath": "$.input.%s",
                      "Parameters": {
                        "ApiEndpoint": "%s",
                        "Path": "/structure/query",
                        "Method": "POST",
                        "Headers": {
                          "Content-Type": [
                            "application/json"
                          ]
                        },
                        "RequestBody": {
                           "username.$": "$.query.authorization.username",
                           "type": "%s",
                   %s
                           "criteria": [
                               %s
                           ]
                         },
                        "AuthType": "IAM_ROLE"
                      },
                      %s\
                """,
                CaseUtils.toCamelCase(queryParameters.get("name"), false, new char[] { ' ' }),
                apiEndPoint, type.toLowerCase(), fail,
                criteria,
                scaffoldUtils.addNextStep(result, lines, counter, queryParameters));


        // Only the placeholder built from this step's name is replaced.
        return stateMachine.replace("***" + queryParameters.get("name") + "***", queryTaskStep);
    }
}
