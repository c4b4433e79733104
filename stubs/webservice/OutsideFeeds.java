// Stand-in for outside services the app calls that can't be had here: the SAT question-of-the-day
// feed (/sat/qotd.json, the manifest's SAT_URL), its answer statistics (/sat/stats/items/<item_id>,
// SAT_STATS_URL) and the text translation service (/translate/v2, TRANSLATE_URL).
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class OutsideFeeds {

    /**
     * The questions the feed keeps: section, sub_section, skill, difficulty, passage, prompt,
     * correct choice, hint, then choices a..d as body and rationale pairs. A day's question is
     * QUESTIONS[epoch day % length].
     */
    private static final String[][] QUESTIONS = {
            {"Reading", "", "Words in Context", "Easy",
                    "<p>The harbor was <b>still</b> at dawn; not a single boat had left.</p>",
                    "<p>As used in the passage, \"still\" most nearly means</p>", "b",
                    "<p>Read the rest of the sentence: what had the boats not done?</p>",
                    "<p>yet</p>", "<p>\"Yet\" is about time, not about movement.</p>",
                    "<p>calm</p>", "<p>Nothing moved, so the harbor was calm.</p>",
                    "<p>silent</p>", "<p>The passage says nothing about sound.</p>",
                    "<p>distilled</p>", "<p>That is another sense of the word.</p>"},
            {"Writing and Language", "", "Subject-Verb Agreement", "Medium",
                    "<p>The list of tasks [1] <u>are</u> longer than expected.</p>",
                    "<p>Which choice is correct at [1]?</p>", "c",
                    "<p>Find the subject of the verb: is it \"list\" or \"tasks\"?</p>",
                    "<p>NO CHANGE</p>", "<p>\"Are\" agrees with \"tasks\", not with the subject.</p>",
                    "<p>were</p>", "<p>Still plural, and the tense changes.</p>",
                    "<p>is</p>", "<p>The subject \"list\" is singular.</p>",
                    "<p>being</p>", "<p>That leaves the sentence without a main verb.</p>"},
            {"Math", "Math with Calculator", "Linear Equations", "Hard",
                    "", "<p>If 3x + 5 = 20, what is the value of x?</p>", "a",
                    "<p>Subtract 5 from both sides first.</p>",
                    "<p>5</p>", "<p>3(5) + 5 = 20.</p>",
                    "<p>15</p>", "<p>That is 3x, not x.</p>",
                    "<p>25/3</p>", "<p>This adds 5 instead of subtracting it.</p>",
                    "<p>20</p>", "<p>That is the right-hand side.</p>"},
    };

    /** The words the translator knows, one row per meaning, in the languages of TRANSLATE_LANGS. */
    private static final String[] TRANSLATE_LANGS = {"en", "es", "fr", "de", "it"};
    private static final String[][] WORDS = {
            {"hello", "hola", "bonjour", "hallo", "ciao"},
            {"world", "mundo", "monde", "welt", "mondo"},
            {"good", "buenos", "bon", "guten", "buon"},
            {"morning", "días", "matin", "morgen", "giorno"},
            {"thank", "gracias", "merci", "danke", "grazie"},
            {"friend", "amigo", "ami", "freund", "amico"},
            {"my", "mi", "mon", "mein", "mio"},
    };

    static void register(HttpServer server) {
        server.createContext("/sat/qotd.json", ex -> answer(ex, OutsideFeeds::qotd));
        server.createContext("/sat/stats/items/", ex -> answer(ex, OutsideFeeds::stats));
        server.createContext("/translate/v2", ex -> answer(ex, OutsideFeeds::translate));
    }

    private interface Handler {
        int handle(HttpExchange ex, JsonObject holder) throws IOException;
    }

    private static void answer(HttpExchange ex, Handler h) {
        try {
            JsonObject holder = new JsonObject();
            int status = h.handle(ex, holder);
            byte[] body = holder.get("reply").toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** args[0] is one day (yyyy-MM-dd) or a range "from--to": that day's question, or each day's, newest first. */
    private static int qotd(HttpExchange ex, JsonObject holder) {
        String arg = query(ex).getOrDefault("args[0]", "");
        String[] range = arg.split("--");
        JsonArray list = new JsonArray();
        try {
            LocalDate from = LocalDate.parse(range[0]);
            LocalDate to = range.length > 1 ? LocalDate.parse(range[1]) : from;
            for (LocalDate d = to; !d.isBefore(from); d = d.minusDays(1)) {
                list.add(question(d));
            }
        } catch (RuntimeException e) {
            holder.add("reply", list);
            return 400;
        }
        holder.add("reply", list);
        return 200;
    }

    private static JsonObject question(LocalDate day) {
        String[] q = QUESTIONS[(int) (day.toEpochDay() % QUESTIONS.length)];
        JsonObject o = new JsonObject();
        o.addProperty("date", day.toString());
        o.addProperty("item_id", "qotd-" + day);
        o.addProperty("section", q[0]);
        if (!q[1].isEmpty()) {
            o.addProperty("sub_section", q[1]);
        }
        o.addProperty("skill", q[2]);
        o.addProperty("difficulty", q[3]);
        if (!q[4].isEmpty()) {
            JsonObject passage = new JsonObject();
            passage.addProperty("body", q[4]);
            passage.addProperty("attribution", "<p>" + q[0] + ", " + day + "</p>");
            o.add("passage", passage);
        }
        o.addProperty("prompt", q[5]);
        JsonObject answer = new JsonObject();
        answer.addProperty("correct_choice", q[6]);
        answer.addProperty("hint", q[7]);
        JsonObject choices = new JsonObject();
        for (int i = 0; i < 4; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("body", q[8 + 2 * i]);
            c.addProperty("rationale", q[9 + 2 * i]);
            choices.add(String.valueOf((char) ('a' + i)), c);
        }
        answer.add("choices", choices);
        o.add("answer", answer);
        return o;
    }

    /** The statistics service wants a real API key, which this machine has none of: every key is refused. */
    private static int stats(HttpExchange ex, JsonObject holder) {
        JsonObject error = new JsonObject();
        error.addProperty("code", 403);
        error.addProperty("message", "invalid api_key: " + query(ex).get("api_key"));
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        holder.add("reply", reply);
        return 403;
    }

    /**
     * Translates q into "target" word by word from WORDS; a word it does not know stays as it is.
     * An unknown target is refused as the service does.
     */
    private static int translate(HttpExchange ex, JsonObject holder) {
        Map<String, String> p = query(ex);
        int target = java.util.Arrays.asList(TRANSLATE_LANGS).indexOf(p.getOrDefault("target", ""));
        JsonObject reply = new JsonObject();
        if (target < 0 || !p.containsKey("q")) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", "Invalid Value");
            reply.add("error", error);
            holder.add("reply", reply);
            return 400;
        }
        List<String> out = new ArrayList<>();
        for (String word : p.get("q").trim().split("\\s+")) {
            String found = word;
            for (String[] row : WORDS) {
                for (String w : row) {
                    if (w.equalsIgnoreCase(word)) {
                        found = row[target];
                    }
                }
            }
            out.add(found);
        }
        JsonObject t = new JsonObject();
        t.addProperty("translatedText", String.join(" ", out));
        JsonArray translations = new JsonArray();
        translations.add(t);
        JsonObject data = new JsonObject();
        data.add("translations", translations);
        reply.add("data", data);
        holder.add("reply", reply);
        return 200;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private OutsideFeeds() {
    }
}
