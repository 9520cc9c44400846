/*
 * Reads and writes records kept in per-type tables, turning each row's id, version and json_data
 * into one map through toRecord. Queries, counts and deletes share where, which binds either the
 * query's id or its criteria as named parameters. create inserts a row and persist overwrites rows
 * in place. update copies the current row's fields into a new auto-incremented version inside a
 * transaction and removes the old row, so findById, which takes the highest version, sees the
 * latest content.
 */
package com.syvilin.structure.service;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructurePersistRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;
import com.syvilin.structure.service.model.StructureUpdateResult;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityNotFoundException;

import lombok.RequiredArgsConstructor;
import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores JSON records of structure types, one table per type. A record is its JSON fields plus
 * "id" and "version"; the table keeps the fields without "id" in json_data. An update stores the
 * new content as a new row, so the version moves on.
 */
@Service
@RequiredArgsConstructor
public class StructureService {

    /**
     * Shared by query and findById so toRecord always reads the same three columns.
     */
    private static final String COLUMNS = "id, version, json_data";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    private final StructureJsonMapper structureJsonMapper;

    public List<Map<String, Object>> query(StructureQuery query) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Rows come back oldest version first; a query with neither id nor criteria gets an empty
        // WHERE and returns the whole table.
        String sql = "SELECT " + COLUMNS + " FROM `" + StructureTables.tableName(query.getType()) + "`"
                + where(query, params) + " ORDER BY version";
        return jdbcTemplate.query(sql, params, (rs, rowNum) ->
                toRecord(rs.getString("id"), rs.getInt("version"), rs.getString("json_data")));
    }

    public BigInteger count(StructureQuery query) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Uses the same where as query, so the count matches what query would return for the same
        // StructureQuery.
        String sql = "SELECT COUNT(*) FROM `" + StructureTables.tableName(query.getType()) + "`" + where(query, params);
        return jdbcTemplate.queryForObject(sql, params, BigInteger.class);
    }

    public Map<String, Object> queryById(String type, UUID id, StructureQuery query) {
        return queryById(type, id);
    }

    public Map<String, Object> queryById(String type, UUID id) {
        // Answers the highest version stored for the id, or throws EntityNotFoundException when
        // there is none.
        return findById(StructureTables.tableName(type), id.toString());
    }

    /**
     * Runs the given SQL as it is, with its :named parameters bound from params.
     */
    public List<Map<String, Object>> queryWithParams(String sql, Map<String, Object> params) {
        // A null params map is swapped for an empty one so SQL without parameters still runs.
        return jdbcTemplate.queryForList(sql, params == null ? Map.of() : params);
    }

    /**
     * Stores a new record under query.id, or under a new random id when the query has none.
     */
    public Map<String, Object> create(StructureCreateRequest request) {
        String table = StructureTables.tableName(request.getType());
        Object givenId = request.getQuery().get("id");
        // A given id is kept as text, so an id of 7 is stored as "7".
        String id = givenId == null ? UUID.randomUUID().toString() : givenId.toString();
        // The id lives in its own column, so it is removed from the stored JSON and put back by
        // toRecord.
        String json = structureJsonMapper.write(withoutId(request.getQuery()));
        MapSqlParameterSource params = new MapSqlParameterSource("id", id)
                .addValue("json", json)
                .addValue("username", request.getUsername());
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update("INSERT INTO `" + table + "` (id, json_data, created_at_utc, created_by, "
                + "last_modified_at_utc, last_modified_by) VALUES (:id, :json, UTC_TIMESTAMP(), :username, "
                + "UTC_TIMESTAMP(), :username)", params, keyHolder);
        // The generated key is the new row's auto-increment version, which is returned with the
        // record.
        return toRecord(id, keyHolder.getKey().intValue(), json);
    }

    /**
     * Creates a record from a capsule {"type": ..., "query": {...}}.
     */
    public Map<String, Object> insert(String username, JSONObject capsule) {
        StructureCreateRequest request = new StructureCreateRequest();
        request.setUsername(username);
        request.setType(capsule.getString("type"));
        // getString and getJSONObject throw JSONException when type or query is missing or of
        // another kind.
        request.setQuery(capsule.getJSONObject("query").toMap());
        return create(request);
    }

    /**
     * Replaces the json_data of the record with query.id, or creates the record when there is none.
     */
    public Map<String, Object> persist(StructurePersistRequest request) {
        String table = StructureTables.tableName(request.getType());
        Object id = request.getQuery().get("id");
        if (id != null) {
            MapSqlParameterSource params = new MapSqlParameterSource("id", id.toString())
                    .addValue("json", structureJsonMapper.write(withoutId(request.getQuery())))
                    .addValue("username", request.getUsername());
            // Overwrites json_data on every row with this id, keeping each row's version and
            // creation columns.
            int updated = jdbcTemplate.update("UPDATE `" + table + "` SET json_data = :json, "
                    + "last_modified_at_utc = UTC_TIMESTAMP(), last_modified_by = :username WHERE id = :id", params);
            // When nothing matched, the same query goes to create, which reuses its id, so
            // persisting id "a1" into an empty table creates a row under "a1".
            if (updated > 0) {
                return findById(table, id.toString());
            }
        }
        StructureCreateRequest createRequest = new StructureCreateRequest();
        createRequest.setUsername(request.getUsername());
        createRequest.setType(request.getType());
        createRequest.setQuery(request.getQuery());
        return create(createRequest);
    }

    /**
     * Stores the record's fields, overlaid with the query's, as a new row and deletes the old one.
     * The given version must be the record's current one.
     */
    @Transactional
    public StructureUpdateResult update(StructureUpdateRequest request) {
        String table = StructureTables.tableName(request.getType());
        MapSqlParameterSource params = new MapSqlParameterSource("id", request.getId());
        // FOR UPDATE locks the matching rows until the transaction commits or rolls back.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT version, json_data, created_at_utc, "
                + "created_by FROM `" + table + "` WHERE id = :id FOR UPDATE", params);
        if (rows.isEmpty()) {
            throw new EntityNotFoundException(request.getType() + " " + request.getId() + " not found");
        }
        Map<String, Object> row = rows.get(0);
        // The first returned row is taken as current; a stale version, such as 5 sent while that
        // row holds 6, is refused with IllegalStateException before anything is written.
        if (!request.getVersion().equals(row.get("version"))) {
            throw new IllegalStateException("Version " + request.getVersion() + " of " + request.getId()
                    + " is not the current version " + row.get("version"));
        }
        Map<String, Object> json = structureJsonMapper.readMap((String) row.get("json_data"));
        // Stored fields are overlaid key by key: stored {a:1, b:2} with query {id:x, b:3} becomes
        // {a:1, b:3}, and keys the query omits survive.
        json.putAll(withoutId(request.getQuery()));
        // Creation time and author are copied from the old row so the new version keeps them,
        // while the last-modified columns are set fresh.
        params.addValue("json", structureJsonMapper.write(json))
                .addValue("createdAt", row.get("created_at_utc"))
                .addValue("createdBy", row.get("created_by"))
                .addValue("username", request.getUsername())
                .addValue("version", row.get("version"));
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update("INSERT INTO `" + table + "` (id, json_data, created_at_utc, created_by, "
                + "last_modified_at_utc, last_modified_by) VALUES (:id, :json, :createdAt, :createdBy, "
                + "UTC_TIMESTAMP(), :username)", params, keyHolder);
        // Deletes by the old version only; the insert and this delete share the transaction, so a
        // runtime failure here also undoes the insert.
        jdbcTemplate.update("DELETE FROM `" + table + "` WHERE id = :id AND version = :version", params);
        return new StructureUpdateResult(request.getId(), keyHolder.getKey().intValue());
    }

    /**
     * Deletes the record with the query's id, or else the records matching its criteria. Deleting
     * nothing is an EmptyResultDataAccessException.
     */
    public void delete(StructureQuery query) {
        // With no id and no criteria the WHERE is empty, so every row of the type's table is
        // deleted.
        MapSqlParameterSource params = new MapSqlParameterSource();
        String sql = "DELETE FROM `" + StructureTables.tableName(query.getType()) + "`" + where(query, params);
        // Zero affected rows is reported as EmptyResultDataAccessException with an expected size
        // of 1.
        if (jdbcTemplate.update(sql, params) == 0) {
            throw new EmptyResultDataAccessException("Nothing to delete in " + query.getType(), 1);
        }
    }

    private Map<String, Object> findById(String table, String id) {
        List<Map<String, Object>> records = jdbcTemplate.query("SELECT " + COLUMNS + " FROM `" + table
                        + "` WHERE id = :id ORDER BY version", new MapSqlParameterSource("id", id),
                (rs, rowNum) -> toRecord(rs.getString("id"), rs.getInt("version"), rs.getString("json_data")));
        if (records.isEmpty()) {
            throw new EntityNotFoundException(table + " " + id + " not found");
        }
        // Rows are ordered by ascending version, so the last one is the newest.
        return records.get(records.size() - 1);
    }

    /**
     * The WHERE clause of the query's id, or else of its criteria, each value a bound parameter.
     */
    private String where(StructureQuery query, MapSqlParameterSource params) {
        // An id takes precedence, and any criteria on the same query are then ignored.
        if (query.getId() != null) {
            params.addValue("id", query.getId());
            return " WHERE id = :id";
        }
        StringBuilder where = new StringBuilder();
        List<BasicCriteria> criteria = query.getCriteria();
        for (int i = 0; i < criteria.size(); i++) {
            BasicCriteria criterion = criteria.get(i);
            // The JSON path is bound as a parameter, not spliced into the SQL; $.id maps to the id
            // column because the id is not kept in json_data.
            String member = "JSON_VALUE(json_data, :member" + i + ")";
            if ("$.id".equals(criterion.getMember())) {
                member = "id";
            }
            // Suffixing the index keeps parameter names unique per criterion, so the second one
            // binds :member1 and :value1.
            params.addValue("member" + i, criterion.getMember());
            params.addValue("value" + i, criterion.getValue());
            where.append(i == 0 ? " WHERE " : " AND ");
            // String.valueOf turns a null type into "null", which reaches default and throws
            // IllegalArgumentException instead of a NullPointerException from the switch.
            switch (String.valueOf(criterion.getType())) {
                case "eq" -> where.append(member).append(" = :value").append(i);
                // NamedParameterJdbcTemplate expands a collection value into one placeholder per
                // element, so [1, 2] becomes (?, ?).
                case "in" -> where.append(member).append(" IN (:value").append(i).append(")");
                case "json_contains" -> {
                    // JSON_CONTAINS needs a JSON document, so the raw value bound above is
                    // replaced by its JSON text; for example, x becomes "x".
                    params.addValue("value" + i, structureJsonMapper.write(criterion.getValue()));
                    where.append("JSON_CONTAINS(JSON_EXTRACT(json_data, :member").append(i).append("), :value").append(i).append(")");
                }
                default -> throw new IllegalArgumentException("Unknown criteria type: " + criterion.getType());
            }
        }
        return where.toString();
    }

    private Map<String, Object> withoutId(Map<String, Object> query) {
        // Copies first so the caller's query map is left unchanged.
        Map<String, Object> json = new HashMap<>(query);
        json.remove("id");
        return json;
    }

    private Map<String, Object> toRecord(String id, int version, String json) {
        Map<String, Object> record = new LinkedHashMap<>(structureJsonMapper.readMap(json));
        // id and version are put after the JSON fields, so they override any keys of the same name
        // inside json_data.
        record.put("id", id);
        record.put("version", version);
        return record;
    }

}
