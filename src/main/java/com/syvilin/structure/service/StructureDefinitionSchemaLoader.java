package com.syvilin.structure.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.schema.StructureDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Holds the structure definitions, read from the stored records of type structureDefinition at
 * start and on every reload. Callers get the held definitions themselves, not copies.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class StructureDefinitionSchemaLoader {

    private final StructureService structureService;
    private final JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper;

    /**
     * volatile so every thread sees a reload's new map. Reloads replace the whole map instead of
     * changing it.
     */
    private volatile Map<String, StructureDefinition> targetDefinitions = new HashMap<>();

    @PostConstruct
    public void reloadDefinitions() {
        Map<String, StructureDefinition> definitions = new HashMap<>();
        // A later record of the same type replaces an earlier one.
        structureService.query(StructureQuery.builder().type("structureDefinition").build()).forEach(record -> {
            StructureDefinition definition = objectMapper.convertValue(record, StructureDefinition.class);
            // The query orders by version, so the highest-version record of each type is the one
            // kept.
            definitions.put(definition.getType(), definition);
        });
        log.info("Loaded structure definitions {}", definitions.keySet());
        // The map is filled before it is published, so readers never see a half-loaded set.
        targetDefinitions = definitions;
    }

    /**
     * Every stored definition, by type.
     */
    public Map<String, StructureDefinition> getTargetDefinitions() {
        return targetDefinitions;
    }

    /**
     * The stored definitions whose table exists in the current database.
     */
    public Map<String, StructureDefinition> getLiveDefinitions() {
        // Asks the database on every call, so a table created or dropped since the last reload
        // counts at once.
        Set<String> tables = new HashSet<>(jdbcTemplate.queryForList(
                "SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()", String.class));
        Map<String, StructureDefinition> live = new HashMap<>();
        targetDefinitions.forEach((type, definition) -> {
            if (tables.contains(type)) {
                live.put(type, definition);
            }
        });
        return live;
    }
}
