/*
 * Serialises MapLibre Features to GeoJSON text, writing ids that look like numbers as unquoted
 * JSON numbers unless the marker property asks for a string id; the marker itself is left out of
 * the output.
 */
package org.maplibre.maplibregl;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.maplibre.geojson.Feature;

final class FeatureJson {
    /**
     * A property that, with any value, keeps the id a JSON string.
     */
    static final String STRING_ID_MARKER = "maplibre_gl:string_id";
    private static final Pattern INTEGER_ID = Pattern.compile("-?(0|[1-9][0-9]*)");
    private static final Pattern DECIMAL_ID = Pattern.compile("-?(0|[1-9][0-9]*)\\.[0-9]+");

    private FeatureJson() {
    }

    /**
     * Returns canonical number text, or null to keep the id a string. Examples: "-0" becomes "0"
     * and "1.50" becomes "1.5"; "1e5" and "007" match neither pattern, and an integer outside long
     * range gives null.
     */
    private static String number(String id) {
        if (INTEGER_ID.matcher(id).matches()) {
            try {
                return Long.toString(Long.parseLong(id));
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (DECIMAL_ID.matcher(id).matches()) {
            double value = Double.parseDouble(id);
            if (Double.isInfinite(value)) {
                return null;
            }
            return Double.toString(value);
        } else {
            return null;
        }
    }

    public static String of(Feature feature) {
        String numericId;
        String id = feature.id();
        JsonObject properties = feature.properties() == null ? null : feature.properties().deepCopy();
        // Removes the marker from a copy of the properties before any serialisation, so the
        // caller's feature keeps it.
        boolean stringId = properties != null && properties.remove(STRING_ID_MARKER) != null;
        if (id != null) {
            if (stringId) {
                numericId = null;
            } else {
                numericId = number(id);
            }
            // Reached for numeric ids and for the empty id; the empty id is dropped rather than
            // written as an empty string.
            if (numericId != null || id.isEmpty()) {
                String json = Feature.fromGeometry(feature.geometry(), properties, null, feature.bbox()).toJson();
                if (numericId == null) {
                    return json;
                }
                // Numeric ids are written unquoted in front of the remaining feature JSON.
                StringBuilder sb = new StringBuilder("{\"id\":").append(numericId).append(",");
                // Example: id "42" with {"type":"Feature",...} gives
                // {"id":42,"type":"Feature",...}, the id and comma taking the place of the leading
                // brace.
                sb.append(json.substring(1));

                return sb.toString();
            }
        }
        return Feature.fromGeometry(feature.geometry(), properties, id, feature.bbox()).toJson();
    }

    public static List<String> of(List<Feature> features) {
        // A null list gives an empty list; output order follows the input.
        ArrayList<String> jsons = new ArrayList<>();
        if (features != null) {
            Iterator<Feature> it = features.iterator();
            while (it.hasNext()) {
                jsons.add(of(it.next()));
            }
        }
        return jsons;
    }
}
