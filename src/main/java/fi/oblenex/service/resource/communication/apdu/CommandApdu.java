/*
 * Read-only view over a copied short-form command APDU (CLA, INS, P1, P2, then an optional length
 * byte and data), along with the SELECT AID and the two status words the handler sends.
 */
package fi.oblenex.service.resource.communication.apdu;

import java.util.Arrays;

public class CommandApdu {

    // AID expected in the data of the SELECT command
    public static final byte[] selectAid = {'f', 'l', 'e', 'f', 's', 'a'};

    /**
     * Status words 9000 (success) and 6900 (error), written as signed bytes.
     */
    public static final byte[] SW_OK = {-112, 0};
    public static final byte[] SW_ERROR = {105, 0};

    private byte[] bytes = null;

    public CommandApdu(byte[] commandApdu) {
        bytes = commandApdu.clone();
    }

    public static byte[] getSelectAid() {
        return selectAid;
    }

    public byte getIns() {
        return bytes[1];
    }

    public byte[] getData() {
        // For example, 00 02 00 00 03 AA BB CC yields AA BB CC; an Lc larger than the array is
        // padded with zeros by copyOfRange.
        if (getDataLength() > 0) {
            return Arrays.copyOfRange(bytes, 5, getDataLength() + 5);
        }
        return new byte[0];
    }

    public int getDataLength() {
        if (bytes.length > 4) {
            // Masked to the range 0..255 so a byte such as 0xF0 reads as 240.
            return bytes[4] & 255;
        }
        return 0;
    }

    public byte getP1() {
        return bytes[2];
    }

    public byte getP2() {
        return bytes[3];
    }

}
