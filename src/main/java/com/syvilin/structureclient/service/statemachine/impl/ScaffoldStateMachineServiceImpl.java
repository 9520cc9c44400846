/*
 * Turns a line-based description of a workflow into state machine JSON by sending each formatted
 * input line to a step builder chosen by its leading keyword. Each builder except the workflow one
 * receives the text built so far and returns it updated, so the local stateMachine string is
 * threaded through the whole loop. The workflow builder starts new text without reading
 * stateMachine, so its line has to come before the step lines or their output is lost. The shared
 * result collects the workflow name, extra state machines and warnings from every builder.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineService;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import java.util.Locale;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ScaffoldStateMachineServiceImpl implements ScaffoldStateMachineService {

	private final ScaffoldUtils scaffoldUtils;
	private final ScaffoldWorkflow scaffoldWorkflow;
	private final ScaffoldValidate scaffoldValidate;
	private final ScaffoldCreate scaffoldCreate;
	private final ScaffoldUpdate scaffoldUpdate;
	private final ScaffoldDelete scaffoldDelete;
	private final ScaffoldSubtask scaffoldSubtask;
	private final ScaffoldChoice scaffoldChoice;
	private final ScaffoldPass scaffoldPass;
	private final ScaffoldQuery scaffoldQuery;

	@Override
	public ScaffoldStateMachineResult scaffold(String fileContents) throws Exception {
		String arn = "arn:aws:states:ap-southeast-2:000000000000";
		String apiEndPoint = "api-gateway.example";
		ScaffoldStateMachineResult result = new ScaffoldStateMachineResult();
		String stateMachine = "";
		// Index of the current line in lines, passed so builders can read neighbouring lines such
		// as the step that follows.
		int counter = 0;
		final String[] lines = scaffoldUtils.getFormattedInputLines(fileContents);
		for (String line : lines) {
			// Keywords match in any case; Locale.ROOT keeps lowercasing independent of the default
			// locale.
			String lineLowerCase = line.toLowerCase(Locale.ROOT);
			if (lineLowerCase.startsWith("workflow")) {
				stateMachine = scaffoldWorkflow.scaffold(line, result, lines, counter);
			} else if (lineLowerCase.startsWith("validate")) {
				stateMachine = scaffoldValidate.scaffold(line, result, lines, counter, stateMachine, arn);
			} else if (lineLowerCase.startsWith("create")) {
				stateMachine = scaffoldCreate.scaffold(line, result, lines, counter, stateMachine, arn);
			} else if (lineLowerCase.startsWith("update")) {
				stateMachine = scaffoldUpdate.scaffold(line, result, lines, counter, stateMachine, arn);
			} else if (lineLowerCase.startsWith("delete")) {
				stateMachine = scaffoldDelete.scaffold(line, result, lines, counter, stateMachine, arn);
			} else if (lineLowerCase.startsWith("subtask")) {
				stateMachine = scaffoldSubtask.scaffold(line, result, lines, counter, stateMachine, arn);
			} else if (lineLowerCase.startsWith("choice")) {
				// The choice builder is the only one given neither the line index nor an ARN or
				// endpoint.
				stateMachine = scaffoldChoice.scaffold(line, result, lines, stateMachine);
			} else if (lineLowerCase.startsWith("pass")) {
				stateMachine = scaffoldPass.scaffold(line, result, lines, counter, stateMachine);
			} else if (lineLowerCase.startsWith("query")) {
				stateMachine = scaffoldQuery.scaffold(line, result, lines, counter, stateMachine, apiEndPoint);
			}
			// Incremented for every line, including lines that match no keyword and are skipped,
			// so it stays equal to the line's index in lines.
			counter++;
		}
		// The workflow's own state machine is stored under its lower camel case name.
		result.getStateMachines().put(result.getName(), stateMachine);
		// Warnings from all builders are reported together after every line is handled, and no
		// result is returned if there is any.
		if (!result.getWarnings().isEmpty()) {
			throw new IllegalArgumentException(result.getWarnings().toString());
		}
		return result;
	}

}
