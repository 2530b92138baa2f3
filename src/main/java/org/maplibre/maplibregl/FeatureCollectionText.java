/*
 * Holds a GeoJSON FeatureCollection as raw text split into a head, one string per feature and a
 * tail, so single features can be swapped by id and the document rebuilt by concatenation. parse
 * first runs the hand-written Scanner and falls back to a Gson tree parse when that returns null;
 * the tree path also accepts a lone Feature. Both paths record the first index of each id, which
 * replace uses to overwrite list entries that toJson joins with commas between head and tail.
 */
package org.maplibre.maplibregl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParser;

final class FeatureCollectionText {
    /**
     * Text up to and including the opening bracket of the features array.
     */
    private final String head;
    private final String tail;
    /**
     * Maps an id's string form to the first feature carrying it; later duplicates are not indexed.
     */
    private final Map<String, Integer> indexById;
    private final List<String> features;

    private FeatureCollectionText(String head, String tail, List<String> features, Map<String, Integer> indexById) {
        this.head = head;
        this.tail = tail;
        this.features = features;
        this.indexById = indexById;
    }

    /**
     * Numbers and strings both map to their text, so id 7 and id "7" share a key; a missing, null
     * or structured id gives null.
     */
    private static String idKey(JsonElement feature) {
        if (feature != null && feature.isJsonObject()) {
            JsonElement id = feature.getAsJsonObject().get("id");
            if (id != null && id.isJsonPrimitive()) {
                return id.getAsString();
            }
            return null;
        }
        return null;
    }

    public static FeatureCollectionText parse(String json) {
        // The scanner returns null both for malformed text and for shapes it does not handle, and
        // the tree parse then retries.
        FeatureCollectionText collection = new Scanner(json).collection();
        if (collection != null) {
            return collection;
        }
        return parseTree(json);
    }

    private static FeatureCollectionText parseTree(String json) {
        JsonObject collection;
        // Errors Gson raises for malformed text are not caught here and reach parse's caller.
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            return null;
        }
        JsonObject object = root.getAsJsonObject();
        JsonElement typeElement = object.get("type");
        String type = (typeElement == null || !typeElement.isJsonPrimitive()) ? null : typeElement.getAsString();
        // A single Feature is wrapped in a one-element collection, so toJson later emits a
        // FeatureCollection.
        if ("Feature".equals(type)) {
            JsonArray single = new JsonArray();
            single.add(object);
            JsonObject wrapper = new JsonObject();
            wrapper.addProperty("type", "FeatureCollection");
            wrapper.add("features", single);
            collection = wrapper;
        } else if ("FeatureCollection".equals(type) && object.has("features") && object.get("features").isJsonArray()) {
            collection = object;
        } else {
            return null;
        }
        JsonArray featureArray = collection.getAsJsonArray("features");
        ArrayList<String> features = new ArrayList<>(featureArray.size());
        HashMap<String, Integer> indexById = new HashMap<>();
        for (int i = 0; i < featureArray.size(); i++) {
            JsonElement feature = featureArray.get(i);
            // Each feature is kept as Gson's compact serialisation, not its original text.
            features.add(feature.toString());
            String idKey = idKey(feature);
            if (idKey != null && !indexById.containsKey(idKey)) {
                indexById.put(idKey, Integer.valueOf(i));
            }
        }
        JsonObject others = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : collection.entrySet()) {
            if (!"features".equals(entry.getKey())) {
                others.add(entry.getKey(), entry.getValue());
            }
        }
        String othersJson = others.toString();
        // Cuts the closing brace off the other members and appends the features key. Example:
        // others {"type":"FeatureCollection"} give head {"type":"FeatureCollection","features":[
        // and tail ]}; with no other members the head is {"features":[ with no comma.
        return new FeatureCollectionText(new StringBuilder(othersJson.substring(0, othersJson.length() - 1)).append(others.entrySet().isEmpty() ? "" : ",").append("\"features\":[").toString(), "]}", features, indexById);
    }

    public boolean replace(JsonElement jsonElement) {
        String idKey = idKey(jsonElement);
        // A feature without an id, or with an id not seen at parse time, is not replaced; only the
        // first feature with a given id is ever updated.
        Integer index = idKey != null ? this.indexById.get(idKey) : null;
        if (index == null) {
            return false;
        }
        this.features.set(index.intValue(), jsonElement.toString());
        return true;
    }

    public String toJson() {
        // Adds one character per feature for the separating commas, one more than is needed.
        int capacity = this.head.length() + this.tail.length() + this.features.size();
        for (String feature : this.features) {
            capacity += feature.length();
        }
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(this.head);
        for (int i = 0; i < this.features.size(); i++) {
            // Commas go only between features, so an empty list gives the head followed directly
            // by the tail.
            if (i > 0) {
                sb.append(',');
            }
            sb.append(this.features.get(i));
        }
        sb.append(this.tail);
        return sb.toString();
    }

    /**
     * Walks the text once with a cursor over a char array, reading only enough to find each
     * feature's bounds and id; any structural mismatch throws Unexpected or an index exception,
     * which collection turns into null.
     */
    public static final class Scanner {
        /**
         * Index of the next unread character; every reader advances it past what it consumed.
         */
        private int pos;
        private final char[] chars;
        private final String json;

        public Scanner(String json) {
            this.json = json;
            this.chars = json.toCharArray();
        }

        /**
         * Whitespace is skipped even when c does not match; the cursor moves past c only on a
         * match.
         */
        private boolean consume(char c) {
            skipWhitespace();
            int i = this.pos;
            if (i < this.chars.length && this.chars[i] == c) {
                this.pos = i + 1;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw new Unexpected();
            }
        }

        /**
         * Returns the text of a top-level "id" member of an object feature, or null for
         * non-objects, empty objects and structured or null ids; if id appears twice the last one
         * wins. The cursor ends just past the feature.
         */
        private String featureId() {
            String id = null;
            skipWhitespace();
            int i = this.pos;
            if (this.chars[i] != '{') {
                skipValue();
                return null;
            }
            this.pos = i + 1;
            if (consume('}')) {
                return null;
            }
            while (true) {
                String key = string();
                expect(':');
                if ("id".equals(key)) {
                    id = primitiveText();
                } else {
                    skipValue();
                }
                if (!consume(',')) {
                    expect('}');
                    return id;
                }
            }
        }

        /**
         * Characters that end a bare token such as a number, true or null.
         */
        private static boolean isDelimiter(char c) {
            return c == '\t' || c == '\n' || c == '\r' || c == ' ' || c == '\"' || c == ',' || c == ':' || c == '[' || c == ']' || c == '{' || c == '}';
        }

        /**
         * Reads a bare token up to the next delimiter without checking its spelling; an empty
         * token means a value is missing.
         */
        private String literal() {
            int start = this.pos;
            while (this.pos < this.chars.length && !isDelimiter(this.chars[this.pos])) {
                this.pos++;
            }
            int end = this.pos;
            if (end == start) {
                throw new Unexpected();
            }
            return this.json.substring(start, end);
        }

        /**
         * Returns a string's decoded text or a token's raw text, so 12.0 stays "12.0"; objects,
         * arrays and null give null after being skipped.
         */
        private String primitiveText() {
            skipWhitespace();
            char c = this.chars[this.pos];
            if (c == '\"') {
                return string();
            }
            if (c == '[' || c == '{') {
                skipValue();
                return null;
            }
            String literal = literal();
            if ("null".equals(literal)) {
                return null;
            }
            return literal;
        }

        /**
         * Expects the cursor on the opening quote; a backslash skips the next character, so an
         * escaped quote does not end the string.
         */
        private void skipString() {
            this.pos++;
            while (true) {
                int i = this.pos;
                this.pos = i + 1;
                char c = this.chars[i];
                if (c == '\"') {
                    return;
                }
                if (c == '\\') {
                    this.pos++;
                }
            }
        }

        private void skipValue() {
            skipWhitespace();
            char c = this.chars[this.pos];
            if (c == '\"') {
                skipString();
                return;
            }
            if (c == '[' || c == '{') {
                // Depth starts at 0 and the first bracket raises it to 1; the loop ends when the
                // matching close brings it back to 0. Strings are skipped whole, so brackets
                // inside them are not counted, and both bracket kinds count alike.
                int depth = 0;
                while (true) {
                    int i = this.pos;
                    this.pos = i + 1;
                    char next = this.chars[i];
                    if (next == '\"') {
                        // Steps back so skipString starts on the quote it expects.
                        this.pos = i;
                        skipString();
                    } else if (next == ']' || next == '}') {
                        depth--;
                    } else if (next == '[' || next == '{') {
                        depth++;
                    }
                    if (depth <= 0) {
                        return;
                    }
                }
            } else {
                literal();
            }
        }

        private void skipWhitespace() {
            while (true) {
                int i = this.pos;
                if (i >= this.chars.length) {
                    return;
                }
                char c = this.chars[i];
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                    return;
                }
                this.pos = i + 1;
            }
        }

        /**
         * Decodes a quoted string; the builder is created only at the first escape, so an
         * unescaped string is returned as one substring.
         */
        private String string() {
            StringBuilder sb;
            skipWhitespace();
            int quote = this.pos;
            if (this.chars[quote] == '\"') {
                this.pos = quote + 1;
                sb = null;
                while (true) {
                    int i = this.pos;
                    char c = this.chars[i];
                    if (c == '\"') {
                        String text = sb == null ? this.json.substring(quote + 1, i) : sb.toString();
                        this.pos++;
                        return text;
                    } else if (c == '\\') {
                        if (sb == null) {
                            sb = new StringBuilder(this.json.substring(quote + 1, i));
                        }
                        char escaped = this.chars[this.pos + 1];
                        if (escaped != '\"' && escaped != '/' && escaped != '\\') {
                            if (escaped == 'b') {
                                sb.append('\b');
                            } else if (escaped == 'f') {
                                sb.append('\f');
                            } else if (escaped == 'n') {
                                sb.append('\n');
                            } else if (escaped == 'r') {
                                sb.append('\r');
                            } else if (escaped == 't') {
                                sb.append('\t');
                            } else if (escaped == 'u') {
                                sb.append((char) Integer.parseInt(this.json.substring(this.pos + 2, this.pos + 6), 16));
                                this.pos += 4;
                            } else {
                                // Any other escape letter is invalid JSON, so the whole scan
                                // fails.
                                throw new Unexpected();
                            }
                        } else {
                            sb.append(escaped);
                        }
                        this.pos += 2;
                    } else {
                        if (sb != null) {
                            sb.append(c);
                        }
                        this.pos++;
                    }
                }
            } else {
                throw new Unexpected();
            }
        }

        // Splits a FeatureCollection into its raw feature texts; null when the text is not one.
        public FeatureCollectionText collection() {
            try {
                expect('{');
                // An empty object has no type, so it cannot be a FeatureCollection.
                if (consume('}')) {
                    return null;
                }
                String head = null;
                String type = null;
                ArrayList<String> features = null;
                HashMap<String, Integer> indexById = null;
                int tailStart = -1;
                do {
                    String key = string();
                    expect(':');
                    if ("type".equals(key)) {
                        skipWhitespace();
                        // A non-string type is skipped and leaves type null, which fails the check
                        // at the end.
                        type = this.chars[this.pos] == '\"' ? string() : null;
                        if (type == null) {
                            skipValue();
                        }
                    } else if ("features".equals(key)) {
                        // A second features member makes the text ambiguous, so the scanner gives
                        // up and the tree parse decides.
                        if (head != null) {
                            return null;
                        }
                        expect('[');
                        // The head covers everything up to and including the bracket, so members
                        // placed before features stay verbatim.
                        head = this.json.substring(0, this.pos);
                        features = new ArrayList<>();
                        indexById = new HashMap<>();
                        if (!consume(']')) {
                            do {
                                // Leading whitespace is skipped so each stored text starts at the
                                // feature's first character; featureId stops right after the
                                // value, so trailing whitespace is left out.
                                skipWhitespace();
                                int start = this.pos;
                                String featureId = featureId();
                                features.add(this.json.substring(start, this.pos));
                                if (featureId != null && !indexById.containsKey(featureId)) {
                                    indexById.put(featureId, Integer.valueOf(features.size() - 1));
                                }
                            } while (consume(','));
                            expect(']');
                        }
                        // Points at the closing bracket, so the tail holds ], any later members,
                        // the closing brace and trailing whitespace verbatim.
                        tailStart = this.pos - 1;
                    } else {
                        skipValue();
                    }
                } while (consume(','));
                expect('}');
                skipWhitespace();
                // Content after the object, a type other than FeatureCollection, or no features
                // member all give null.
                if (this.pos != this.chars.length || !"FeatureCollection".equals(type) || features == null) {
                    return null;
                }
                return new FeatureCollectionText(head, this.json.substring(tailStart), features, indexById);
            } catch (Unexpected | IndexOutOfBoundsException | NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Thrown only to unwind the scanner; suppression and stack-trace capture are turned off, so
     * creating it is cheap.
     */
    public static final class Unexpected extends RuntimeException {
        public Unexpected() {
            super(null, null, false, false);
        }
    }
}
