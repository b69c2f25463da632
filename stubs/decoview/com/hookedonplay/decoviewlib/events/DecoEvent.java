/*
 * Stand-in for DecoView's com.hookedonplay.decoviewlib.events.DecoEvent (bmarrdev), which no
 * registry here serves: after a delay, show series (EVENT_SHOW) or move one series to a new value
 * (EVENT_MOVE), over a duration.
 */
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {

    public enum EventType { EVENT_SHOW, EVENT_MOVE }

    private final Builder builder;

    private DecoEvent(Builder builder) {
        this.builder = builder;
    }

    public EventType getEventType() {
        return builder.type;
    }

    /** For EVENT_SHOW: show (true) or hide. */
    public boolean getShow() {
        return builder.show;
    }

    /** For EVENT_MOVE: the value to move to. */
    public float getEndPosition() {
        return builder.endPosition;
    }

    /** The series the event acts on; -1 for all. */
    public int getIndex() {
        return builder.index;
    }

    public long getDelay() {
        return builder.delay;
    }

    public long getDuration() {
        return builder.duration;
    }

    public static class Builder {
        private final EventType type;
        private boolean show;
        private float endPosition;
        private int index = -1;
        private long delay;
        private long duration = 1000;

        public Builder(EventType type, boolean show) {
            this.type = type;
            this.show = show;
        }

        public Builder(float endPosition) {
            this.type = EventType.EVENT_MOVE;
            this.endPosition = endPosition;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
