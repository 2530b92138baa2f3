/*
 * Loads an image asset as a Bitmap, choosing between the plain file and copies in sibling folders
 * named like "2x" or "1.5x" by how close they are to a requested pixel ratio. load lists the
 * folder to build a ratio-to-path map, bestRatio picks one key, and the chosen file is decoded.
 * Its density is set only when scaled variants were found.
 */
package org.maplibre.maplibregl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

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
     * Matches a whole folder name such as "3x" or "1.5x"; group 1 is the number.
     */
    private static final Pattern VARIANT_FOLDER = Pattern.compile("(\\d+(\\.\\d*)?)x");

    private AssetIcons() {
    }

    // Below 2x the next higher ratio is taken; from 2x on the nearest one.
    public static float bestRatio(NavigableSet<Float> ratios, float target) {
        // An exact match wins; otherwise the neighbours below and above the target decide.
        if (ratios.contains(Float.valueOf(target))) {
            return target;
        }
        Float lower = ratios.lower(Float.valueOf(target));
        Float higher = ratios.higher(Float.valueOf(target));
        if (lower != null && higher != null) {
            // Example with ratios {1, 3}: target 1.5 returns 3, so a small target is never served
            // a lower-resolution image.
            if (target < 2.0f) {
                return higher.floatValue();
            }
            // Example with ratios {2, 3}: the midpoint is 2.5, so target 2.5 keeps 2 and target
            // 2.6 takes 3.
            if (target > (lower.floatValue() + higher.floatValue()) / 2.0f) {
                lower = higher;
            }
        } else if (lower == null) {
            return higher.floatValue();
        }
        return lower.floatValue();
    }

    private static List<String> list(AssetManager assetManager, String folder) {
        try {
            String[] list = assetManager.list(folder);
            // A failed or null listing counts as an empty folder, so load simply finds no
            // candidates there.
            return list == null ? Collections.emptyList() : Arrays.asList(list);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    public static Bitmap load(AssetManager assetManager, String path, float ratio) {
        String folder;
        String variantFolder;
        boolean hasVariants = false;
        // Splits at the last '/'; without one, the folder is the asset root and the
        // whole path is the file name.
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            folder = "";
        } else {
            folder = path.substring(0, slash);
        }
        String fileName = path.substring(slash + 1);
        TreeMap<Float, String> pathsByRatio = new TreeMap<>();
        List<String> names = list(assetManager, folder);
        // The plain file counts as ratio 1; a "1x" variant folder found later replaces it under
        // the same key.
        if (names.contains(fileName)) {
            pathsByRatio.put(Float.valueOf(1.0f), path);
        }
        Iterator<String> it = names.iterator();
        while (true) {
            boolean isVariant = true;
            if (!it.hasNext()) {
                break;
            }
            String next = it.next();
            Matcher matcher = VARIANT_FOLDER.matcher(next);
            if (folder.isEmpty()) {
                variantFolder = next;
            } else {
                variantFolder = folder + "/" + next;
            }
            // Entries that are not ratio folders, and ratio folders without the file, are skipped.
            if (!matcher.matches() || !list(assetManager, variantFolder).contains(fileName)) {
                isVariant = false;
            }
            if (isVariant) {
                float variantRatio = Float.parseFloat(matcher.group(1));
                // A ratio such as "0x" is dropped, so the density below is never zero.
                if (variantRatio <= 0.0f) {
                    isVariant = false;
                }
                if (isVariant) {
                    pathsByRatio.put(Float.valueOf(variantRatio), variantFolder + "/" + fileName);
                    hasVariants = true;
                }
            }
        }
        if (pathsByRatio.isEmpty()) {
            return null;
        }
        float bestRatio = bestRatio(pathsByRatio.navigableKeySet(), ratio);
        try {
            InputStream stream = assetManager.open(pathsByRatio.get(Float.valueOf(bestRatio)));
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap != null && hasVariants) {
                    // Example: picking 2x gives density round(2 * 160) = 320, so Android scales
                    // the bitmap by its ratio; without variants the decoder's default density
                    // stays.
                    bitmap.setDensity(Math.round(bestRatio * DisplayMetrics.DENSITY_DEFAULT));
                }
                if (stream != null) {
                    stream.close();
                }
                return bitmap;
            } catch (Throwable th) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
        } catch (IOException e) {
            // Open or close failures give null, as does an empty candidate map; a failed decode
            // returns BitmapFactory's null.
            return null;
        }
    }
}
