package com.syvilin.structure.service;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructurePersistRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;
import com.syvilin.structure.service.model.StructureUpdateResult;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Stores JSON records of structure types, one table per type.
 */
@Service
public class StructureService {

    // TODO skeleton: filled by the structure store work
    public List<Map<String, Object>> query(StructureQuery query) {
        throw new UnsupportedOperationException("TODO");
    }

    public BigInteger count(StructureQuery query) {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String, Object> queryById(String type, UUID id, StructureQuery query) {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String, Object> queryById(String type, UUID id) {
        throw new UnsupportedOperationException("TODO");
    }

    public List<Map<String, Object>> queryWithParams(String sql, Map<String, Object> params) {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String, Object> create(StructureCreateRequest request) {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String, Object> insert(String username, JSONObject capsule) {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String, Object> persist(StructurePersistRequest request) {
        throw new UnsupportedOperationException("TODO");
    }

    public StructureUpdateResult update(StructureUpdateRequest request) {
        throw new UnsupportedOperationException("TODO");
    }

    public void delete(StructureQuery query) {
        throw new UnsupportedOperationException("TODO");
    }

}
