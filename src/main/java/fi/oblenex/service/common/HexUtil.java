/*
 * Formats byte ranges as uppercase hex, either as one packed string or as a dump of 16-byte rows,
 * each led by its start offset as 8 hex digits.
 */
package fi.oblenex.service.common;

public class HexUtil
{
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String hexDump(byte[] data) {
        return hexDump(data, 0, data.length);
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    /**
     * Every 16 bytes a new row begins with "0x" and the offset of its first byte. A short last row
     * is padded with (16 - p) * 3 + 1 spaces: 4 bytes left gives 37. The range startAddr to
     * startAddr + totalLength must lie within data.
     */
    public static String hexDump(byte[] data, int startAddr, int totalLength) {
        StringBuilder out = new StringBuilder();
        byte[] line = new byte[16];
        out.append(intToHex(startAddr));
        byte b;
        int p = 0;
        for (int i = startAddr; i < startAddr + totalLength; ++i) {
            if (p == 16) {
                out.append(" ");
                out.append("\n0x");
                out.append(intToHex(i));
                p = 0;
            }
            b = data[i];
            out.append(" ");
            out.append(HEX_DIGITS[(b >>> 4) & 0x0F]);
            out.append(HEX_DIGITS[b & 0x0F]);

            //Store the byte of the current 16 byte block
            line[p] = b;
            p += 1;
        }
        //See if we didn't end on a 16 byte block
        if (p != 16) {
            //Space over to last text block
            for (int l = (16 - p) * 3 + 1, q=0; q<l; q++) {
                out.append(" ");
            }
        }

        return out.toString();
    }

    /**
     * Writes two chars per byte into a buffer sized totalLength * 2; the same range bounds as
     * hexDump apply.
     */
    public static String toHexString(byte[] data, int startAddr, int totalLength) {
        char[] buf = new char[totalLength * 2];
        byte b;
        for(int i=startAddr, p = 0; i < startAddr + totalLength; ++i) {
            b = data[i];
            buf[p++] = HEX_DIGITS[(b >>> 4) & 0x0F];
            buf[p++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    public static String intToHex(int n) {
        return toHexString(intToBytes(n));
    }

    /**
     * Big-endian, most significant byte first: 0x10 gives {0, 0, 0, 0x10}, which intToHex writes
     * as "00000010".
     */
    public static byte[] intToBytes(int v) {
        byte [] result = new byte[4];
        result[3] = (byte)(v & 0xFF);
        result[2] = (byte)((v >> 8) & 0xFF);
        result[1] = (byte)((v >> 16) & 0xFF);
        result[0] = (byte)((v >> 24) & 0xFF);
        return result;
    }
}
