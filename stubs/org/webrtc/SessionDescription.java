// Plain stand-in for the SessionDescription class of the WebRTC library (org.webrtc), which the
// package registry does not serve: only the part of it this app uses.
package org.webrtc;

import java.util.Locale;

/**
 * An offer or answer: its type and the SDP text.
 */
public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        /** The lower-case name used in signalling messages, e.g. "offer". */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
