package com.syvilin.integration.factory;

import org.json.JSONObject;

/**
 * Makes the message to transmit from a JSON payload.
 */
public interface MessageFactory {

    /**
     * Takes the raw payload and answers the message the sender will send.
     */
    JSONObject createMessage(JSONObject payload);

}
