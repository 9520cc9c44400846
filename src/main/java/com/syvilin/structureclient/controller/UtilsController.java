/*
 * Utility endpoints under /utils. One passes a request's "query" text to the state-machine
 * scaffolder and returns its result. The other reloads the structure definitions and builds a
 * workflow scaffold for one definition, chosen by name.
 */
package com.syvilin.structureclient.controller;

import com.syvilin.common.exception.ItemNotFoundException;
import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structureclient.domain.StructureSchemaWorkflowScaffold;
import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineService;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/utils")
@RequiredArgsConstructor
@Slf4j
public class UtilsController extends AbstractStructureController {

    private final ScaffoldStateMachineService scaffoldStateMachineService;
    private final StructureDefinitionSchemaLoader structureDefinitionSchemaLoader;
    private final StructureSchemaWorkflowScaffold structureSchemaWorkflowScaffold;


    @PostMapping("/stateMachine/englishToAws")
    @ResponseBody
    public ResponseEntity<ScaffoldStateMachineResult> englishToAws(@RequestBody Map<String, String> input) throws Exception {
        // Only the "query" key is read; a body without it passes null to scaffold.
        return ResponseEntity.ok(scaffoldStateMachineService.scaffold(input.get("query")));
    }

    @PostMapping("/structures/scaffold")
    @ResponseBody
    public ResponseEntity<Map<String, String>> scaffoldStructure(@RequestBody String structureName) throws Exception {
        // Definitions are reloaded before the lookup, so ones changed since the last load are
        // found; the body is taken as raw text, so a name sent with JSON quotes would not match.
        structureDefinitionSchemaLoader.reloadDefinitions();
        StructureDefinition structureDefinition = structureDefinitionSchemaLoader.getTargetDefinitions().get(structureName);
        // An unknown structure name is reported as ItemNotFoundException instead of scaffolding a
        // null definition.
        if (structureDefinition == null) {
            throw new ItemNotFoundException(structureName + " is not defined");
        }
        return ResponseEntity.ok(structureSchemaWorkflowScaffold.scaffold(structureDefinition));
    }

}
