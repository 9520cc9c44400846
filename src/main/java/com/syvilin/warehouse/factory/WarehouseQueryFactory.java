package com.syvilin.warehouse.factory;

import org.json.JSONObject;

/**
 * Makes a warehouse query from a JSON payload.
 */
public interface WarehouseQueryFactory {

    /**
     * Implementations decide how the payload's fields become the returned query text.
     */
    String createQuery(JSONObject payload);

}
