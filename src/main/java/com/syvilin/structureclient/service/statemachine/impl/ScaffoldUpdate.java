/*
 * Builds the parameters block for an update step on a loaded entity and passes it to
 * getSubtaskStep, which edits the state machine text built so far. The block holds the entity's
 * field parameters, the caller's username and authorization, the record id and version, and an
 * embedded entry when the entity has associations.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ScaffoldUpdate {

	private final ScaffoldUtils scaffoldUtils;
	private final StructureDefinitionSchemaLoader structureDefinitionSchemaLoader;

	public String scaffold(String line, ScaffoldStateMachineResult result, String[] lines, int counter, String stateMachine, String arn) throws Exception {
		final Map<String, String> subtaskParameters = scaffoldUtils.getParameters(line, "name", "next", "entity", "property", "exclude", "embedded");
		// With no entity the step is built with an empty parameters block.
		String query = "";
		if (subtaskParameters.containsKey("entity")) {
			StructureDefinition schema = structureDefinitionSchemaLoader.getTargetDefinitions().get(subtaskParameters.get("entity"));
			StringBuilder queries = scaffoldUtils.getFieldParameters(result, subtaskParameters);
			// Stops at the first association field found; only whether one exists matters.
			boolean hasAssociation = false;
			for (StructureFieldDefinition field : schema.getFields().values()) {
				if (field.isAssociation()) {
					hasAssociation = true;
					break;
				}
			}
			query = queries +
					"            \"username.$\": \"$.query.authorization.username\",";
			query = query +
					"\n            \"authorization.$\": \"$.query.authorization\",";
			query = query + "\n            \"id.$\": \"$.query.id\",";
			// Entities with associations need an embedded entry; the value exclude leaves it out
			// on purpose, and a missing one becomes a warning that makes the service throw after
			// all lines are read.
			if (hasAssociation) {
				if (subtaskParameters.containsKey("embedded")) {
					String embedded = subtaskParameters.get("embedded");
					if (!embedded.equalsIgnoreCase("exclude")) {
						// The embedded value is inserted as raw text, so it must already be a
						// valid JSON entry.
						query = query +
								"\n            " + embedded + ",";
					}
				} else {
					result.getWarnings().add(String.format("Missing embedded for step %s", subtaskParameters.get("name")));
				}
			}
			// Written last and without a comma, since every earlier entry ends in one.
			query = query + "\n            \"version.$\": \"$.query.version\"";
		}
		return scaffoldUtils.getSubtaskStep(stateMachine,
				arn,
				subtaskParameters,
				query,
				scaffoldUtils.addNextStep(result, lines, counter, subtaskParameters),
				"update" + subtaskParameters.get("entity"));

	}
}
