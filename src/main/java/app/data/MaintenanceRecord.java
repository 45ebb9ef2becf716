/*
 * Carries one lock's maintenance report as plain strings: battery alarm and level, event log,
 * delivery status, resource id, serial number and error response. Nothing here parses or validates
 * them.
 */
package app.data;

/**
 * Seven independent string fields, all null until set. Each setter returns this so values chain in
 * one expression. Nothing checks that any field was filled before use.
 */
public class MaintenanceRecord {
    public MaintenanceRecord(){
    }

    /**
     * Every field is a String even where the value reads as a number or flag, such as battery
     * level; no conversion or range check happens in this class.
     */
    private String batteryAlarm = null;


    private String batteryLevel = null;


    private String eventLog = null;


    private String deliveryStatus = null;


    private String resourceId = null;


    private String errorResponse = null;


    private String serialNumber = null;

    public String getBatteryAlarm() {
return batteryAlarm;
  }

    public String getBatteryLevel() {
return batteryLevel;
  }

    public String getEventLog() {
return eventLog;
  }

    /**
     * A record can be built in one chain, such as new
     * MaintenanceRecord().setResourceId(id).setBatteryLevel(level). Calling a setter again
     * overwrites the earlier value, and passing null clears it.
     */
    public MaintenanceRecord setDeliveryStatus(String deliveryStatus) {
this.deliveryStatus = deliveryStatus;
return this;
    }

    public String getResourceId() {
return resourceId;
  }

    public MaintenanceRecord setErrorResponse(String errorResponse) {
this.errorResponse = errorResponse;
return this;
    }

    public MaintenanceRecord setSerialNumber(String serialNumber) {
this.serialNumber = serialNumber;
return this;
    }

    public MaintenanceRecord setBatteryAlarm(String batteryAlarm) {
this.batteryAlarm = batteryAlarm;
return this;
    }

    public MaintenanceRecord setBatteryLevel(String batteryLevel) {
this.batteryLevel = batteryLevel;
return this;
    }

    public MaintenanceRecord setEventLog(String eventLog) {
this.eventLog = eventLog;
return this;
    }

    public String getDeliveryStatus() {
return deliveryStatus;
  }

    public MaintenanceRecord setResourceId(String resourceId) {
this.resourceId = resourceId;
return this;
    }

    public String getSerialNumber() {
return serialNumber;
  }

    public String getErrorResponse() {
return errorResponse;
  }

}
