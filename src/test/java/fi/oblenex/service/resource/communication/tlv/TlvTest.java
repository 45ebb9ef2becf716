/*
 * Tests the Tlv wire form (one tag byte, a two-byte length with the high byte first, then the
 * value) by encoding and parsing it back. It also checks that malformed input fails with
 * TlvException, and that ChunkedInputStream packs whole encoded TLVs into frames of a set size.
 */
package fi.oblenex.service.resource.communication.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class TlvTest {

   /**
    * Joins the encodings of the given TLVs back to back, which is the layout parseAll reads as a
    * sequence.
    */
   private static byte[] concat(Tlv... tlvs) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (Tlv tlv : tlvs) {
         out.write(tlv.encode());
      }
      return out.toByteArray();
   }

   @Test
   public void encodesAndParsesBackIncludingNestedAndEmptyValues() throws Exception {
      Tlv challenge = new Tlv((byte)0x15, 4, new byte[] {1, 2, 3, 4});
      Tlv container = new Tlv((byte)0xe0, 7, challenge.encode());
      byte[] bytes = concat(container, new Tlv((byte)0x33));

      // The container's 7 value bytes are the challenge's own encoding: 3 header bytes plus 4
      // value bytes. The tag-only Tlv encodes with length 0 and no value.
      assertArrayEquals(new byte[] {(byte)0xe0, 0, 7, 0x15, 0, 4, 1, 2, 3, 4, 0x33, 0, 0}, bytes);
      List<Tlv> parsed = Tlv.parseAll(bytes);
      assertEquals(2, parsed.size());
      assertEquals((byte)0xe0, parsed.get(0).getTag());
      List<Tlv> inner = Tlv.parseAll(parsed.get(0).getValue());
      assertArrayEquals(new byte[] {1, 2, 3, 4}, inner.get(0).getValue());
      assertEquals(0, parsed.get(1).getLength());
      assertTrue(parsed.get(0).toString().contains("AuthenticationContainer"));
   }

   @Test
   public void rejectsTruncatedAndZeroTagData() {
      byte[][] bad = {
            {0x15, 0, 5, 1, 2},  // length larger than the data
            {0x15, 0},           // header cut short
            {0x00, 0, 0},        // tag 0 is not a TLV
      };
      for (byte[] data : bad) {
         try {
            Tlv.parseAll(data);
            fail("parsed " + data.length + " bad bytes");
         } catch (TlvException expected) {
         }
      }
   }

   @Test
   public void chunksKeepWholeTlvsWithinTheFrameSize() throws Exception {
      Tlv a = new Tlv((byte)0x21, 4, new byte[] {1, 2, 3, 4});
      Tlv b = new Tlv((byte)0x22, 6, new byte[] {5, 6, 7, 8, 9, 10});
      Tlv big = new Tlv((byte)0x24, 20, new byte[20]);
      ChunkedInputStream stream = new ChunkedInputStream(concat(a, b, big), true, 16);

      // a (7 bytes) and b (9 bytes) fill one 16-byte frame; big alone is larger than a frame and
      // goes whole in a frame of its own.
      assertEquals(16, stream.available());
      byte[] first = new byte[16];
      assertEquals(16, stream.read(first));
      assertArrayEquals(concat(a, b), first);
      // The remaining frame is the big TLV's 3 header bytes plus its 20 value bytes, so 23, read
      // in one go into a larger buffer.
      assertEquals(23, stream.available());
      byte[] second = new byte[64];
      assertEquals(23, stream.read(second));
      assertEquals(0, stream.available());
      assertEquals(-1, stream.read());
   }
}
