/*
 * Integration tests of the record store. Each test instance gets a random type, builds its table
 * through the committer before the test and drops it afterwards, so tests never share records.
 * Records are made with create() and read back through the workflow API's query, count, update,
 * persist and delete calls, plus one query through the user API with a minted token. The queue
 * test instead uses the shared queue and queue_entry tables and keeps apart from other runs by a
 * random location id.
 */
package com.syvilin.structure;

import com.jayway.jsonpath.JsonPath;
import com.syvilin.IntegrationTest;
import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.service.StructureDefinitionSchemaCommitter;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.greaterThan;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The structure store through the workflow and user APIs: records of a fresh type per test.
 */
class StructureStoreTest extends IntegrationTest {

    @Autowired
    private StructureDefinitionSchemaCommitter committer;

    /**
     * JUnit makes a new instance for each test, so each test gets its own type; eight hex
     * characters after t keep it an identifier.
     */
    private final String type = "t" + UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void createTable() {
        // Only the type is set; the tests store fields that no definition describes.
        committer.recreateTableForDefinition(definition(type));
    }

    @AfterEach
    void dropTable() {
        committer.dropTableForDefinition(definition(type));
    }

    @Test
    void findsRecordsByEachCriterionByIdAndByCount() throws Exception {
        String a = create(type, "{\"name\": \"a\", \"tags\": [\"x\", \"y\"]}");
        String b = create(type, "{\"name\": \"b\", \"tags\": [\"y\"]}");

        // An eq criterion matches the JSON string value, and each row comes back with its id and a
        // numeric version beside the stored fields.
        query(criterion("$.name", "eq", "\"a\"")).andExpect(jsonPath("$[*].id", contains(a)))
                .andExpect(jsonPath("$[0].name").value("a")).andExpect(jsonPath("$[0].version").isNumber());
        // in takes a JSON array of values; contains(a, b) also pins the order, a before b.
        query(criterion("$.name", "in", "[\"a\", \"b\"]")).andExpect(jsonPath("$[*].id", contains(a, b)));
        // json_contains on $.tags[*] matches records whose tags array holds the value: only a has
        // x.
        query(criterion("$.tags[*]", "json_contains", "\"x\"")).andExpect(jsonPath("$[*].id", contains(a)));
        // The generated id can be matched as a member like any stored field.
        query(criterion("$.id", "eq", "\"" + b + "\"")).andExpect(jsonPath("$[*].id", contains(b)));
        // An id field instead of criteria looks up one record directly.
        workflowApi("/query", "{\"type\": \"%s\", \"id\": \"%s\"}".formatted(type, b))
                .andExpect(jsonPath("$[*].name", contains("b")));
        // count answers a bare number: both records have y, so 2.
        workflowApi("/count", "{\"type\": \"%s\", \"criteria\": [%s]}".formatted(type,
                criterion("$.tags[*]", "json_contains", "\"y\""))).andExpect(content().string("2"));

        // A criteria type such as like is refused with 400.
        workflowApi("/query", "{\"type\": \"%s\", \"criteria\": [%s]}".formatted(type, criterion("$.name", "like", "\"a\"")))
                .andExpect(status().isBadRequest());
    }

    @Test
    void userApiQueryFindsARecord() throws Exception {
        String a = create(type, "{\"name\": \"a\"}");

        // The user API serves the same query to a bearer token that carries no roles.
        userApi("/query", "{\"type\": \"%s\", \"criteria\": [%s]}".formatted(type, criterion("$.name", "eq", "\"a\"")),
                userToken("alice")).andExpect(status().isOk()).andExpect(jsonPath("$[*].id", contains(a)));
    }

    @Test
    void failFlagsAnswerNotFoundAndQueriesAreKeyed() throws Exception {
        String a = create(type, "{\"name\": \"a\"}");

        // failIfNotFound turns an empty result into 404.
        workflowApi("/query", "{\"type\": \"%s\", \"failIfNotFound\": true, \"criteria\": [%s]}".formatted(type,
                criterion("$.name", "eq", "\"none\""))).andExpect(status().isNotFound());
        // failIfFound turns a non-empty result into 404 as well.
        workflowApi("/query", "{\"type\": \"%s\", \"failIfFound\": true, \"criteria\": [%s]}".formatted(type,
                criterion("$.name", "eq", "\"a\""))).andExpect(status().isNotFound());
        // A direct id lookup that finds nothing answers 404 with no flag set.
        workflowApi("/query", "{\"type\": \"%s\", \"id\": \"%s\"}".formatted(type, UUID.randomUUID()))
                .andExpect(status().isNotFound());

        // queries runs several named queries in one call and answers an object with the same keys;
        // an empty result stays an empty array.
        workflowApi("/queries", """
                {"found": {"type": "%s", "criteria": [%s]}, "empty": {"type": "%s", "criteria": [%s]}}"""
                .formatted(type, criterion("$.name", "eq", "\"a\""), type, criterion("$.name", "eq", "\"b\"")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.found[*].id", contains(a))).andExpect(jsonPath("$.empty.length()").value(0));
    }

    @Test
    void namedQueryBindsItsParameters() throws Exception {
        String a = create(type, "{\"name\": \"a\"}");
        create(type, "{\"name\": \"b\"}");
        // Named queries are rows in the setting table named NamedQuery plus a name; REPLACE keeps
        // the insert repeatable.
        jdbcTemplate.update("REPLACE INTO setting (name, value) VALUES (?, ?)", "NamedQuery " + type,
                "SELECT id FROM " + type + " WHERE JSON_VALUE(json_data, '$.name') = :name");

        // queryName selects the row and params binds :name, so only a is returned.
        workflowApi("/namedQuery", "{\"queryName\": \"%s\", \"params\": {\"name\": \"a\"}}".formatted(type))
                .andExpect(status().isOk()).andExpect(jsonPath("$[*].id", contains(a)));
        // Removes the row so later runs start without it.
        jdbcTemplate.update("DELETE FROM setting WHERE name = ?", "NamedQuery " + type);
    }

    @Test
    void updateChecksTheVersionAndMovesItOn() throws Exception {
        String created = workflowApi("/create", "{\"username\": \"bob\", \"type\": \"%s\", \"query\": {\"name\": \"a\", \"n\": 1}}"
                .formatted(type)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String id = JsonPath.read(created, "$.id");
        int version = JsonPath.read(created, "$.version");
        // id and version are spliced in as raw JSON so cases can send null.
        String update = "{\"username\": \"bob\", \"type\": \"%s\", \"id\": %s, \"version\": %s, \"query\": {\"n\": 2}}";

        // A version that does not match the stored one is refused.
        workflowApi("/update", update.formatted(type, "\"" + id + "\"", version + 1)).andExpect(status().isBadRequest());
        // A null id or a null version is refused as well.
        workflowApi("/update", update.formatted(type, "null", version)).andExpect(status().isBadRequest());
        workflowApi("/update", update.formatted(type, "\"" + id + "\"", "null")).andExpect(status().isBadRequest());
        // A create without a username is refused.
        workflowApi("/create", "{\"type\": \"%s\", \"query\": {\"name\": \"c\"}}".formatted(type))
                .andExpect(status().isBadRequest());

        // The matching version succeeds, and the answer carries a higher version.
        workflowApi("/update", update.formatted(type, "\"" + id + "\"", version)).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(id)).andExpect(jsonPath("$.version", greaterThan(version)));
        // The update merges: name a survives while n goes from 1 to 2.
        workflowApi("/query", "{\"type\": \"%s\", \"id\": \"%s\"}".formatted(type, id))
                .andExpect(jsonPath("$[0].name").value("a")).andExpect(jsonPath("$[0].n").value(2))
                .andExpect(jsonPath("$[0].version", greaterThan(version)));
        // Still one record, so the update changed it in place.
        workflowApi("/count", "{\"type\": \"%s\"}".formatted(type)).andExpect(content().string("1"));
        // The old version is now stale, so reusing it fails.
        workflowApi("/update", update.formatted(type, "\"" + id + "\"", version)).andExpect(status().isBadRequest());
    }

    @Test
    void persistCreatesThenReplaces() throws Exception {
        String id = UUID.randomUUID().toString();
        String persist = "{\"username\": \"bob\", \"type\": \"%s\", \"query\": {\"id\": \"%s\", \"name\": \"%s\"}}";

        // persist keeps the id given in the query and answers the stored record.
        workflowApi("/persist", persist.formatted(type, id, "p1")).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(id)).andExpect(jsonPath("$.name").value("p1"));
        // The same id again replaces the record instead of failing.
        workflowApi("/persist", persist.formatted(type, id, "p2")).andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("p2"));
        // Empty criteria match every record, and there is only one, holding p2.
        workflowApi("/query", "{\"type\": \"%s\", \"criteria\": []}".formatted(type))
                .andExpect(jsonPath("$[*].name", contains("p2")));
    }

    @Test
    void deleteRemovesAndRefusesDeletingNothing() throws Exception {
        String a = create(type, "{\"name\": \"a\"}");
        create(type, "{\"name\": \"b\"}");

        workflowApi("/delete", "{\"type\": \"%s\", \"id\": \"%s\"}".formatted(type, a)).andExpect(status().isOk());
        // Deleting a again matches nothing, which is refused with 400.
        workflowApi("/delete", "{\"type\": \"%s\", \"id\": \"%s\"}".formatted(type, a)).andExpect(status().isBadRequest());
        // Delete also accepts criteria instead of an id.
        workflowApi("/delete", "{\"type\": \"%s\", \"criteria\": [%s]}".formatted(type, criterion("$.name", "eq", "\"b\"")))
                .andExpect(status().isOk());
        workflowApi("/count", "{\"type\": \"%s\"}".formatted(type)).andExpect(content().string("0"));
    }

    @Test
    void getQueueWithServiceAnswersTheLeastBusyActiveQueueWithRoom() throws Exception {
        // queue and queue_entry are fixed table names shared across tests, so they are created
        // only when absent and never dropped.
        createTableIfMissing("queue");
        createTableIfMissing("queue_entry");
        String location = UUID.randomUUID().toString();
        // All queues share a fresh location id so queues left by earlier runs are not picked.
        String queue = "{\"locationId\": \"" + location + "\", \"status\": \"%s\", \"services\": %s, \"capacity\": %d}";
        String full = create("queue", queue.formatted("ACTIVE", "[\"x\", \"y\"]", 1));
        String busy = create("queue", queue.formatted("ACTIVE", "[\"x\"]", 5));
        String idle = create("queue", queue.formatted("ACTIVE", "[\"x\"]", 2));
        create("queue", queue.formatted("INACTIVE", "[\"x\"]", 5));
        // Occupancy becomes full 1 of 1, busy 2 of 5 and idle 1 of 2.
        for (String queueId : new String[]{full, busy, busy, idle}) {
            create("queue_entry", "{\"queueId\": \"" + queueId + "\"}");
        }

        // For service x, full has no room and the inactive queue is skipped; idle with one entry
        // beats busy with two, and its free capacity is 2 - 1 = 1.
        workflowApi("/getQueueWithService", "{\"service\": \"x\", \"locationId\": \"%s\"}".formatted(location))
                .andExpect(status().isOk()).andExpect(jsonPath("$.id").value(idle))
                .andExpect(jsonPath("$.activeCount").value(1)).andExpect(jsonPath("$.currentFreeCapacity").value(1));
        // Only full offers y and it has no room, so 404.
        workflowApi("/getQueueWithService", "{\"service\": \"y\", \"locationId\": \"%s\"}".formatted(location))
                .andExpect(status().isNotFound());
    }

    /**
     * Creates a record as bob and returns its generated id.
     */
    private String create(String type, String query) throws Exception {
        String body = workflowApi("/create", "{\"username\": \"bob\", \"type\": \"%s\", \"query\": %s}".formatted(type, query))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.id");
    }

    private ResultActions query(String criterion) throws Exception {
        return workflowApi("/query", "{\"type\": \"%s\", \"criteria\": [%s]}".formatted(type, criterion))
                .andExpect(status().isOk());
    }

    /**
     * Sets string true on every criterion and inserts value as raw JSON, so callers quote string
     * values themselves.
     */
    private static String criterion(String member, String criteriaType, String value) {
        return "{\"member\": \"%s\", \"type\": \"%s\", \"string\": true, \"value\": %s}".formatted(member, criteriaType, value);
    }

    private void createTableIfMissing(String table) {
        // Counts tables of that name in the current schema.
        Integer tables = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM information_schema.tables "
                + "WHERE table_schema = DATABASE() AND table_name = ?", Integer.class, table);
        if (tables == 0) {
            committer.recreateTableForDefinition(definition(table));
        }
    }

    /**
     * A bare definition with only the type set, enough for the committer to create or drop the
     * table.
     */
    private static StructureDefinition definition(String type) {
        StructureDefinition definition = new StructureDefinition();
        definition.setType(type);
        return definition;
    }
}
