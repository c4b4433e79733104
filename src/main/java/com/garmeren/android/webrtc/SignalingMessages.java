/*
 * Builds and reads the JSON text of signalling messages. sdp, candidate, removeCandidates and
 * plain each return one message string. dispatch parses a received string, passes offers, answers
 * and candidate changes to SignalingEvents, and returns the message type, so the caller handles
 * the other types. The candidate builder and reader use the same three keys, so a candidate
 * survives the round trip. put turns JSONException into an unchecked exception, so the builders
 * declare none.
 */
package com.garmeren.android.webrtc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The JSON messages the signalling clients exchange: {"type":"offer"|"answer","sdp":...},
 * {"type":"candidate","label":n,"id":mid,"candidate":line},
 * {"type":"remove-candidates","candidates":[...]}, and the room's "join", "ready" and "bye".
 */
final class SignalingMessages {

    static String sdp(SessionDescription sdp) {
        JSONObject json = new JSONObject();
        // The type's canonical form, such as "offer" or "answer", is also what dispatch reads
        // back.
        put(json, "type", sdp.type.canonicalForm());
        put(json, "sdp", sdp.description);
        return json.toString();
    }

    static String candidate(IceCandidate candidate) {
        return candidateJson(candidate).toString();
    }

    /**
     * Each array entry is a full candidate object with its own "type":"candidate"; two candidates
     * give {"type":"remove-candidates","candidates":[{...},{...}]}.
     */
    static String removeCandidates(IceCandidate[] candidates) {
        JSONArray array = new JSONArray();
        for (IceCandidate candidate : candidates)
            array.put(candidateJson(candidate));
        JSONObject json = new JSONObject();
        put(json, "type", "remove-candidates");
        put(json, "candidates", array);
        return json.toString();
    }

    static String plain(String type) {
        JSONObject json = new JSONObject();
        put(json, "type", type);
        return json.toString();
    }

    /**
     * Hands one received message to the events; "join", "ready" and "bye" are left to the client.
     *
     * @return the message's type
     */
    static String dispatch(String text, AppRTCClient.SignalingEvents events) throws JSONException {
        // Throws JSONException for text that is not JSON or has no "type"; other types fall
        // through unchanged.
        JSONObject json = new JSONObject(text);
        String type = json.getString("type");
        if (type.equals("offer") || type.equals("answer")) {
            // The type string maps straight back to the SessionDescription type.
            events.onRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")));
        } else if (type.equals("candidate")) {
            events.onRemoteIceCandidate(toCandidate(json));
        } else if (type.equals("remove-candidates")) {
            JSONArray array = json.getJSONArray("candidates");
            IceCandidate[] candidates = new IceCandidate[array.length()];
            for (int i = 0; i < array.length(); i++)
                candidates[i] = toCandidate(array.getJSONObject(i));
            events.onRemoteIceCandidatesRemoved(candidates);
        }
        return type;
    }

    /**
     * label holds sdpMLineIndex, id holds sdpMid and candidate holds the candidate line.
     */
    private static JSONObject candidateJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        put(json, "type", "candidate");
        put(json, "label", candidate.sdpMLineIndex);
        put(json, "id", candidate.sdpMid);
        put(json, "candidate", candidate.sdp);
        return json;
    }

    private static IceCandidate toCandidate(JSONObject json) throws JSONException {
        // Reads the keys written by candidateJson; a missing key throws JSONException.
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Only static helpers; no instances are made.
     */
    private SignalingMessages() {
    }
}
