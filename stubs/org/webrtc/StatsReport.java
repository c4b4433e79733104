// Plain stand-in for the StatsReport class of the WebRTC library (org.webrtc), which the package
// registry does not serve: only the part of it this app uses.
package org.webrtc;

/**
 * One statistics report of a peer connection: an id, a type, a timestamp in milliseconds and
 * named values.
 */
public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public StatsReport(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }
}
