/*
 * Collects the values a resource reports and serves them through the ResourceInfo interface.
 * Fluent setters fill the fields; most byte-array setters copy their input, and the resource time
 * arrives as four bytes that are converted to a Date. Error notifications are kept as a set of
 * unsigned codes and returned as bytes, and reset clears them and may drop the result code.
 * toString summarizes everything and prints byte arrays in hex.
 */
package app.resourceinfo;

import fi.oblenex.service.common.AppUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResourceInfoImpl implements ResourceInfo {

    /**
     * Compared with "NFC" and "BLE" by isNfc and isBle; any other value, including null, makes
     * both false.
     */
    private String resourceType = null;

    private byte[] buildHash = null;

    private byte[] batteryAlarm = null;

    private byte[] serialNumber = null;

    private byte[] firmwareInfo = null;

    /**
     * Stays -1 until setBatteryLevel is called.
     */
    private int batteryLevel = -1;

    private byte[] resourceId = null;

    private Date resourceTime = null;

    /**
     * Used as a set: keys are codes 0 to 255 and every value is true, so a repeated code is stored
     * once.
     */
    private Map<Integer, Boolean> errorNotifications = new HashMap<>();

    private String macAddress = null;

    private byte[] resultCode = null;

    private List<byte[]> resourceLogs = new LinkedList<>();

    private int statusCode = 0;

    @Override
    public byte[] getResultCode() {
        // Returns a copy, so callers cannot alter the stored result code.
        return resultCode == null ? null : Arrays.copyOf(resultCode, resultCode.length);
    }

    @Override
    public List<byte[]> getResourceLogs() {
        // Returns the live list, so additions or removals by the caller change this object's logs.
        return resourceLogs;
    }

    @Override
    public boolean isNfc() {
        return "NFC".equals(resourceType);
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public byte[] getErrorNotifications() {
        // Gives null rather than an empty array when no notification has been added.
        if (errorNotifications.size() == 0) {
            return null;
        }
        byte[] b = new byte[errorNotifications.size()];
        Iterator<Integer> it = errorNotifications.keySet().iterator();
        // Order follows HashMap iteration, not the order in which codes were added; byteValue
        // turns a code such as 245 back into the byte 0xF5.
        for (int i = 0; i < errorNotifications.size(); i++) {
            b[i] = it.next().byteValue();
        }
        return b;
    }

    @Override
    public boolean isBle() {
        return "BLE".equals(resourceType);
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getSerialNumberString() {
        if (getSerialNumber() == null) {
            return null;
        }
        // Uses Base64, unlike toString, which prints the serial number in hex.
        return AppUtil.toBase64String(getSerialNumber());
    }

    @Override
    public byte[] getBatteryAlarm() {
        return batteryAlarm;
    }

    @Override
    public String getResourceIdHex() {
        if (resourceId == null) {
            return null;
        }
        return AppUtil.toHexString(resourceId).toLowerCase();
    }

    @Override
    public byte[] getSerialNumber() {
        return serialNumber;
    }

    @Override
    public Date getResourceTime() {
        return resourceTime;
    }

    @Override
    public String getResourceId() {
        if (resourceId == null) {
            return null;
        }
        return AppUtil.encodeBase64(resourceId);
    }

    @Override
    public byte[] getFirmwareInfo() {
        return firmwareInfo;
    }

    @Override
    public void reset() {
        // Logs, ids, time and battery fields are left as they are.
        errorNotifications.clear();
        // A result code is kept only when its first byte is 0xF5
        if (resultCode == null || resultCode[0] != (byte) 0xf5) {
            resultCode = null;
        }
    }

    @Override
    public byte[] getResourceIdBytes() {
        // Returns a copy, unlike getBuildHash, getSerialNumber and getFirmwareInfo, which hand out
        // the stored arrays.
        return resourceId == null ? null : Arrays.copyOf(resourceId, resourceId.length);

    }

    @Override
    public byte[] getBuildHash() {
        return buildHash;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ResourceInfo:\n");
        buffer.append("  ResourceType: " + resourceType + "\n");
        buffer.append("  ResourceId: " + getResourceId() + " [" + getResourceIdHex() + "]\n");
        buffer.append("  MacAddress: " + macAddress + "\n");
        buffer.append("  BuildHash: " + AppUtil.toHexString(buildHash) + "\n");
        buffer.append("  FirmwareInfo: " + AppUtil.toHexString(firmwareInfo) + "\n");
        buffer.append("  SerialNumber: " + AppUtil.toHexString(serialNumber) + "\n");
        if (resourceTime != null) {
            buffer.append("  ResourceTime: " + AppUtil.DATE_FORMAT.format(resourceTime) + "\n");
        } else {
            buffer.append("  ResourceTime: null\n");
        }
        buffer.append("  BatteryLevel: " + batteryLevel + "\n");
        buffer.append("  BatteryAlarm: " + AppUtil.toHexString(batteryAlarm) + "\n");
        if (resourceLogs.size() > 0) {
            for (int i = 0; i < resourceLogs.size(); i++) {
                buffer.append("  ResourceLog[" + i + "]: " + AppUtil.toHexString(resourceLogs.get(i)) + "\n");
            }
        } else {
            buffer.append("  ResourceLog: none\n");
        }

        // Takes the bytes from getErrorNotifications; for the rest of this method the local name
        // hides the map field.
        byte[] errorNotifications = getErrorNotifications();
        if (errorNotifications != null) {
            for (int i = 0; i < errorNotifications.length; i++) {
                // Each code is shown as two uppercase hex digits, for example F5.
                buffer.append("  ErrorNotification[" + i + "]: "
                    + String.format("%02X", errorNotifications[i]) + "\n");
            }
        }

        buffer.append("  ResultCode: " + AppUtil.toHexString(resultCode) + "\n");
        buffer.append("  StatusCode: " + statusCode);
        return buffer.toString();
    }

    public ResourceInfoImpl setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    /**
     * Stored by reference, unlike setBuildHash and the other array setters, which copy.
     */
    public ResourceInfoImpl setBatteryAlarm(byte[] batteryAlarm) {
        this.batteryAlarm = batteryAlarm;
        return this;
    }

    public ResourceInfoImpl setBuildHash(byte[] buildHash) {
        if (buildHash == null) {
            this.buildHash = null;
        } else {
            this.buildHash = Arrays.copyOf(buildHash, buildHash.length);
        }
        return this;
    }

    public ResourceInfoImpl setResourceId(byte[] resourceId) {

        if (resourceId == null) {
            this.resourceId = null;
        } else {
            this.resourceId = Arrays.copyOf(resourceId, resourceId.length);
        }
        return this;
    }

    public ResourceInfoImpl setResourceTime(byte[] bytes) {
        if (bytes == null) {
            this.resourceTime = null;
        } else {
            // copyOf pads a shorter array with trailing zeros and cuts a longer one to four bytes:
            // {0x01} becomes 01 00 00 00, which reads as 16777216 minutes.
            byte[] ba = Arrays.copyOf(bytes, 4);

            // Big-endian count of minutes since 2000-01-01T00:00:00Z
            long minutes = 0l;
            for (int i = 0; i < ba.length; i++) {
                // Each byte is masked to 0–255 and shifted into place with the first byte highest:
                // 00 00 00 3C gives 60 minutes, which is one hour past the 2000 epoch.
                minutes += ((((long) ba[i]) & 0xFFl) << (8 * (ba.length - 1 - i)));
            }
            this.resourceTime = new Date(946684800000L + (1000 * 60 * minutes));
        }
        return this;
    }

    public ResourceInfoImpl setResultCode(byte[] resultCode) {
        if (resultCode == null) {
            this.resultCode = null;
        } else {
            this.resultCode = Arrays.copyOf(resultCode, resultCode.length);
        }
        return this;
    }

    /**
     * Inserts a colon after every two characters: AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF.
     */
    private String formatMacAddress(String address) {
        if (address == null) {
            return null;
        }
        // A colon at index 1 or later marks the address as already formatted; a string that starts
        // with a colon is not treated that way.
        if (address.indexOf(":") > 0) {
            return address;
        }
        StringBuffer buff = new StringBuffer();
        buff.append(address.substring(0, 2));

        for (int i = 2; i < address.length(); i = i + 2) {
            buff.append(":");
            buff.append(address.substring(i, i + 2));
        }
        return buff.toString();

    }

    public ResourceInfoImpl setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }

    public ResourceInfoImpl setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ResourceInfoImpl setSerialNumber(byte[] serialNumber) {

        if (serialNumber == null) {
            this.serialNumber = null;
        } else {
            this.serialNumber = Arrays.copyOf(serialNumber, serialNumber.length);
        }
        return this;
    }

    public ResourceInfoImpl setMacAddress(String macAddress) {
        // Formats through the private formatMacAddress, not through AppUtil.formatMacAddress as
        // Resource does.
        this.macAddress = formatMacAddress(macAddress);
        return this;
    }

    public ResourceInfoImpl addResourceLog(byte[] resourceLog) {
        // Null logs are skipped; others are appended in call order and kept without copying.
        if (resourceLog != null) {
            this.resourceLogs.add(resourceLog);
        }
        return this;
    }

    public ResourceInfoImpl addErrorNotification(byte[] errorNotification) {
        // Only the first byte is used, masked so that 0xF5 becomes 245 rather than -11; adding the
        // same code twice leaves one entry.
        int i = 0x0FF & errorNotification[0];
        errorNotifications.put(i, true);
        return this;
    }

    public ResourceInfoImpl setFirmwareInfo(byte[] firmwareInfo) {
        if (firmwareInfo == null) {
            this.firmwareInfo = null;
        } else {
            this.firmwareInfo = Arrays.copyOf(firmwareInfo, firmwareInfo.length);
        }
        return this;
    }
}
