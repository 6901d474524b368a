package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Firebase Firestore SDK, which the package registry does not serve. Documents
 * added here are kept in memory, in the order they were added, and can be read back.
 */
public final class CollectionReference {
    private final List<Map<String, Object>> documents = Collections.synchronizedList(new ArrayList<>());

    CollectionReference() {
    }

    /**
     * Stores a copy of the data; a FieldValue.serverTimestamp() value becomes the time of storing.
     */
    public void add(Map<String, Object> data) {
        Map<String, Object> document = new HashMap<>(data);
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            if (entry.getValue() == FieldValue.serverTimestamp()) {
                entry.setValue(new Date());
            }
        }
        documents.add(Collections.unmodifiableMap(document));
    }

    /**
     * The documents added so far, oldest first.
     */
    public List<Map<String, Object>> getDocuments() {
        synchronized (documents) {
            return new ArrayList<>(documents);
        }
    }
}
