/*
 * Defines read access to what a resource reports: ids, serial number, firmware and build data, MAC
 * address, time, battery state, logs, error notifications, result and status codes, and a reset
 * operation.
 */
package app.resourceinfo;

import java.util.Date;
import java.util.List;

public interface ResourceInfo {
    byte[] getResultCode();
    List<byte[]> getResourceLogs();
    boolean isNfc();
    int getBatteryLevel();
    byte[] getErrorNotifications();
    boolean isBle();
    String getMacAddress();
    int getStatusCode();
    String getSerialNumberString();
    byte[] getBatteryAlarm();
    String getResourceIdHex();
    byte[] getSerialNumber();
    Date getResourceTime();
    String getResourceId();
    byte[] getFirmwareInfo();
    void reset();

    byte[] getResourceIdBytes();
    byte[] getBuildHash();
}
