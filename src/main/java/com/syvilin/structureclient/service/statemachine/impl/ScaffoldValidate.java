/*
 * Handles a validate line by producing two outputs: a separate validation state machine stored in
 * the result under "Validate <name>", and a Task step that starts that machine and waits for it.
 * The step replaces the ***name*** placeholder in the workflow text. The schema validated is built
 * here from the line's property entries, typed after the named entity, or typed madeup when the
 * entity is absent or none.
 */
package com.syvilin.structureclient.service.statemachine.impl;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.text.CaseUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ScaffoldValidate {

	private final ScaffoldUtils scaffoldUtils;
	private final StructureDefinitionSchemaLoader structureDefinitionSchemaLoader;

	public String scaffold(String line, ScaffoldStateMachineResult result, String[] lines, int counter, String stateMachine, String arn) throws Exception {
		final Map<String, String> validateParameters = scaffoldUtils.getParameters(line, "name", "next", "entity", "roles", "property", "exclude");
		String validateEntity = validateParameters.get("entity");
		StructureDefinition schema = null;
		// A missing entity or none in any case selects the made-up schema branch.
		if (validateEntity != null && !validateEntity.toLowerCase(Locale.ROOT).equals("none")) { //if none then must be a made up schema
			// Roles are only demanded for a real entity; a missing list is recorded as a warning,
			// not an immediate failure.
			if (!validateParameters.containsKey("roles")) {
				result.getWarnings().add(String.format("%s step is missing roles", validateParameters.get("name")));
			}
			// An entity with no loaded definition is refused. Only the listed properties are
			// validated, each as a required object, on a new definition of the entity's type; the
			// definition held by the loader stays as it is.
			StructureDefinition entityDefinition = structureDefinitionSchemaLoader.getTargetDefinitions().get(validateEntity);
			if (entityDefinition == null) {
				throw new IllegalArgumentException(String.format("%s is not a valid entity for step %s", validateEntity, validateParameters.get("name")));
			}
			schema = new StructureDefinition();
			schema.setType(entityDefinition.getType());
			// Parsed again with only property, so each property value becomes a field name.
			Map<String, String> propertyParameters = scaffoldUtils.getParameters(line, "property");
			// A copy the lambda can capture, since schema is not effectively final.
			StructureDefinition finalSchema = schema;
			propertyParameters.forEach((key, value) -> {
				StructureFieldDefinition structureFieldSchema = new StructureFieldDefinition();
				structureFieldSchema.setType(StructureFieldType.OBJECT);
				structureFieldSchema.setRequired(Boolean.TRUE);
				// A repeated property value keeps its first definition.
				if (!finalSchema.getFields().containsKey(value)) {
					finalSchema.getFields().put(value, structureFieldSchema);
				}
			});
		} else {
			//made up schema
			schema = new StructureDefinition();
			schema.setType("madeup");
			Map<String, String> propertyParameters = scaffoldUtils.getParameters(line, "property");
			// The made-up definition gets its own field map before fields are added to it.
			schema.setFields(new HashMap<>());
			StructureDefinition finalSchema = schema;
			propertyParameters.forEach((key, value) -> {
				StructureFieldDefinition structureFieldSchema = new StructureFieldDefinition();
				structureFieldSchema.setType(StructureFieldType.OBJECT);
				structureFieldSchema.setRequired(Boolean.TRUE);
				finalSchema.getFields().put(value, structureFieldSchema);
			});
		}
		// Lower camel name of the step, so "Check Order" gives checkOrder.
		String name = CaseUtils.toCamelCase(validateParameters.get("name"), false, new char[]{' '});
		// Space-separated roles become a quoted, comma-separated list: "admin user" gives
		// "admin","user".
		String validateStateMachine = scaffoldUtils.getValidateStateMachine(name,
				"\"" + scaffoldUtils.getRoleNames(validateParameters).trim().replaceAll(" ", "\",\"") + "\"",
				schema, scaffoldUtils.getExclusions(validateParameters));
		result.getStateMachines().put("Validate " + validateParameters.get("name"), validateStateMachine);

		// The .sync:2 resource waits for the child execution to finish. Its output is stored under
		// $.input.validate plus the upper camel name, such as validateCheckOrder, and the child
		// ARN uses the same name after the given ARN, with ${var.environment} written as literal
		// text.
		String validateStep = String.format("  \"Type\": \"Task\",\n      \"Resource\": \"arn:aws:states:::states:startExecution.sync:2\",\n      \"ResultPath\": \"$.input.validate%s\",\n      \"Parameters\": {\n        \"StateMachineArn\": \"%s:stateMachine:${var.environment}_validate%s\",\n        \"Input\": {\n          \"NeedCallback \": true,\n          \"query.$\": \"$.query\",\n          \"AWS_STEP_FUNCTIONS_STARTED_BY_EXECUTION_ID.$\": \"$$.Execution.Id\"\n        }\n      },\n      %s",
				CaseUtils.toCamelCase(validateParameters.get("name"), true, new char[]{' '}),
				arn,
				CaseUtils.toCamelCase(validateParameters.get("name"), true, new char[]{' '}),
				scaffoldUtils.addNextStep(result,
						lines,
						counter,
						validateParameters)
		);

		// the workflow step holds a ***name*** placeholder that this step replaces
		String replaceString = "***" + validateParameters.get("name") + "***";
		// If the placeholder is not in the text, replace returns it unchanged and this step is not
		// added.
		return stateMachine.replace(replaceString, validateStep);
	}
}
