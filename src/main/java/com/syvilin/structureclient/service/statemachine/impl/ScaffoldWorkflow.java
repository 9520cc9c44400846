/*
 * Starts the state machine text for a workflow line: it stores the workflow's lower camel name in
 * the result and returns a JSON skeleton. StartAt names the step on the next line, and States
 * holds placeholders that later step builders replace.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.text.CaseUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ScaffoldWorkflow {

	private final ScaffoldUtils scaffoldUtils;

	public String scaffold(String line, ScaffoldStateMachineResult result, String[] lines, int counter) throws Exception {
		final Map<String, String> workflowParameters = scaffoldUtils.getParameters(line, "name", "comment");
		// Used when the line has no comment parameter.
		String comment = "A description of my state machine";
		if (workflowParameters.containsKey("comment")) {
			// Quotes and backslashes are escaped, so the comment stays a valid JSON string.
			comment = StringEscapeUtils.escapeJson(workflowParameters.get("comment"));
		}
		// The service stores the finished workflow text under this name.
		result.setName(CaseUtils.toCamelCase(workflowParameters.get("name"), false, new char[]{' '}));
		return String.format("""
						{
						  "Comment": "%s",
						  "StartAt": "%s",
						  "States": {
						  %s
						  }
						}""",
				comment,
				scaffoldUtils.getStepName(lines[counter + 1]),
				scaffoldUtils.getAllActionStepPlaceholders(lines));
	}
}
