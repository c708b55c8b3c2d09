/*
 * Keeps parameters in a map sorted by full name and tests whether a name lies under the tree's
 * path. The map is handed out live, so callers can fill and change the tree through it as well as
 * through setFullNameValue.
 */
package kasa.library;

import java.util.Map;
import java.util.TreeMap;

/**
 * Strom parametrov pod cestou, napr. "KASA.". Hodnoty su ulozene podla plneho nazvu
 * (cesta + nazov), ako v tabulke TN_PRM.
 */
public class TngPrmTree {

    private final String path;
    private final Map<String, String> map = new TreeMap<>();

    public TngPrmTree(String path) {
        // A null path becomes empty, and every non-null name starts with an empty path.
        this.path = path == null ? "" : path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Plny nazov -> hodnota; zmeny v mape menia strom.
     */
    public Map<String, String> getMap() {
        return map;
    }

    public void clear() {
        map.clear();
    }

    public void setFullNameValue(String fullName, String value) {
        map.put(fullName, value);
    }

    /**
     * Lezi parameter s plnym nazvom na ceste stromu?
     */
    public boolean isFullNameOnPath(String fullName) {
        // A plain prefix test: with path "KASA." the name "KASA.X" is on the path and "KASAX" is
        // not.
        return fullName != null && fullName.startsWith(path);
    }

    /**
     * Obsahuje strom parameter s plnym nazvom (aj mimo svojej cesty)?
     */
    public boolean existsFullNameGlobal(String fullName) {
        return map.containsKey(fullName);
    }
}
