/*
 * Describes a service by UUID and name, with its characteristics and descriptors held in
 * string-keyed maps.
 */
package app.ble.model;

import java.util.HashMap;

public class ServiceDefinition {
    public String uuid;
    public String name;
    public HashMap<String, Attribute> characteristics;
    public HashMap<String, Attribute> descriptors;
}
