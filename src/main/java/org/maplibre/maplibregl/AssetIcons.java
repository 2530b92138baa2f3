package org.maplibre.maplibregl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AssetIcons {
    /**
     * Matches folder names such as "2x" or "1.5x"; group 1 holds the ratio text.
     */
    private static final Pattern VARIANT_FOLDER = Pattern.compile("(\\d+(\\.\\d*)?)x");

    private AssetIcons() {
    }

    // Below 2x the next higher ratio is taken; from 2x on the nearest one.
    public static float bestRatio(NavigableSet<Float> navigableSet, float f) {
        // The set must not be empty: with no neighbours the unboxing below fails.
        if (navigableSet.contains(Float.valueOf(f))) {
            return f;
        }
        Float lower = navigableSet.lower(Float.valueOf(f));
        Float higher = navigableSet.higher(Float.valueOf(f));
        if (lower != null && higher != null) {
            if (f < 2.0f) {
                return higher.floatValue();
            }
            // Past the midpoint the higher one wins, e.g. {1, 3} with 2.5: midpoint 2, so 3;
            // exactly 2 keeps 1.
            if (f > (lower.floatValue() + higher.floatValue()) / 2.0f) {
                lower = higher;
            }
        } else if (lower == null) {
            return higher.floatValue();
        }
        return lower.floatValue();
    }

    /**
     * A missing or unreadable directory lists as empty, so lookups simply find nothing.
     */
    private static List<String> list(AssetManager assetManager, String str) {
        try {
            String[] list = assetManager.list(str);
            return list == null ? Collections.emptyList() : Arrays.asList(list);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    public static Bitmap load(AssetManager assetManager, String str, float f) {
        String substring;
        String substring2;
        boolean z = false;
        // Splits at the last '/' (char 47); without one, the folder is the asset root and the
        // whole path is the file name.
        int lastIndexOf = str.lastIndexOf(47);
        if (lastIndexOf < 0) {
            substring = "";
        } else {
            substring = str.substring(0, lastIndexOf);
        }
        String substring3 = str.substring(lastIndexOf + 1);
        TreeMap treeMap = new TreeMap();
        List<String> names = list(assetManager, substring);
        if (names.contains(substring3)) {
            // The plain file counts as ratio 1.
            treeMap.put(Float.valueOf(1.0f), str);
        }
        Iterator<String> it = names.iterator();
        while (true) {
            boolean z2 = true;
            if (!it.hasNext()) {
                break;
            }
            String next = it.next();
            Matcher matcher = VARIANT_FOLDER.matcher(next);
            if (substring.isEmpty()) {
                substring2 = next;
            } else {
                substring2 = substring + "/" + next;
            }
            // A candidate folder needs a ratio name and must hold a file of the same name.
            if (!matcher.matches() || !list(assetManager, substring2).contains(substring3)) {
                z2 = false;
            }
            if (z2) {
                float parseFloat = Float.parseFloat(matcher.group(1));
                // A zero ratio is skipped, since it would give density 0.
                if (parseFloat <= 0.0f) {
                    z2 = false;
                }
                if (z2) {
                    treeMap.put(Float.valueOf(parseFloat), substring2 + "/" + substring3);
                    // Density is only set once a variant folder exists, so a lone plain file keeps
                    // the decoder's default.
                    z = true;
                }
            }
        }
        // Null when neither the plain file nor any variant exists.
        if (treeMap.isEmpty()) {
            return null;
        }
        float bestRatio = bestRatio(treeMap.navigableKeySet(), f);
        try {
            InputStream open = assetManager.open((String) treeMap.get(Float.valueOf(bestRatio)));
            try {
                Bitmap decodeStream = BitmapFactory.decodeStream(open);
                if (decodeStream != null && z) {
                    // 160 dpi per unit ratio: 2x gives 320, 1.5x gives 240.
                    decodeStream.setDensity(Math.round(bestRatio * 160.0f));
                }
                if (open != null) {
                    open.close();
                }
                return decodeStream;
            } catch (Throwable th) {
                if (open != null) {
                    try {
                        open.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
        } catch (IOException e) {
            return null;
        }
    }
}
