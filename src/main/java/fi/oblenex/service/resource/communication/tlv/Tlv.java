/*
 * Tag-length-value items with a one-byte non-zero tag and a two-byte big-endian length. They can
 * be parsed from bytes or streams, re-encoded, and rendered as an indented debug tree. Parsing
 * reads items until the input is exhausted and throws on a truncated header or value. formatTree
 * tries to read each value as nested TLV and otherwise falls back to a hex and ASCII dump, showing
 * tag 0x25 values as dates.
 */
package fi.oblenex.service.resource.communication.tlv;

import fi.oblenex.service.common.HexUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Tlv {

   private byte tag = 0;
   private int length = 0;
   private byte[] value = null;

   /**
    * One shared static formatter, switched to UTC in the static block.
    */
   private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm z");

   public static final Map<Byte, String> TAG_NAMES = new HashMap<Byte, String>();

   static {
      TAG_NAMES.put((byte)0x01, "ResourceId");
      TAG_NAMES.put((byte)0x03, "BatteryCriticality");
      TAG_NAMES.put((byte)0x04, "Token");
      TAG_NAMES.put((byte)0x05, "NewEncryptionKey");
      TAG_NAMES.put((byte)0x06, "NewAuthenticationKey");
      TAG_NAMES.put((byte)0x07, "BlacklistedDesfireId");
      TAG_NAMES.put((byte)0x08, "BlacklistedFsaTokenId");
      TAG_NAMES.put((byte)0x09, "BlacklistVersion");
      TAG_NAMES.put((byte)0x11, "UserAuthKey");
      TAG_NAMES.put((byte)0x13, "TokenDelegationSpecifier");
      TAG_NAMES.put((byte)0x14, "TokenDelegationValue");
      TAG_NAMES.put((byte)0x15, "Challenge");
      TAG_NAMES.put((byte)0x16, "TokenId");
      TAG_NAMES.put((byte)0x20, "BuildHash");
      TAG_NAMES.put((byte)0x21, "SerialNumber");
      TAG_NAMES.put((byte)0x22, "Log");
      TAG_NAMES.put((byte)0x23, "BatteryAlarm");
      TAG_NAMES.put((byte)0x24, "FirmwareInfo");
      TAG_NAMES.put((byte)0x25, "Timestamp");
      TAG_NAMES.put((byte)0x26, "BleMacAddress");
      TAG_NAMES.put((byte)0x31, "KeyUpdate");
      TAG_NAMES.put((byte)0x32, "UpdateBlacklist");
      TAG_NAMES.put((byte)0x33, "AllLogRequest");
      TAG_NAMES.put((byte)0x34, "ResourceInfoRequest");
      TAG_NAMES.put((byte)0x35, "SetTime");
      TAG_NAMES.put((byte)0x36, "Desfire");
      TAG_NAMES.put((byte)0x37, "ResourceTimeRequest");
      TAG_NAMES.put((byte)0x38, "ResourceConfig");
      TAG_NAMES.put((byte)0x39, "BleConfig");
      TAG_NAMES.put((byte)0x40, "NewDesfireKey");
      TAG_NAMES.put((byte)0x41, "DesfireApplicationId");
      TAG_NAMES.put((byte)0x42, "BleTransmitPower");
      TAG_NAMES.put((byte)0x43, "UsageType");
      TAG_NAMES.put((byte)0x50, "AddId");
      TAG_NAMES.put((byte)0x51, "RemoveId");
      TAG_NAMES.put((byte)0x52, "ReplaceBlacklist");
      TAG_NAMES.put((byte)0x99, "ErrorNotification");
      TAG_NAMES.put((byte)0x60, "PinCodeSettingRequest");
      TAG_NAMES.put((byte)0x61, "TimeArraySchedule");
      TAG_NAMES.put((byte)0x62, "PinCodeArray");
      TAG_NAMES.put((byte)0x89, "DelegationConstraints");
      TAG_NAMES.put((byte)0x90, "CodeInConstraint");
      TAG_NAMES.put((byte)0xdd, "DeviceAuthenticator");
      TAG_NAMES.put((byte)0xde, "DelegationContainter");
      TAG_NAMES.put((byte)0xdf, "DelegationData");
      TAG_NAMES.put((byte)0xe0, "AuthenticationContainer");
      TAG_NAMES.put((byte)0xed, "AuthenticationChecksumImplicit");
      TAG_NAMES.put((byte)0xee, "AuthenticationChecksumExplicit");
      TAG_NAMES.put((byte)0xef, "AuthenticationData");
      TAG_NAMES.put((byte)0xf0, "EncoderContainer");
      TAG_NAMES.put((byte)0xfc, "EncoderInputData");
      TAG_NAMES.put((byte)0xfd, "EncoderPadding");
      TAG_NAMES.put((byte)0xfe, "EncoderIv");
      TAG_NAMES.put((byte)0xff, "EncodedData");

      DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
   }

   public Tlv(byte tag) {
      this.tag = tag;
      length = 0;
      value = new byte[0];
   }

   /**
    * encode sizes its output from length but copies value, so the two must agree.
    */
   public Tlv(byte tag, int length, byte[] value) {
      this.tag = tag;
      this.length = length;
      this.value = Arrays.copyOf(value, value.length);
   }

   public static List<Tlv> parse(byte[] bytes, int offset, int length) throws TlvException {
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes, offset, length);
      return parseStream(stream);
   }

   /**
    * Stops at the end of the stream; empty input gives an empty list.
    */
   public static List<Tlv> parseStream(InputStream stream) throws TlvException {
      List<Tlv> tlvs = new LinkedList<Tlv>();
      while (true) {
         Tlv tlv = readTlv(stream);
         if (tlv == null) {
            break;
         } else { tlvs.add(tlv); }
      }
      return tlvs;
   }

   public static List<Tlv> parseAll(byte[] bytes) throws TlvException {
      return parse(bytes, 0, bytes.length);
   }

   /**
    * Parse errors are returned as text instead of being thrown.
    */
   public static String decodeToString(byte[] bytes) {
      try {
         StringBuffer buffer = new StringBuffer();
         InputStream stream = new ByteArrayInputStream(bytes);
         List<Tlv> tlvs = parseStream(stream);
         for (Tlv tlv : tlvs) {
            buffer.append(tlv.toString());
         }
         return buffer.toString();
      } catch (TlvException ex) {
         return "Error: decoding error: " + ex.getMessage();
      }
   }

   public byte getTag() {
      return tag;
   }

   @Override
   public String toString() {
      return formatTree("");
   }

   public static String toAscii(byte[] data) {
      return asciiString(data, 0, data.length);
   }

   public int getLength() {
      return length;
   }

   /**
    * Returns null at end of input and needs at least 3 header bytes. For example, 01 00 02 AB CD
    * gives tag 0x01, length 2, value AB CD. A value shorter than its declared length throws.
    */
   public static Tlv readTlv(InputStream stream) throws TlvException {
      try {
         if (stream.available() == 0)
            return null;
         if (stream.available() < 3)
            throw new TlvException("TLV data too short");
         byte tag = (byte)(stream.read() & 0xff);
         if (tag == 0)
            throw new TlvException("Bad TLV type: " + tag);
         int length = ((stream.read() & 0xff) << 8) | ((stream.read() & 0xff));
         if (length == 0)
            return new Tlv(tag);
         if (stream.available() < length)
            throw new TlvException("TLV length too big, not enough data");
         byte[] value = new byte[length];
         stream.read(value);
         return new Tlv(tag, length, value);
      } catch (IOException ex) {
         throw new TlvException("TLV error: " + ex.getMessage());
      }
   }

   /**
    * Writes the tag, the length's high byte, its low byte, then the value; for example, tag 0x15
    * with 2 bytes gives 15 00 02 followed by those bytes.
    */
   public byte[] encode() {
      byte[] encoded = new byte[length + 3];
      encoded[0] = tag;
      encoded[1] = (byte)(((length >> 8) & 255) & 255);
      encoded[2] = (byte)((length & 255) & 255);
      System.arraycopy(value, 0, encoded, 3, value.length);
      return encoded;
   }

   private static String asciiString(byte[] data, int offset, int length) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < length; i++) {
         byte c = data[offset + i];
         if (isPrintable(c)) {
            builder.append((char)c);
         } else {
            builder.append('.');
         }
      }
      return builder.toString();
   }

   private String formatDates(byte[] value) {
      // Reads three 4-byte fields. copyOfRange pads a short line with zeros, and zero fields print
      // as empty strings.
      byte[] dateBytes1 = Arrays.copyOfRange(value, 0, 4);
      byte[] dateBytes2 = Arrays.copyOfRange(value, 4, 8);
      byte[] dateBytes3 = Arrays.copyOfRange(value, 8, 12);
      return formatTimestamp(dateBytes1) + ", " + formatTimestamp(dateBytes2) + ", " + formatTimestamp(dateBytes3);
   }

   /**
    * Returns a copy, so callers cannot change the stored value.
    */
   public byte[] getValue() {
      return Arrays.copyOf(value, value.length);
   }

   /**
    * If the whole value parses as TLV, only the nested items are shown, each indented three more
    * spaces; an empty value shows just the header line. Otherwise the value is dumped 16 bytes per
    * line.
    */
   public String formatTree(String indent) {
      String typeName = TAG_NAMES.get(getTag());
      if (typeName == null) {
         typeName = "Unknown TLV type";
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append(indent);
      buffer.append(String.format("%02X %04X", getTag(), getLength()));
      buffer.append("                              # ");
      buffer.append(typeName);
      buffer.append("[");
      buffer.append(getLength());
      buffer.append("]\n");
      try {
         List<Tlv> subItems = Tlv.parseAll(getValue());
         for (Tlv subItem : subItems) {
            buffer.append(subItem.formatTree(indent + "   "));
         }
         return buffer.toString();
      } catch (TlvException skip) {
      }
      try {
         InputStream stream = new ByteArrayInputStream(getValue());
         int length = stream.available();
         while (length > 0) {
            byte[] data;
            if (length > 16) {
               data = new byte[16];
            } else {
               data = new byte[length];
            }
            stream.read(data);
            String hex = HexUtil.toHexString(data);
            // Adds two spaces for each byte short of 17 so the # column stays in place on short
            // lines.
            for (int i = data.length; i < 17; ++i) {
               hex += "  ";
            }
            buffer.append(indent);
            buffer.append("   ");
            buffer.append(hex);
            buffer.append("# ");
            // Timestamp rows show up to three 4-byte dates per 16-byte line.
            if (getTag() != 0x25) { // Timestamp tag
               buffer.append(toAscii(data));
            } else {
               buffer.append(formatDates(data));
            }
            buffer.append("\n");
            length = stream.available();
         }
      } catch (IOException skip) {
      }
      return buffer.toString();
   }

   private static boolean isPrintable(byte c) {
      // The space character, control bytes and bytes from 0x7F up print as '.'.
      return (c > 0x20 && c < 0x7f);
   }

   /**
    * Big-endian unsigned count of minutes added to a fixed base instant; for example, 00 00 00 3C
    * adds 60 minutes. Zero means unset and prints nothing.
    */
   private static String formatTimestamp(byte[] data) {
      long value = 0;
      for (int i = 0; i < data.length; ++i)
         value += (data[i] & 0xffL) << (8 * (data.length-1-i));
      if (value == 0)
         return "";
      Date itsTime = new Date(946684800000L + 60000L * value);
      return DATE_FORMAT.format(itsTime);
   }

}
