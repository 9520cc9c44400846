/*
 * Base for controllers that read stored structures through StructureService. query runs one
 * StructureQuery, by id or by criteria, and can turn an empty or non-empty result into
 * ItemNotFoundException; queries repeats that for a keyed batch. getQueueWithService builds on
 * query and count to pick active queues for a location and service, keeps those with spare
 * capacity, and orders them by load. hasAnyRole is a plain role check for subclasses.
 */
package com.syvilin.structureclient.controller;

import com.syvilin.common.exception.ItemNotFoundException;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.service.StructureService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public abstract class AbstractStructureController {

	@Autowired
	private StructureService structureService;

	/**
	 * The two flags come from unmapped fields of the query; a missing flag reads as null and
	 * counts as false. Both failures throw ItemNotFoundException, which ControllerExceptionHandler
	 * turns into a 404.
	 */
	protected List<Map<String, Object>> query(StructureQuery query) {

		final List<Map<String, Object>> result = getQueryResult(query);

		final Boolean failIfNotFound = (Boolean) query.getUnmapped("failIfNotFound", Boolean.class);
		if (failIfNotFound != null && failIfNotFound && CollectionUtils.isEmpty(result)) {
			throw new ItemNotFoundException("Resource not found");
		}

		final Boolean failIfFound = (Boolean) query.getUnmapped("failIfFound", Boolean.class);
		if (failIfFound != null && failIfFound && CollectionUtils.isNotEmpty(result)) {
			throw new ItemNotFoundException("Resource found while requesting failIfFound");
		}

		return result;
	}

	protected BigInteger count(StructureQuery query) {
		return structureService.count(query);
	}

	protected Map<String, List<Map<String, Object>>> queries(Map<String, Object> queries) {

		Map<String, List<Map<String, Object>>> results = new HashMap<>();

		// Each value must be a map that StructureQuery can build from. The first query that fails
		// aborts the batch, and no partial results are returned. Input keys are reused as result
		// keys.
		for (String key : queries.keySet()) {
			List<Map<String, Object>> value = query(StructureQuery.fromGenerics((Map) queries.get(key)).build());
			results.put(key, value);
		}

		return results;

	}

	protected List<Map<String, Object>> namedQuery(String query, Map<String, Object> params) {
		return structureService.queryWithParams(query, params);
	}

	protected List<JSONObject> getQueueWithService(String jsonInput) {
		// getString throws JSONException when service or locationId is absent, before any query
		// runs.
		JSONObject payload = new JSONObject(jsonInput);
		String service = payload.getString("service");
		String locationId = payload.getString("locationId");
		// Matches ACTIVE queues at the location whose services array contains the service;
		// failIfNotFound makes an empty match throw instead of returning an empty list.
		StructureQuery query = StructureQuery.fromJson("{\n" + "  \"type\": \"queue\",\n" + "  \"failIfNotFound\" : true,\n"
				+ "  \"criteria\": [\n" + "    {\n" + "      \"member\": \"$.locationId\",\n" + "      \"type\": \"eq\",\n"
				+ "      \"string\": true,\n" + "      \"value\":" + JSONObject.quote(locationId) + "\n" + "    },\n" + "    {\n"
				+ "      \"member\": \"$.status\",\n" + "      \"type\": \"eq\",\n" + "      \"string\": true,\n"
				+ "      \"value\":\"ACTIVE\"\n" + "    },\n" + "    {\n" + "      \"member\": \"$.services[*]\",\n"
				+ "      \"type\": \"json_contains\",\n" + "      \"string\": true,\n" + "      \"value\": " + JSONObject.quote(service) + "\n"
				+ "    }\n" + "  ]\n" + "}").build();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();

		// Building a JSONArray from the list wraps each map as a JSONObject, which is why the cast
		// below holds.
		JSONArray availableQueues = new JSONArray(query(query));

		for (Object availableQueue : availableQueues) {
			JSONObject queue = (JSONObject) availableQueue;
			String queueId = queue.getString("id");
			StructureQuery queueEntryQuery = StructureQuery
					.fromJson("{\n" + "  \"type\": \"queue_entry\",\n" + "  \"count\" : true,\n" + "  \"criteria\": [\n"
							+ "    {\n" + "      \"member\": \"$.queueId\",\n" + "      \"type\": \"eq\",\n"
							+ "      \"string\": true,\n" + "      \"value\":\"" + queueId + "\"\n" + "    }\n" + "  ]\n"
							+ "}")
					.build();
			// Counts the entries stored for this queue and records that count on the queue as
			// activeCount.
			BigInteger activeCount = structureService.count(queueEntryQuery);
			queue.put("activeCount", activeCount);
			// Example: capacity 10 with 7 entries gives 3, so the queue is kept; capacity 5 with 5
			// entries gives 0, so it is dropped.
			Integer currentFreeCapacity = queue.getInt("capacity") - activeCount.intValue();
			if (currentFreeCapacity > 0) {
				queue.put("currentFreeCapacity", currentFreeCapacity);
				jsonValues.add(queue);
			}
		}

		// Queues can exist yet all be full, so this second check covers the case that
		// failIfNotFound cannot.
		if (jsonValues.isEmpty()) {
			throw new ItemNotFoundException("Resource not found - No Capacity");
		}

		// Sorts ascending by activeCount: a queue with 2 entries comes before one with 6, so the
		// least loaded queue is first.
		jsonValues.sort(new Comparator<JSONObject>() {
			private static final String KEY_NAME = "activeCount";

			@Override
			public int compare(JSONObject a, JSONObject b) {
				BigInteger valA = a.getBigInteger(KEY_NAME);
				BigInteger valB = b.getBigInteger(KEY_NAME);

				return valA.compareTo(valB);
			}
		});

		return jsonValues;
	}

	/**
	 * Returns true on the first authority whose name is in roles; no authorities, or an empty role
	 * list, gives false.
	 */
	protected boolean hasAnyRole(Authentication authentication, List<String> roles) {

		for (GrantedAuthority authority : authentication.getAuthorities()) {

			if (roles.contains(authority.getAuthority())) {
				return true;
			}
		}

		return false;
	}

	private List<Map<String, Object>> getQueryResult(StructureQuery query) {
		final List<Map<String, Object>> result;
		// With an id, the lookup is by type and UUID, and a malformed id makes UUID.fromString
		// throw IllegalArgumentException, which the exception handler maps to 400. The single
		// result is wrapped in a list, and List.of rejects a null element.
		if (query.getId() != null) {
			final String type = query.getType();
			final UUID id = UUID.fromString(query.getId());
			final Map<String, Object> queryResult = structureService.queryById(type, id, query);

			result = List.of(queryResult);
		} else {
			result = structureService.query(query);
		}

		return result;
	}

}
