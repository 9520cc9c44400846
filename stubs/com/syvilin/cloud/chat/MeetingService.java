package com.syvilin.cloud.chat;

import com.syvilin.common.exception.ItemNotFoundException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the online-meeting provider: meetings are kept in memory under a new id, and
 * deleted by that id.
 */
@Service
public class MeetingService {

    private final Map<String, JSONObject> meetings = new ConcurrentHashMap<>();

    /**
     * Answers the new meeting as JSON, with its id and join URL.
     */
    public String createOnlineMeeting(JSONObject request) {
        String id = UUID.randomUUID().toString();
        JSONObject meeting = new JSONObject(request.toMap());
        meeting.put("id", id);
        meeting.put("joinUrl", "http://localhost/meetings/" + id);
        meetings.put(id, meeting);
        return meeting.toString();
    }

    public void deleteOnlineMeeting(JSONObject request) {
        String id = request.optString("id");
        if (meetings.remove(id) == null) {
            throw new ItemNotFoundException("Meeting " + id + " not found");
        }
    }
}
