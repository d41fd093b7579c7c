package com.renlenex.analytics.data;

/**
 * One row of the events table. A null duration means the event has none.
 */
public final class EventRecord {
    public int id;
    public String sessionId;
    public String eventId;
    public String data;
    public Long timeStamp;
    public Long duration;

    public EventRecord(String sessionId, String eventId, String data, Long timeStamp, Long duration) {
        this.sessionId = sessionId;
        this.eventId = eventId;
        this.data = data;
        this.timeStamp = timeStamp;
        this.duration = duration;
    }
}
