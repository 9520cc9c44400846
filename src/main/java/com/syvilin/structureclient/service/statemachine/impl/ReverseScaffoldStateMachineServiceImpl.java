/*
 * Turns a generated state machine definition back into the step text format that the scaffolders
 * read. The input is either a block whose JSON sits between <<EOF and EOF, or plain JSON, which
 * gets the sample payload swapped for a query passthrough. A name line and the JSON Comment make
 * the Create step. Then each Pass, Choice and Task state under States is rendered by its reverse
 * method into one shared StringBuilder, copied into the result's steps map under the state name,
 * and cleared. Placeholders such as <POPULATE NAME> mark values the definition did not hold.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structureclient.service.statemachine.ReverseScaffoldStateMachineService;
import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class ReverseScaffoldStateMachineServiceImpl implements ReverseScaffoldStateMachineService {

    @Override
    public ScaffoldStateMachineResult unscaffold(String fileContents) {
        var result = reverseStateMachine(fileContents);

        // Any warnings on the reversed result abort the call with an IllegalArgumentException
        // whose message is the warning list.
        if (!result.getWarnings().isEmpty()) {
            throw new IllegalArgumentException(result.getWarnings().toString());
        }

        return result;
    }

    private ScaffoldStateMachineResult reverseStateMachine(String definition) {
        var result = new ScaffoldStateMachineResult();

        // The untouched input is kept under the key reverse, alongside the generated steps.
        result.getStateMachines().put("reverse", definition);

        var lines = definition.split("\n");

        var name = "<POPULATE NAME>";

        // Every line starting with name after trimming overwrites the previous value, so the last
        // one wins; with none, the placeholder stays. Example: name = "prefix_createUser" gives
        // createUser, then create User, then Create User.
        for (String line : lines) {
            if (line.trim().startsWith("name")) {
                // Keeps the text after the first underscore; with no underscore, the value after
                // the equals sign is kept.
                name = line.substring(line.contains("_") ? line.indexOf("_") + 1 : line.indexOf("=") + 1).trim();

                name = name.replaceAll("\"", "");

                name = name.replaceAll("([A-Z])", " $1");

                name = name.substring(0, 1).toUpperCase() + name.substring(1);
            }
        }

        String stateMachine;

        // Heredoc form: the JSON is the text between <<EOF (5 characters, skipped) and the next
        // EOF.
        if (definition.indexOf("<<EOF") > 0) {
            stateMachine = definition.substring(definition.indexOf("<<EOF") + 5);

            stateMachine = stateMachine.substring(0, stateMachine.indexOf("EOF"));
        } else {
            // Plain JSON form: the replacement unescapes to "query.$": "$.query", so the state
            // passes its input on under query.
            stateMachine = definition.replaceAll("\"StatePayload\": \"Hello from Step Functions!\"," ,

                    "\"query\\.\\$\": \"\\$\\.query\",");
        }

        // Malformed JSON, or a missing Comment or States, makes org.json throw a JSONException
        // here or just below.
        var stateMachineJson = new JSONObject(stateMachine);

        var comment = stateMachineJson.getString("Comment");

        // The default sample comment counts as no comment.
        if (comment.equals("A description of my state machine")) {
            comment = "<POPULATE COMMENT>";
        }

        var stateMachineTextDefinition = new StringBuilder();

        // Example: with name Create User and the default comment, this gives Create, then tab
        // -name Create User, then tab -comment <POPULATE COMMENT>, one per line.
        stateMachineTextDefinition.append("Create\n\t-name ").append(name).append("\n\t-comment ").append(comment).append("\n");

        result.getSteps().put("Create", stateMachineTextDefinition.toString());
        // The builder is shared by every step, so it is emptied after each copy; without the
        // reset, each step would start with the previous step's text.
        stateMachineTextDefinition.setLength(0);

        var states = stateMachineJson.getJSONObject("States");

        // States are visited in the JSONObject's key order, which need not match the file. Types
        // other than Pass, Choice and Task match no case and produce no step.
        states.keys().forEachRemaining(state -> {
            var stateJson = states.getJSONObject(state);

            var stepType = stateJson.getString("Type");

            switch (stepType) {
                case "Pass": {
                    reversePass(stateMachineTextDefinition, state);
                    result.getSteps().put(state, stateMachineTextDefinition.toString());
                    stateMachineTextDefinition.setLength(0);

                    break;
                }
                case "Choice": {
                    reverseChoice(stateMachineTextDefinition, state, stateJson);
                    // Choice text ends with a trailing default or choice token, so an extra newline
                    // is added to close it.
                    result.getSteps().put(state, stateMachineTextDefinition + "\n");
                    stateMachineTextDefinition.setLength(0);

                    break;
                }
                case "Task": {
                    // A Task whose name begins with Validate becomes a Validate step whatever its
                    // body. A Task with neither that prefix nor a Resource leaves the builder
                    // empty, so an empty text is stored for it.
                    if (state.startsWith("Validate")) {
                        reverseValidate(stateMachineTextDefinition, state);
                    } else if (stateJson.has("Resource")) {
                        // A Task without Parameters is read as a query with placeholders.
                        var parameters = stateJson.optJSONObject("Parameters", new JSONObject());

                        // A StateMachineArn parameter marks a call to another state machine; every
                        // other resource Task is read as a query.
                        if (parameters.has("StateMachineArn")) {
                            reverseSubTask(parameters, stateMachineTextDefinition, state, stateJson);
                        } else {
                            reverseQuery(parameters, stateMachineTextDefinition, state);
                        }
                    }

                    result.getSteps().put(state, stateMachineTextDefinition.toString());
                    stateMachineTextDefinition.setLength(0);

                    break;
                }
            }
        });

        return result;
    }

    private void reverseValidate(StringBuilder stateMachineTextDefinition, String state) {
        // Every "Validate " in the state name is removed, so Validate User gives -name User.
        stateMachineTextDefinition.append("Validate\n\t-name ").append(state.replaceAll("Validate ", "")).append("\n");
    }

    private void reverseSubTask(JSONObject parameters, StringBuilder stateMachineTextDefinition,
                                String state, JSONObject stateJson) {
        var stateMachineArn = parameters.getString("StateMachineArn");

        String entity;

        if (stateMachineArn.contains("${var.environment}_")) {
            entity = stateMachineArn.substring(stateMachineArn.indexOf("}_") + 2);
            entity = entity.substring(stateMachineArn.indexOf(":create") + 7);
        } else if(stateMachineArn.contains("REGION:ACCOUNT_ID")) {
            // The sample ARN placeholder carries no entity.
            entity = "<POPULATE ENTITY>";
        } else {
            // The entity is the text after :create, for example
            // arn:aws:states:r:a:stateMachine:createUser gives User.
            entity = stateMachineArn.substring(stateMachineArn.indexOf(":create") + 7);
        }

        // The 13 characters of stateMachine: are skipped, so the same ARN gives createUser, then
        // create User, then Create User for -task.
        var stepName = stateMachineArn.substring(stateMachineArn.indexOf("stateMachine:") + 13);

        if (stepName.startsWith("${var.environment}_")) {
            // 19 is the length of the ${var.environment}_ prefix.
            stepName = stepName.substring(19);
        }

        // STATE_MACHINE_NAME is the sample ARN's placeholder name.
        if (stepName.equals("STATE_MACHINE_NAME")) {
            stepName = "<POPULATE TARGET STEP NAME>";
        } else {
            stepName = stepName.replaceAll("([A-Z])", " $1");

            stepName = stepName.substring(0, 1).toUpperCase() + stepName.substring(1);
        }

        stateMachineTextDefinition.append("Subtask\n\t-name ").append(state).append("\n" +
                "\t-entity ").append(entity).append("\n" +
                "\t-task ").append(stepName);

        // Next is optional, as in a final state; without it no -next line is written.
        if (stateJson.has("Next")) {
            stateMachineTextDefinition.append("\n").append("\t-next ").append(stateJson.getString("Next")).append(" ");
        }

        stateMachineTextDefinition.append("\n");
    }

    private void reverseQuery(JSONObject parameters, StringBuilder stateMachineTextDefinition, String state) {
        // Parameters without a RequestBody, e.g. a function invoke, leave the placeholders in.
        var requestBody = parameters.optJSONObject("RequestBody", new JSONObject());

        var dbType = "<POPULATE TYPE>";

        if (requestBody.has("type")) {
            dbType = requestBody.getString("type");
        }

        var fail = " ";

        // failIfNotFound is checked first, so when both flags are true only it is written. The
        // fail text starts its own line, while the default single space just ends the -type line.
        if (requestBody.has("failIfNotFound") && requestBody.getBoolean("failIfNotFound")) {
            fail = "\n\t-fail failIfNotFound ";
        } else if (requestBody.has("failIfFound") && requestBody.getBoolean("failIfFound")) {
            fail = "\n\t-fail failIfFound ";
        }

        var criteria = " <POPULATE CRITERIA>";

        if (requestBody.has("criteria")) {
            // The array is serialized and its outer brackets dropped, so [{"a":1},{"b":2}] becomes
            // {"a":1},{"b":2}.
            criteria = requestBody.getJSONArray("criteria").toString();

            criteria = criteria.substring(1, criteria.length() - 1);
        }

        stateMachineTextDefinition.append("Query\n\t-name ").append(state).append("\n" +
                "\t-type ").append(dbType).append(fail).append("\n" +
                "\t-criteria ").append(criteria).append("\n");
    }

    private void reversePass(StringBuilder stateMachineTextDefinition, String state) {
        stateMachineTextDefinition.append("Pass\n\t-name ").append(state).append("\n");
    }

    private void reverseChoice(StringBuilder stateMachineTextDefinition, String state, JSONObject stateJson) {
        // Each choice goes on its own -choice line as variable, operator, value and Next, ending
        // in a space. Example: Variable $.query.status, StringEquals open, Next Open gives tab
        // -choice status equals open Open.
        stateMachineTextDefinition.append("Choice\n\t-name ").append(state).append(" ");

        var choices = stateJson.getJSONArray("Choices");

        choices.forEach(choice -> {
            var jsonObject = (JSONObject) choice;

            String operator = "";

            // A Not wrapper is unwrapped to read the comparison inside it, and the operator is
            // prefixed with not.
            if (jsonObject.has("Not")) {
                operator = "not";

                jsonObject = jsonObject.getJSONObject("Not");
            }

            // Only StringEquals and IsPresent are mapped; any other comparison leaves the operator
            // without a keyword.
            if (jsonObject.has("StringEquals")) {
                operator += " equals " + jsonObject.get("StringEquals");
            } else if (jsonObject.has("IsPresent")) {
                operator += " isPresent " + jsonObject.get("IsPresent");
            }

            var variable = " <POPULATE VARIABLE>";

            if (jsonObject.has("Variable")) {
                variable = jsonObject.getString("Variable");

                // The 8-character $.query. prefix is dropped; other paths are written unchanged.
                if (variable.startsWith("$.query")) {
                    variable = variable.substring(variable.indexOf("$.query.") + 8);
                } else if (variable.startsWith("$.input")) {

                }
            }

            // Next sits beside Not on the outer object, so the original choice is restored before
            // Next is read.
            jsonObject = (JSONObject) choice;

            stateMachineTextDefinition.append("\n");
            stateMachineTextDefinition.append("\t-choice ").append(variable).append(operator).append(" ").append(jsonObject.get("Next")).append(" ");
        });

        // Default is optional in a Choice state; without it no default line is written.
        if (stateJson.has("Default")) {
            stateMachineTextDefinition.append("\n");
            stateMachineTextDefinition.append("\t-default ").append(stateJson.get("Default")).append(" ");
        }
    }
}
