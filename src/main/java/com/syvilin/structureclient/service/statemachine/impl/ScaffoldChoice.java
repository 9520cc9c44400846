/*
 * Builds the JSON body of a Choice state from one step line and puts it in place of the state's
 * ***name*** placeholder in the state machine text. The default and every choice's target are
 * checked against the step names found in all lines. Bad or missing ones add warnings to the
 * shared result, but the step is still produced. Each choice is split on spaces into a field, an
 * operator with its value, and a target step name, and becomes one object in the Choices array.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ScaffoldChoice {
    
    private final ScaffoldUtils scaffoldUtils;

    public String scaffold(String line, ScaffoldStateMachineResult result, String[] lines, String stateMachine)
            throws Exception {
        
        // Every returned key starting with choice is treated as one choice entry; name and default
        // are read directly.
        Map<String, String> choiceParameters = scaffoldUtils.getParameters(line, "name", "choice", "default");

        var defaultStep = choiceParameters.get("default");

        if (defaultStep == null) {
            result.getWarnings().add(String.format("Choice %s has a missing default", choiceParameters.get("name")));
        } else if (!scaffoldUtils.getSteps(lines).contains(defaultStep.trim())) {
            result.getWarnings()
                    .add(String.format("Choice default action %s for choice %s is invalid", defaultStep,
                            choiceParameters.get("name")));
        }

        var choices = new StringBuilder();

        choiceParameters.keySet().stream().filter(s -> s.startsWith("choice")).forEach(s -> {
            String choiceParam = choiceParameters.get(s);

            if (!choiceParam.isEmpty()) {
                // The token layout is field, operator, value, then the target name, which may span
                // several tokens. Example: status equals open Open Step gives field status,
                // StringEquals, open and next Open Step.
                var parameters = choiceParam.split(" ");

                // With no operator token, the comparison keeps this marker and the action stays
                // StringEquals.
                String comparison = "NOT CORRECT";
                String field = parameters[0];
                String action = "StringEquals";

                // The checks run in this order and a later match overrides an earlier one;
                // contains compares whole tokens, so > never matches >=.
                if (Arrays.asList(parameters).contains("equals")) {
                    action = "StringEquals";

                    comparison = parameters[Arrays.asList(parameters).indexOf("equals") + 1];
                }

                if (Arrays.asList(parameters).contains("is")) {
                    // is maps to a boolean test, e.g. active is true Done.
                    action = "BooleanEquals";

                    comparison = parameters[Arrays.asList(parameters).indexOf("is") + 1];
                }

                if (Arrays.asList(parameters).contains(">")) {
                    action = "NumericGreaterThan";

                    comparison = parameters[Arrays.asList(parameters).indexOf(">") + 1];
                }

                if (Arrays.asList(parameters).contains(">=")) {
                    action = "NumericGreaterThanEquals";

                    comparison = parameters[Arrays.asList(parameters).indexOf(">=") + 1];
                }

                if (Arrays.asList(parameters).contains("<")) {
                    action = "NumericLessThan";

                    comparison = parameters[Arrays.asList(parameters).indexOf("<") + 1];
                }

                if (Arrays.asList(parameters).contains("<=")) {
                    action = "NumericLessThanEquals";

                    comparison = parameters[Arrays.asList(parameters).indexOf("<=") + 1];
                }

                var next = new StringBuilder();

                var choiceParametersSB = new StringBuilder();

                // The tokens before the operator are joined without spaces to find an indexed
                // reference such as "User[age]".
                for (var i = 0; i < parameters.length && !List.of("equals", "is", ">", ">=", "<", "<=").contains(parameters[i]); i++) {
                    choiceParametersSB.append(parameters[i]);
                }

                // The indexed form reads a query result stored under $.input. Example: User[age] >
                // 18 Adult gives $.input.user.ResponseBody[0].age, NumericGreaterThan, 18 and next
                // Adult.
                if (choiceParametersSB.toString().contains("[")) {
                    var foundOpenBracket = false;

                    var c = 0;
                    // Tokens are counted from the one holding the bracket, so the target still
                    // starts three tokens after it when the reference is split, as in User [age] >
                    // 18 Adult.
                    for (String parameter : parameters) {

                        if (parameter.contains("[")) {
                            foundOpenBracket = true;
                        }

                        if (foundOpenBracket) {
                            if (c > 2) {
                                next.append(parameter).append(" ");
                            }

                            c++;
                        }
                    }

                    var fieldName = choiceParametersSB.substring(0, choiceParametersSB.indexOf("["));

                    // The field name's first letter is lowered, so User gives user.
                    fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);

                    var fieldValue = choiceParametersSB.substring(choiceParametersSB.indexOf("[") + 1,
                            choiceParametersSB.length() - 1);

                    field = "$.input." + fieldName + ".ResponseBody[0]." + fieldValue;

                    // Boolean and numeric values are written bare, string values in quotes.
                    if (action.startsWith("Boolean") || action.startsWith("Numeric")) {
                        choices.append(String.format("""
                                        {
                                          "Variable": "%s",
                                          "%s": %s,
                                          "Next": "%s"
                                        },
                                """, field, action, comparison, next.toString().trim()));
                    } else {
                        choices.append(String.format("""
                                        {
                                          "Variable": "%s",
                                          "%s": "%s",
                                          "Next": "%s"
                                        },
                                """, field, action, comparison, next.toString().trim()));
                    }
                } else {
                    // Without brackets, every token after the third is the target name, and the
                    // field is read from $.query.
                    var c = 0;

                    for (String parameter : parameters) {

                        if (c > 2) {
                            next.append(parameter).append(" ");
                        }

                        c++;
                    }

                    if (action.startsWith("Boolean") || action.startsWith("Numeric")) {
                        choices.append(String.format("""
                                        {
                                          "Variable": "$.query.%s",
                                          "%s": %s,
                                          "Next": "%s"
                                        },
                                """, field, action, comparison, next.toString().trim()));
                    } else {
                        choices.append(String.format("""
                                        {
                                          "Variable": "$.query.%s",
                                          "%s": "%s",
                                          "Next": "%s"
                                        },
                                """, field, action, comparison, next.toString().trim()));
                    }
                }

                try {
                    // A target that is not a step name only adds a warning; an exception from the
                    // lookup is printed and otherwise ignored.
                    if (!scaffoldUtils.getSteps(lines).contains(next.toString().trim())) {
                        result.getWarnings()
                                .add(String.format("Choice next action %s for choice %s is invalid", next,
                                        choiceParameters.get("name")));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });

        // The final two characters, the trailing comma and newline of the last choice, are
        // dropped. A choice line with no valid choices only records a warning.
        if (choices.length() == 0) {
            result.getWarnings().add(String.format("Choice %s has no choices", choiceParameters.get("name")));
        }
        // The body starts at the Type key and ends right after the Default value, with no braces
        // of its own.
        String choiceStep = String.format("""
                  "Type": "Choice",
                      "Choices": [
                %s
                      ],
                      "Default": "%s\"""", choices.substring(0, Math.max(0, choices.length() - 2)), defaultStep);

        // Every occurrence of the placeholder is replaced; if none is present, the state machine
        // comes back unchanged.
        String replaceString = "***" + choiceParameters.get("name") + "***";

        return stateMachine.replace(replaceString, choiceStep);
    }
}
