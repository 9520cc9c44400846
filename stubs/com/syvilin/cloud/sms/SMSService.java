package com.syvilin.cloud.sms;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the SMS gateway: each message is logged and kept in an outbox instead of being
 * sent.
 */
@Service
@Slf4j
public class SMSService {

    private final List<Map<String, String>> outbox = new CopyOnWriteArrayList<>();

    public void sendSms(String phone, String message) {
        log.info("SMS to {}: {}", phone, message);
        outbox.add(Map.of("phone", String.valueOf(phone), "message", String.valueOf(message)));
    }

    public List<Map<String, String>> getOutbox() {
        return outbox;
    }
}
