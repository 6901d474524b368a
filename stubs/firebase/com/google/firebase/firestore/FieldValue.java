package com.google.firebase.firestore;

/**
 * Stand-in for the Firebase Firestore SDK, which the package registry does not serve. A sentinel
 * value that CollectionReference.add replaces with the time the document is stored.
 */
public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
