package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureDefinition;

import org.springframework.stereotype.Service;

// TODO skeleton: filled by the structure definitions work
@Service
public class StructureDefinitionSchemaCommitter {

    public void recreateTableForDefinition(StructureDefinition definition) {
        throw new UnsupportedOperationException("TODO");
    }

    public void dropTableForDefinition(StructureDefinition definition) {
        throw new UnsupportedOperationException("TODO");
    }
}
