/*
 * Plain holder pairing a UUID string with a name; its public fields are unchecked.
 */
package app.ble.model;

public class Attribute {
    public String uuid;

    public String name;
}
