/*
 * Describes one resource: its raw id bytes, descriptive and location strings, token metadata and a
 * list of Validity windows, each pairing a start and end time with a token. Setters return this
 * for chaining. The id enters as Base64 and is read back as bytes, Base64 or lowercase hex.
 * getToken and isValidAt both scan the windows for one that strictly contains a given time, and
 * getToken uses the current moment; toString reports both.
 */
package app.data;

import fi.oblenex.service.common.AppUtil;

import java.util.Date;
import java.util.List;

public class Resource {
    public Resource() {
    }

    /**
     * Raw id bytes, null until setResourceIdEncoded is called; each id getter derives its form
     * from these bytes.
     */
    private byte[] resourceId = null;


    private String description = null;


    private String keyProvider = null;


    private String additionalInfo = null;

    private String macAddress = null;
    private String serialNumber = null;

    public Resource setMacAddress(String macAddress) {
        // Only a non-null value with no colon goes through AppUtil.formatMacAddress; null and
        // values that already contain a colon are stored unchanged.
        if (null != macAddress && macAddress.indexOf(":") == -1) {
            this.macAddress = AppUtil.formatMacAddress(macAddress);
        } else {
            this.macAddress = macAddress;
        }
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public Resource setDescription(String description) {
        this.description = description;
        return this;
    }

    private String address = null;

    private String latitude = null;

    private String longitude = null;

    private boolean softToken = false;

    public Resource setResourceIdEncoded(String resourceId) {
        this.resourceId = AppUtil.decodeBase64(resourceId);
        return this;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this Resource's id.
     */
    public byte[] getResourceIdBytes() {
        return resourceId;
    }

    public String getResourceIdString() {
        if (this.resourceId == null) {
            return null;
        }
        return AppUtil.encodeBase64(this.resourceId);
    }

    public String getResourceIdHex() {
        if (this.resourceId == null) {
            return null;
        }
        // Lowercased, the same form that ResourceInfoImpl.getResourceIdHex produces.
        return AppUtil.toHexString(this.resourceId).toLowerCase();
    }

    public String getKeyProvider() {
        return keyProvider;
    }

    public Resource setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte[] getToken() {
        // Uses the moment of the call, so two calls can give different tokens when a window ends
        // between them; null when no window covers now.
        return getTokenAt(new Date());
    }
    private List<Validity> validities = null;

    private Token tokenInfo = null;

    public Token getTokenInfo() {
        return tokenInfo;
    }

    public Resource setTokenInfo(Token tokenInfo) {
        this.tokenInfo = tokenInfo;
        return this;
    }

    public List<Validity> getValidities()
    {
        return validities;
    }

    public boolean isSoftToken() {
        return softToken;
    }

    @Override
    public String toString() {
        // The validity and token lines are computed against the current time, so the text can
        // change from one call to the next.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Resource:\n");
        buffer.append("  IsValid: " + isValidAt(new Date()) );
        buffer.append("\n");
        buffer.append("  ResourceId: " + getResourceIdString() + " [" + getResourceIdHex() + "]\n");
        buffer.append("  Token: " + AppUtil.toHexString(this.getToken()));
        buffer.append("\n");
        buffer.append("  Description: " + description);
        buffer.append("\n");
        buffer.append("  KeyProvider: " + keyProvider);
        buffer.append("\n");
        buffer.append("  Additional Info: " + additionalInfo);
        buffer.append("\n");
        buffer.append("  MacAddress: " + macAddress);
        buffer.append("\n");
        buffer.append("  SerialNumber: " + serialNumber);
        buffer.append("\n");
        buffer.append("  Address: " + address);
        buffer.append("\n");
        buffer.append("  Latitude: " + latitude);
        buffer.append("\n");
        buffer.append("  Longitude: " + longitude);
        buffer.append("\n");
        buffer.append("  softToken: " + softToken);
        if (validities != null) {
            int i = 0;
            // Windows are numbered from 0 in list order, and each is printed with its start, its
            // end and its token in hex.
            for (Validity validity : validities) {
                buffer.append("\n");
                buffer.append("  Validity[" + i + "]:\n");
                buffer.append("    start time: " + validity.getStart() + "\n");
                buffer.append("    end time:   " + validity.getEnd() + "\n");
                buffer.append("    token: " + AppUtil.toHexString(validity.getToken()));
                i++;
            }
        } else {
            buffer.append("  Validity: null");
        }
        return buffer.toString();
    }

    public Resource setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
        return this;
    }

    public Resource setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public Resource setKeyProvider(String keyProvider) {
        this.keyProvider = keyProvider;
        return this;
    }

    /**
     * A window counts only when time is strictly after its start and strictly before its end: for
     * a 10:00–11:00 window, 10:30 is valid but 10:00 and 11:00 are not. Null validities give
     * false.
     */
    public boolean isValidAt(Date time) {
        if (validities == null) {
            return false;
        }
        for (Validity validity : validities) {
            if (validity.getStart().before(time) &&
                    validity.getEnd().after(time)) {
                return true;
            }
        }
        return false;
    }

    public Resource setLatitude(String latitude) {
        this.latitude = latitude;
        return this;
    }

    public Resource setLongitude(String longitude) {
        this.longitude = longitude;
        return this;
    }

    public Resource setSoftToken(boolean softToken) {
        this.softToken = softToken;
        return this;
    }

    /**
     * Uses the same strict test as isValidAt; when windows overlap, the token of the first
     * matching window in list order is returned, and null when none matches or validities is null.
     */
    public byte[] getTokenAt(Date time) {

        if (validities == null) {
            return null;
        }
        for (Validity validity : validities) {
            if (validity.getStart().before(time) &&
                    validity.getEnd().after(time)) {
                return validity.getToken();
            }
        }
        return null;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it alter validity
     * checks.
     */
    public Resource setValidities(List<Validity> validities) {
        this.validities = validities;
        return this;
    }

}
