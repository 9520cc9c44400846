package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureDefinition;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

// TODO skeleton: filled by the structure definitions work
@Service
public class StructureDefinitionSchemaLoader {

    public void reloadDefinitions() {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String, StructureDefinition> getTargetDefinitions() {
        return new HashMap<>();
    }

    public Map<String, StructureDefinition> getLiveDefinitions() {
        return new HashMap<>();
    }
}
