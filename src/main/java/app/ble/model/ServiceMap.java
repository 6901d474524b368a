/*
 * Holds ServiceInfo entries in a public string-keyed map.
 */
package app.ble.model;

import java.util.HashMap;

public class ServiceMap {
    public HashMap<String, ServiceInfo> services;
}
