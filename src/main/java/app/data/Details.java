/*
 * Carries five strings (build hash, firmware info, MAC address, serial number and resource id),
 * all null until set. Each setter stores the value as given and returns this, so a Details can be
 * filled in one chained expression such as new Details().setSerialNumber(s).setMacAddress(m).
 */
package app.data;

public class Details {
    public Details(){
    }

    private String buildHash = null;


    private String firmwareInfo = null;


    private String macAddress = null;


    private String serialNumber = null;


    private String resourceId = null;

    public Details setBuildHash(String buildHash) {
this.buildHash = buildHash;
return this;
    }

    public Details setFirmwareInfo(String firmwareInfo) {
this.firmwareInfo = firmwareInfo;
return this;
    }

    public Details setMacAddress(String macAddress) {
this.macAddress = macAddress;
return this;
    }

    public Details setSerialNumber(String serialNumber) {
this.serialNumber = serialNumber;
return this;
    }

    public Details setResourceId(String resourceId) {
this.resourceId = resourceId;
return this;
    }

    public String getBuildHash() {
return buildHash;
  }

    public String getFirmwareInfo() {
return firmwareInfo;
  }

    public String getMacAddress() {
return macAddress;
  }

    public String getSerialNumber() {
return serialNumber;
  }

    public String getResourceId() {
return resourceId;
  }

}
