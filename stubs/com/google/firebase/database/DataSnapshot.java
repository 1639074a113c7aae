// Stand-in for Firebase Realtime Database: the value at one path of the tree (Long, Double,
// String, Boolean, Map, List or null).
package com.google.firebase.database;

import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            if (v instanceof Map) {
                v = ((Map<?, ?>) v).get(key);
            } else if (v instanceof List && key.matches("\\d{1,9}") && Integer.parseInt(key) < ((List<?>) v).size()) {
                v = ((List<?>) v).get(Integer.parseInt(key));
            } else {
                v = null;
            }
        }
        return new DataSnapshot(v);
    }

    public Object getValue() {
        return value;
    }
}
