/*
 * Splits a TLV-encoded reply into chunks made of whole TLV items and serves reads one chunk at a
 * time. The overridden available() and read methods use only the chunk list, never the buffer
 * passed to the superclass. available() reports only the current chunk's remaining bytes, which
 * ApduHandler sends as the 61 xx length. A read never crosses a chunk boundary, and a chunk is
 * dropped once it is empty. Input that does not parse as TLV throws TlvException from the
 * constructor.
 */
package fi.oblenex.service.resource.communication.tlv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ChunkedInputStream extends ByteArrayInputStream {

   private List<ByteArrayInputStream> chunks = null;
   private int chunkSize = 0;

   public ChunkedInputStream(byte[] buf, boolean includeEncoding, int maxChunkSize) throws TlvException {
      super(buf);
      chunkSize = maxChunkSize;
      splitIntoChunks(buf);
   }

   /**
    * Packs items greedily: with chunkSize 240 and items of 100, 100 and 50 bytes, the chunks hold
    * 200 and 50 bytes. An item larger than chunkSize always ends up in a chunk by itself.
    */
   private void splitIntoChunks(byte[] buf) throws TlvException {
      try {
         List<Tlv> tlvs = Tlv.parseAll(buf);
         chunks = new LinkedList<ByteArrayInputStream>();
         Iterator<Tlv> iter = tlvs.iterator();
         ByteArrayOutputStream chunk = new ByteArrayOutputStream();
         while (iter.hasNext()) {
            Tlv tlv = iter.next();
            byte[] encoded = tlv.encode();
            if (chunk.size() + encoded.length > chunkSize) {
               if (chunk.size() == 0) {
                  chunk.write(encoded);
                  chunks.add(new ByteArrayInputStream(chunk.toByteArray()));
                  chunk = new ByteArrayOutputStream();
               } else {
                  ByteArrayInputStream stream = new ByteArrayInputStream(chunk.toByteArray());
                  chunks.add(stream);
                  chunk = new ByteArrayOutputStream();
                  chunk.write(encoded);
               }
            } else {
               chunk.write(encoded);
            }
         }
         if (chunk.size() > 0) {
            chunks.add(new ByteArrayInputStream(chunk.toByteArray()));
         }
      } catch (IOException ex) {
         throw new TlvException(ex.getMessage());
      }
   }

   @Override
   public int available() {
      // Returns 0 once all chunks are consumed, and also for empty input.
      if (chunks.size() > 0) {
         return chunks.get(0).available();
      } else { return 0; }
   }

   @Override
   public int read() {
      if (chunks.size() > 0) {
         ByteArrayInputStream stream = chunks.get(0);
         int value = stream.read();
         // Removing the drained chunk makes available() report the next one.
         if (stream.available() == 0) {
            chunks.remove(0);
         }
         return value;
      } else { return -1; }
   }

   @Override
   public int read(byte[] destination) {
      return read(destination, 0, destination.length);
   }

   @Override
   public int read(byte[] destination, int offset, int maxRead) {
      if (chunks.size() > 0) {
         ByteArrayInputStream chunk = chunks.get(0);
         // Reads at most the current chunk, so the caller can get fewer bytes than maxRead.
         int count = chunk.read(destination, offset, maxRead);
         if (chunk.available() == 0) {
            chunks.remove(0);
         }
         return count;
      } else { return -1; }
   }

}
