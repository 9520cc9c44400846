/*
 * Builds the parameters block for a subtask line and passes it, with the task name and the
 * next-step text, to getSubtaskStep, which edits the state machine text built so far. The block
 * comes from getEntity when an entity is named, otherwise from the line's property entries.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ScaffoldSubtask {

	private final ScaffoldUtils scaffoldUtils;

	public String scaffold(String line, ScaffoldStateMachineResult result, String[] lines, int counter, String stateMachine, String arn) throws Exception {
		final Map<String, String> subtaskParameters = scaffoldUtils.getParameters(line, "name", "next", "task", "entity", "property", "exclude", "embedded");
		String query;
		if (subtaskParameters.containsKey("entity")) {
			query = scaffoldUtils.getEntity(result, subtaskParameters);
		} else {
			StringBuilder queries = new StringBuilder();
			// Every key beginning with property is turned into one parameter line, each ending in
			// a comma.
			subtaskParameters.keySet().stream().filter(s -> s.startsWith("property")).forEach(s -> {
						String[] parameters = subtaskParameters.get(s).split(" ");
						String field = parameters[0];
						// A single word copies that field from the query, so "property status"
						// gives "status.$": "$.query.status".
						if (parameters.length == 1) {
							queries.append("            \"")
									.append(field)
									.append(".$\": \"$.query.")
									.append(field)
									.append("\",\n");
						} else {
							StringBuilder val = scaffoldUtils.getChoiceParams(parameters);
							String dynamic = "";
							// A value starting with $ is a path, so the key gets .$; any other
							// value is written as a literal string.
							if (val.toString().startsWith("$")) {
								dynamic = ".$";
							}
							queries.append("            \"")
									.append(field)
									.append(dynamic)
									.append("\": \"")
									.append(val.toString().trim())
									.append("\",\n");
						}
					}
			);
			query = queries +
					"            \"username.$\": \"$.query.authorization.username\"," ;
		}
		// Added in both branches as the final entry, without a trailing comma, since the entries
		// before it end in commas.
		query = query + "\n            \"authorization.$\": \"$.query.authorization\"";
		return scaffoldUtils.getSubtaskStep(stateMachine,
				arn,
				subtaskParameters,
				query,
				scaffoldUtils.addNextStep(result, lines, counter, subtaskParameters),
				subtaskParameters.get("task"));

	}
}
