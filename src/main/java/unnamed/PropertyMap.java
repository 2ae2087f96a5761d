/*
 * Parses KEY=VALUE lines, from a file or a string array, into a Hashtable, serves lookups by key,
 * and compares and hashes maps by their contents.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 键值属性表：从 KEY=VALUE 格式的文件加载，忽略 # 开头的注释行
 */
public final class PropertyMap {
    private final Hashtable entries;

    public PropertyMap(String filename) {
        this(FileUtil.readLines(filename));
    }
    public PropertyMap(String[] content) {
        entries = new Hashtable(content.length);
        for (int i = 0; i < content.length; i++) {
            int eq;
            // Lines without '=' are skipped. Only the first '=' splits, so a value may contain
            // more '=' characters; the key and value are both trimmed.
            if ((eq = content[i].indexOf('=')) == -1) {
                continue;
            }
            String key;
            // Blank keys and keys starting with '#' are dropped. A repeated key keeps its last
            // value, because put replaces the earlier one.
            if ((key = content[i].substring(0, eq).trim()).length() > 0 && key.charAt(0) != '#') {
                entries.put(key, content[i].substring(eq + 1).trim());
            }
        }
    }

    private String[] keyArray() {
        Enumeration keys = entries.keys();
        String[] arr = new String[entries.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (String) keys.nextElement();
        }
        return arr;
    }

    public final String get(String key) {
        return (String) entries.get(key);
    }

    public final boolean equals(Object other) {
        if (other instanceof PropertyMap) {
            PropertyMap rhs = (PropertyMap) other;
            String[] myKeys = keyArray();
            // Equal sizes plus every key here matching in rhs mean the same key set. A key missing
            // from rhs makes rhs.get return null, and the comparison fails.
            if (myKeys.length != rhs.entries.size()) {
                return false;
            }
            for (int i = 0; i < myKeys.length; i++) {
                if (!get(myKeys[i]).equals(rhs.get(myKeys[i]))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // A sum of key^value hashes does not depend on enumeration order, so maps that are equal
        // hash alike.
        String[] keys = keyArray();
        int hash = 0;
        for (int i = 0; i < keys.length; i++) {
            hash += keys[i].hashCode() ^ get(keys[i]).hashCode();
        }
        return hash;
    }

    public final String toString() {
        return entries.toString();
    }
}
