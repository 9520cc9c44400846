/*
 * Issues DDL through JdbcTemplate for a definition's type; recreating always drops the old table
 * first, so any stored records of that type are lost.
 */
package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureDefinition;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Creates and drops the table that holds the records of a structure type. The table is named after
 * the type and has the structure columns.
 */
@Service
@RequiredArgsConstructor
public class StructureDefinitionSchemaCommitter {

    private final JdbcTemplate jdbcTemplate;

    public void recreateTableForDefinition(StructureDefinition definition) {
        dropTableForDefinition(definition);
        // The primary key is version plus id, with version auto-incremented, so one id may hold
        // several rows; StructureService's update relies on this when it inserts a new version
        // before deleting the old one.
        jdbcTemplate.execute("CREATE TABLE `" + StructureTables.tableName(definition.getType()) + "` (\n" +
                "  `version` int NOT NULL AUTO_INCREMENT,\n" +
                "  `id` varchar(36) NOT NULL,\n" +
                "  `json_data` json DEFAULT NULL,\n" +
                "  `created_at_utc` datetime DEFAULT NULL,\n" +
                "  `created_by` varchar(45) DEFAULT NULL,\n" +
                "  `last_modified_at_utc` datetime DEFAULT NULL,\n" +
                "  `last_modified_by` varchar(45) DEFAULT NULL,\n" +
                "  PRIMARY KEY (`version`,`id`)\n" +
                ") ENGINE=InnoDB AUTO_INCREMENT=8588 DEFAULT CHARSET=latin1");
    }

    public void dropTableForDefinition(StructureDefinition definition) {
        // IF EXISTS lets a first create, or a drop of a type never built, pass without error.
        jdbcTemplate.execute("DROP TABLE IF EXISTS `" + StructureTables.tableName(definition.getType()) + "`");
    }
}
