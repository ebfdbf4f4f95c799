package app.rtmp;

import java.util.ArrayList;
import java.util.List;

/**
 * A shared object message: object name, version, persistence and its events.
 */
public final class Message {

    public final String name;
    public final int version;
    public final boolean persistent;
    public final List<Event> events = new ArrayList<Event>();

    public Message(String name, int version, boolean persistent) {
        this.name = name;
        this.version = version;
        this.persistent = persistent;
    }

    @Override
    public String toString() {
        return "Message [" + name + ", " + version + ", " + persistent + ", " + events + "]";
    }

    /**
     * A shared object event. Types: 1 use, 2 release, 3 request change, 4 change, 5 success,
     * 6 send message, 7 status, 8 clear, 9 remove, 10 request remove, 11 use success. Two events
     * are equal when their type and name are, but a send message only to itself: a queued change
     * of a property replaces the one before, while every message sent is delivered.
     */
    public static final class Event {

        public final int type;
        public final String name;
        public final Object value;

        public Event(int type) {
            this(type, null, null);
        }

        public Event(int type, String name, Object value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Event)) {
                return false;
            }
            final Event other = (Event) obj;
            return this == other || type == other.type && type != 6 && (name == null ? other.name == null : name.equals(other.name));
        }

        @Override
        public int hashCode() {
            return type * 31 + (name == null ? 0 : name.hashCode());
        }

        @Override
        public String toString() {
            return "Event [" + type + ", " + name + ", " + value + "]";
        }
    }
}
