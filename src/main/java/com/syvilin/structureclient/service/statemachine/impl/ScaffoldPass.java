/*
 * Replaces a Pass state's placeholder with its Type and either a Next or an End entry, with no
 * trailing comma.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ScaffoldPass {
    
    private final ScaffoldUtils scaffoldUtils;

    public String scaffold(String line, ScaffoldStateMachineResult result, String[] lines, int counter,
                           String stateMachine)
            throws Exception {
        var passParameters = scaffoldUtils.getParameters(line, "name");

        // With no next parameter and no later step line, the Pass becomes a terminal state.
        var next = "      \"End\": true";

        // Comment lines are skipped, so the following step is the first step line after them.
        var following = scaffoldUtils.getFollowingStepLine(lines, counter);

        // An explicit next wins over the following line; if it names no step, a warning is added
        // but the Next is still written.
        if (passParameters.containsKey("next")) {
            next = String.format("      \"Next\": \"%s\"", passParameters.get("next"));

            if (!scaffoldUtils.getSteps(lines).contains(passParameters.get("next"))) {
                result.getWarnings()
                        .add(String.format("Next value of %s is not valid for step %s", passParameters.get("next"),
                                passParameters.get("name")));
            }
        } else if (following < lines.length) {
            // Otherwise Next takes the name read from the following step line.
            var nextStep = scaffoldUtils.getStepName(lines[following]);

            next = String.format("      \"Next\": \"%s\"", nextStep);
        }

        // The state is located by its name wrapped in three asterisks on each side, and every such
        // occurrence is replaced.
        String replaceString = "***" + passParameters.get("name") + "***";

        return stateMachine.replace(replaceString,
                String.format("""
                          "Type": "Pass",
                        %s""",
                        next));
    }
}
