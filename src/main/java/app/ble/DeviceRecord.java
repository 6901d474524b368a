/*
 * Holds the fields of one known BLE device as stored in the device database, plus an optional
 * typed payload and its DeviceDefinition handler. Records are made through create or forAddress,
 * filled in through setters, and turned into a live BleDevice by toDevice through the factory they
 * carry. DeviceManager.saveDevice fills one from a connected device's config and writes its fields
 * into a ble_device row.
 */
package app.ble;

import com.quarirex.bledevicelib.requestresponse.RequestResponseDevice;
import com.quarirex.toolbox.DeviceDefinition;

import java.util.Date;

public class DeviceRecord<T> {

    private String address;
    private Date lastConnectDate;
    private String advertisedName;

    private String modelName;
    private int pairingState;
    private String productLine;
    private String firmwareVersion;
    private String description;
    private String hardwareRevision;
    private String serialNumber;
    private String provisioningLabel;
    private boolean dirty = false;
    /**
     * Defaults to "0", the value DeviceManager.parseScanResult also uses for a device without a
     * PTI code.
     */
    private String ptiCode = "0";

    private String uuidString;
    private String categories;
    private String features;
    /**
     * Defaults to "0", matching the value saveDevice stores when a device has no unique id.
     * saveDevice looks up existing rows by address together with this id.
     */
    private String uniqueId = "0";

    private String imageName;
    private String userLabel;
    /**
     * Boxed so it can stay null; DeviceManager.saveDevice sets it only for a
     * RequestResponseDevice.
     */
    private Boolean provisioned;

    /**
     * Tokens whose authKey and authToken saveDevice writes to the provisioning columns when they
     * are present.
     */
    private RequestResponseDevice.ProvisioningTokens provisioningTokens;

    /**
     * Caller-owned value; this class only stores it and returns it.
     */
    private T payload;

    private boolean archived = false;

    /**
     * Typed to the same T as payload, so a handler and its payload agree on type.
     */
    private DeviceDefinition<T> handler = null;

    /**
     * Builds a live device from a record; toDevice calls it with the record itself.
     */
    public interface DeviceFactory {
        BleDevice createDevice(DeviceRecord<?> record);
    }

    /**
     * Not final: setFactory can replace it, including with null.
     */
    private DeviceFactory factory;

    /**
     * Private, so every record comes from create or forAddress and starts with a factory.
     */
    private DeviceRecord(DeviceFactory factory) {
        this.factory = factory;
    }

    public static DeviceRecord create(DeviceFactory factory) {
        return new DeviceRecord(factory);
    }

    /**
     * Uses DeviceFactories.DEFAULT, so toDevice on such a record builds with the default factory;
     * all other fields keep their defaults until set.
     */
    public static DeviceRecord forAddress(String address) {
        DeviceRecord item = new DeviceRecord(DeviceFactories.DEFAULT);
        item.setAddress(address);
        return item;
    }

    public String getUuidString() {
        return uuidString;
    }

    public String getAdvertisedName() {
        return advertisedName;
    }

    public String getAddress() {
        return address;
    }

    public String getCategories() {
        return categories;
    }

    public T getPayload() {
        return payload;
    }

    public DeviceDefinition<T> getHandler() {
        return handler;
    }

    public int getPairingState() {
        return pairingState;
    }

    public String getImageName() {
        return imageName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setProvisioningLabel(String provisioningLabel) {
        this.provisioningLabel = provisioningLabel;
    }

    public String getProvisioningLabel() {
        return provisioningLabel;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public void setProvisioned(Boolean provisioned) {
        this.provisioned = provisioned;
    }

    public void setFactory(DeviceFactory factory) {
        this.factory = factory;
    }

    /**
     * If setFactory has set the factory to null, this throws a RuntimeException reporting the
     * device as destroyed instead of building a device.
     */
    public BleDevice toDevice() {
        if (factory != null) {
            return factory.createDevice(this);
        } else {
            throw new RuntimeException("Device has been destroyed");
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public void setAdvertisedName(String advertisedName) {
        this.advertisedName = advertisedName;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    public void setHandler(DeviceDefinition<T> handler) {
        this.handler = handler;
    }

    @Override
    public String toString() {
        // Joins the fields with colons and prints unset ones as "null"; a record with only its
        // address set prints the address followed by ":null:null:null".
        return address + ":" + modelName + ":" + userLabel + ":" + serialNumber;
    }

    public void setCreateDate(Date createDate) {

    }

    public void setRetries(int connectionsRetries) {
    }

    public void setTimeout(long connectionsTimeout) {
    }

    public void setPtiCode(String ptiCode) {
        this.ptiCode = ptiCode;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setPairingState(int pairingState) {
        this.pairingState = pairingState;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPtiCode() {
        return ptiCode;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Returns null when never set, so callers that unbox the result must check for null first.
     */
    public Boolean isProvisioned() {
        return provisioned;
    }

    public void setUpdateDate(Date updateDate) {
    }

    public void setUserLabel(String userLabel) {
        this.userLabel = userLabel;
    }

    public String getUserLabel() {
        return userLabel;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getProductLine() {
        return productLine;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public Date getLastConnectDate() {
        return lastConnectDate;
    }

    public void setLastConnectDate(Date lastConnectDate) {
        this.lastConnectDate = lastConnectDate;
    }

    public void setProvisioningTokens(RequestResponseDevice.ProvisioningTokens provisioningTokens) {
        this.provisioningTokens = provisioningTokens;
    }

    public RequestResponseDevice.ProvisioningTokens getProvisioningTokens() {
        return provisioningTokens;
    }
}
