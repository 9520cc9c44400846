package com.syvilin.integration.sender;

import org.json.JSONObject;

/**
 * Sends a message and answers the response body.
 */
public interface MessageSender {

    /**
     * Answers the response body as text; MessageTransmitter returns it unchanged.
     */
    String send(JSONObject message);

}
