/*
 * Built from a service id string, an int array of characteristics and flags.
 */
package app.ble.model;

public class ServiceInfo {
    public ServiceInfo(String serviceId, int[] characteristics, int flags) {

    }
}
