package org.maplibre.maplibregl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParser;

/**
 * Holds a collection as head text, one raw text per feature and tail, so one feature can be
 * swapped and the whole re-emitted without reserialising the rest.
 */
final class FeatureCollectionText {
    private final String head;
    private final String tail;
    /**
     * Maps an id to the first feature carrying it; later duplicates are not indexed.
     */
    private final Map<String, Integer> indexById;
    private final List<String> features;

    private FeatureCollectionText(String str, String str2, List<String> list, Map<String, Integer> map) {
        this.head = str;
        this.tail = str2;
        this.features = list;
        this.indexById = map;
    }

    /**
     * A missing, null, object or array id gives null; numbers yield their text, so 1 and "1" share
     * a key.
     */
    private static String idKey(JsonElement jsonElement) {
        if (jsonElement != null && jsonElement.isJsonObject()) {
            JsonElement jsonElement2 = jsonElement.getAsJsonObject().get("id");
            if (jsonElement2 != null && jsonElement2.isJsonPrimitive()) {
                return jsonElement2.getAsString();
            }
            return null;
        }
        return null;
    }

    /**
     * The scanner keeps each feature's source text; the tree parse covers what it rejects, such as
     * a lone Feature.
     */
    public static FeatureCollectionText parse(String str) {
        FeatureCollectionText collection = new Scanner(str).collection();
        if (collection != null) {
            return collection;
        }
        return parseTree(str);
    }

    private static FeatureCollectionText parseTree(String str) {
        JsonObject jsonObject;
        JsonElement b = JsonParser.parseString(str);
        if (!b.isJsonObject()) {
            return null;
        }
        JsonObject asJsonObject = b.getAsJsonObject();
        JsonElement jsonElement = asJsonObject.get("type");
        String asString = (jsonElement == null || !jsonElement.isJsonPrimitive()) ? null : jsonElement.getAsString();
        // A lone Feature is wrapped as a one-element collection.
        if ("Feature".equals(asString)) {
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(asJsonObject);
            JsonObject jsonObject2 = new JsonObject();
            jsonObject2.addProperty("type", "FeatureCollection");
            jsonObject2.add("features", jsonArray);
            jsonObject = jsonObject2;
        } else if ("FeatureCollection".equals(asString) && asJsonObject.has("features") && asJsonObject.get("features").isJsonArray()) {
            jsonObject = asJsonObject;
        } else {
            return null;
        }
        JsonArray asJsonArray = jsonObject.getAsJsonArray("features");
        ArrayList<String> arrayList = new ArrayList<>(asJsonArray.size());
        HashMap<String, Integer> hashMap = new HashMap<>();
        for (int i = 0; i < asJsonArray.size(); i++) {
            JsonElement jsonElement2 = asJsonArray.get(i);
            arrayList.add(jsonElement2.toString());
            String idKey = idKey(jsonElement2);
            // Only the first feature with a given id is indexed, as in the scanner.
            if (idKey != null && !hashMap.containsKey(idKey)) {
                hashMap.put(idKey, Integer.valueOf(i));
            }
        }
        // Every member but features goes into the head, so features always ends up last.
        JsonObject jsonObject3 = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            if (!"features".equals(entry.getKey())) {
                jsonObject3.add(entry.getKey(), entry.getValue());
            }
        }
        String jsonElement3 = jsonObject3.toString();
        // Cuts the closing brace from the other members so the array can follow; no comma is added
        // when there are none.
        return new FeatureCollectionText(new StringBuilder(jsonElement3.substring(0, jsonElement3.length() - 1)).append(jsonObject3.entrySet().isEmpty() ? "" : ",").append("\"features\":[").toString(), "]}", arrayList, hashMap);
    }

    /**
     * False when the element has no id or its id is unknown; never adds a feature, and order is
     * kept.
     */
    public boolean replace(JsonElement jsonElement) {
        String idKey = idKey(jsonElement);
        Integer num = idKey != null ? this.indexById.get(idKey) : null;
        if (num == null) {
            return false;
        }
        this.features.set(num.intValue(), jsonElement.toString());
        return true;
    }

    public String toJson() {
        // One extra char per feature covers the commas, e.g. head 40, tail 2, features 10 and 12
        // give 66.
        int capacity = this.head.length() + this.tail.length() + this.features.size();
        for (String str : this.features) {
            capacity += str.length();
        }
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(this.head);
        for (int i = 0; i < this.features.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(this.features.get(i));
        }
        sb.append(this.tail);
        return sb.toString();
    }

    /**
     * Walks the raw text by position; malformed input surfaces as Unexpected or index and number
     * errors, which collection turns into null.
     */
    public static final class Scanner {
        private int pos;
        private final char[] chars;
        private final String json;

        public Scanner(String str) {
            this.json = str;
            this.chars = str.toCharArray();
        }

        private boolean consume(char c) {
            skipWhitespace();
            int i = this.pos;
            char[] cArr = this.chars;
            if (i < cArr.length && cArr[i] == c) {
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

        private String featureId() {
            String str = null;
            skipWhitespace();
            char[] cArr = this.chars;
            int i = this.pos;
            // Reading at the end of the text throws an index error, which collection catches.
            if (cArr[i] != '{') {
                skipValue();
                return null;
            }
            this.pos = i + 1;
            if (consume('}')) {
                return null;
            }
            while (true) {
                String string = string();
                expect(':');
                if ("id".equals(string)) {
                    // With repeated "id" keys, the last one wins.
                    str = primitiveText();
                } else {
                    skipValue();
                }
                if (!consume(',')) {
                    expect('}');
                    return str;
                }
            }
        }

        /**
         * Characters that end a bare literal such as a number, true or null.
         */
        private static boolean isDelimiter(char c) {
            return c == '\t' || c == '\n' || c == '\r' || c == ' ' || c == '\"' || c == ',' || c == ':' || c == '[' || c == ']' || c == '{' || c == '}';
        }

        /**
         * Content is not validated; any run of non-delimiters is accepted.
         */
        private String literal() {
            int i = this.pos;
            while (this.pos < this.chars.length && !isDelimiter(this.chars[this.pos])) {
                this.pos++;
            }
            int i2 = this.pos;
            if (i2 == i) {
                throw new Unexpected();
            }
            return this.json.substring(i, i2);
        }

        private String primitiveText() {
            skipWhitespace();
            // Numbers come back as their source text, so 1.0 stays "1.0".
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
         * Starts on the opening quote; a backslash skips the next char so an escaped quote does
         * not end the string.
         */
        private void skipString() {
            this.pos++;
            while (true) {
                char[] cArr = this.chars;
                int i = this.pos;
                this.pos = i + 1;
                char c = cArr[i];
                if (c == '\"') {
                    return;
                }
                if (c == '\\') {
                    this.pos++;
                }
            }
        }

        /**
         * Counts bracket depth without checking pairing; strings are skipped whole, so brackets
         * inside them do not count.
         */
        private void skipValue() {
            skipWhitespace();
            char c = this.chars[this.pos];
            if (c == '\"') {
                skipString();
                return;
            }
            if (c == '[' || c == '{') {
                int i = 0;
                while (true) {
                    char[] cArr = this.chars;
                    int i2 = this.pos;
                    this.pos = i2 + 1;
                    char c2 = cArr[i2];
                    if (c2 == '\"') {
                        // Rewinds so skipString starts on the quote.
                        this.pos = i2;
                        skipString();
                    } else if (c2 == ']' || c2 == '}') {
                        i--;
                    } else if (c2 == '[' || c2 == '{') {
                        i++;
                    }
                    if (i <= 0) {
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
                char[] cArr = this.chars;
                if (i >= cArr.length) {
                    return;
                }
                char c = cArr[i];
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                    return;
                }
                this.pos = i + 1;
            }
        }

        private String string() {
            StringBuilder sb;
            skipWhitespace();
            char[] cArr = this.chars;
            int i = this.pos;
            if (cArr[i] == '\"') {
                this.pos = i + 1;
                sb = null;
                while (true) {
                    int i2 = this.pos;
                    char c = this.chars[i2];
                    if (c == '\"') {
                        String substring = sb == null ? this.json.substring(i + 1, i2) : sb.toString();
                        this.pos++;
                        return substring;
                    } else if (c == '\\') {
                        // Copying only starts at the first escape; strings without escapes are
                        // taken as a substring.
                        if (sb == null) {
                            sb = new StringBuilder(this.json.substring(i + 1, i2));
                        }
                        char c2 = this.chars[this.pos + 1];
                        if (c2 != '\"' && c2 != '/' && c2 != '\\') {
                            if (c2 == 'b') {
                                sb.append('\b');
                            } else if (c2 == 'f') {
                                sb.append('\f');
                            } else if (c2 == 'n') {
                                sb.append('\n');
                            } else if (c2 == 'r') {
                                sb.append('\r');
                            } else if (c2 == 't') {
                                sb.append('\t');
                            } else if (c2 == 'u') {
                                String str = this.json;
                                int i3 = this.pos;
                                sb.append((char) Integer.parseInt(str.substring(i3 + 2, i3 + 6), 16));
                                this.pos += 4;
                            } else {
                                throw new Unexpected();
                            }
                        } else {
                            sb.append(c2);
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
                // An empty object is not a collection.
                if (consume('}')) {
                    return null;
                }
                String str = null;
                String str2 = null;
                ArrayList<String> arrayList = null;
                HashMap<String, Integer> hashMap2 = null;
                int i2 = -1;
                do {
                    String string = string();
                    expect(':');
                    if ("type".equals(string)) {
                        skipWhitespace();
                        // A non-string type is skipped and leaves the type null, which fails the
                        // final check.
                        str2 = this.chars[this.pos] == '\"' ? string() : null;
                        if (str2 == null) {
                            skipValue();
                        }
                    } else if ("features".equals(string)) {
                        // A second features member rejects the text.
                        if (str != null) {
                            return null;
                        }
                        expect('[');
                        // The head is everything up to and including '[', so earlier members stay
                        // verbatim.
                        str = this.json.substring(0, this.pos);
                        ArrayList<String> arrayList2 = new ArrayList<>();
                        HashMap<String, Integer> hashMap = new HashMap<>();
                        if (!consume(']')) {
                            do {
                                skipWhitespace();
                                int i = this.pos;
                                String featureId = featureId();
                                // Each feature is its exact source slice, without surrounding
                                // whitespace.
                                arrayList2.add(this.json.substring(i, this.pos));
                                if (featureId != null && !hashMap.containsKey(featureId)) {
                                    hashMap.put(featureId, Integer.valueOf(arrayList2.size() - 1));
                                }
                            } while (consume(','));
                            expect(']');
                        }
                        arrayList = arrayList2;
                        hashMap2 = hashMap;
                        // Index of the closing ']'; the tail runs from it to the end, keeping
                        // later members verbatim.
                        i2 = this.pos - 1;
                    } else {
                        skipValue();
                    }
                } while (consume(','));
                expect('}');
                skipWhitespace();
                // Rejects trailing text, a type other than FeatureCollection found anywhere in the
                // object, or no features array.
                if (this.pos != this.chars.length || !"FeatureCollection".equals(str2) || arrayList == null) {
                    return null;
                }
                return new FeatureCollectionText(str, this.json.substring(i2), arrayList, hashMap2);
            } catch (Unexpected | IndexOutOfBoundsException | NumberFormatException e) {
                return null;
            }
        }
    }

    public static final class Unexpected extends RuntimeException {
        public Unexpected() {
            // No message, cause, suppression or stack trace, which keeps it cheap to throw as
            // control flow.
            super(null, null, false, false);
        }
    }
}
