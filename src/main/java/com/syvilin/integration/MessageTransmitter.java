package com.syvilin.integration;

import com.syvilin.integration.factory.MessageFactory;
import com.syvilin.integration.sender.MessageSender;

import lombok.RequiredArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Hands the message that the factory makes from a payload to the sender; the sender's answer is
 * the response.
 */
@Component
@RequiredArgsConstructor
public class MessageTransmitter {

    private final MessageFactory messageFactory;
    private final MessageSender messageSender;

    public String transmitMessage(JSONObject payload) {
        // The factory runs first; the sender gets its message, not the raw payload, and the
        // sender's answer is returned unchanged.
        return messageSender.send(messageFactory.createMessage(payload));
    }

}
