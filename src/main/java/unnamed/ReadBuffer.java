/*
 * Decompresses a gzip stream on demand, as an InputStream. The constructor consumes the gzip
 * header. Each read drains outBuffer and calls inflateChunk when it runs dry. inflateChunk is a
 * state machine over DEFLATE blocks: it pulls bits into the shared bitBuffer through refillBits
 * and readBits and decodes with trees built by DeflateHelper. It writes every output byte both to
 * outBuffer and to a 32768-byte circular window that back-references copy from. Produced bytes are
 * passed to Crc32.update and counted, and both results are compared with the gzip trailer after
 * the last block.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that decompresses gzip data read from another stream.
 */
public final class ReadBuffer extends InputStream {
   private InputStream input;
   // [0] holds the buffered bits, [1] the number of valid bits
   private long[] bitBuffer;
   /**
    * Decode tree for literal/length symbols, rebuilt at each compressed block header; its 1152
    * shorts hold 576 two-entry nodes.
    */
   private short[] literalTree;
   /**
    * Decode tree for distance symbols, with room for 64 nodes.
    */
   private short[] distanceTree;
   // 0 = read block header, 1 = inside block, 2 = read trailer, 3 = finished
   private byte state;
   /**
    * outBuffer[bufferPos, bufferEnd) holds decoded bytes not yet returned to the caller.
    */
   private int bufferPos;
   /**
    * Scratch space for up to seven input bytes per refill.
    */
   private byte[] inputBytes;
   /**
    * Set once the input returns -1, after which refillBits reads no more.
    */
   private boolean eof;
   /**
    * Bytes of the current stored block not yet copied; while this is positive, bytes come straight
    * from input rather than through bitBuffer.
    */
   private int storedRemaining;
   /**
    * Taken from the header bit of the current block; it decides whether the block's end leads to
    * the trailer or to another header.
    */
   private boolean lastBlock;
   /**
    * Result of the trailer check; once state is 3 and this is false, every inflateChunk call
    * throws.
    */
   private boolean checksumValid;
   /**
    * Slots, in the order the header lists them, that receive the 3-bit lengths of the code-length
    * alphabet.
    */
   private static final int[] codeLengthOrder;
   /**
    * Symbol values for the code-length tree, one per index.
    */
   private static final int[] symbolOrder;
   /**
    * Number of bytes produced so far, compared with the size in the trailer.
    */
   private long totalOut;
   /**
    * Holds the last 32768 output bytes; positions wrap through & 0x7fff.
    */
   private byte[] window;
   private int windowPos;
   /**
    * Decoded bytes awaiting read; its size minus the 300-byte margin kept by inflateChunk bounds
    * how much one call decodes.
    */
   private byte[] outBuffer;
   private int bufferEnd;
   /**
    * Where this call's new bytes begin in outBuffer, so that only they are added to crc and
    * totalOut.
    */
   private int blockStart;
   /**
    * Running value carried across calls to Crc32.update.
    */
   private int crc;
   /**
    * 0 for stored, 1 for fixed codes and 2 for dynamic codes, as read from the block header.
    */
   private int blockType;

   /**
    * Reads past the gzip header right away, so input that does not start with one fails here with
    * an IOException.
    */
   public ReadBuffer(InputStream input) throws IOException {
      this.input = input;
      this.state = 0;
      this.bitBuffer = new long[2];
      this.literalTree = new short[1152];
      this.distanceTree = new short[128];
      this.window = new byte[32768];
      this.outBuffer = new byte[1324];
      this.inputBytes = new byte[8];
      DeflateHelper.skipGzipHeader(input);
   }

   /**
    * Closes the wrapped stream and drops the buffer references.
    */
   public final void close() throws IOException {
      this.input.close();
      this.bitBuffer = null;
      this.literalTree = null;
      this.distanceTree = null;
      this.window = null;
      this.outBuffer = null;
      this.inputBytes = null;
   }

   /**
    * Decodes more whenever fewer than outBuffer.length - 300 (1024) bytes are waiting, then
    * reports the buffered count, so calling this can consume input.
    */
   public final int available() throws IOException {
      if (this.bufferEnd - this.bufferPos < this.outBuffer.length - 300) {
          this.inflateChunk();
      }
      return this.bufferEnd - this.bufferPos;
   }

   /**
    * Skips by reading one byte at a time and returns fewer than count if the data ends first.
    */
   public final long skip(long count) throws IOException {
      long remaining;
      for (remaining = count; remaining > 0L && this.read() >= 0; --remaining) {
      }

      return count - remaining;
   }

   /**
    * Decodes a new chunk only once every buffered byte has been returned; if the buffer is still
    * empty afterwards, the stream has ended.
    */
   public final int read() throws IOException {
      if (this.bufferEnd - this.bufferPos == 0) {
         this.inflateChunk();
      }

      if (this.bufferEnd - this.bufferPos != 0) {
         // Adding 256 and masking turns the signed byte into 0 to 255; for example, -1 becomes
         // 255.
         return this.outBuffer[this.bufferPos++] + 256 & 255;
      } else {
         return -1;
      }
   }

   public final int read(byte[] buffer) throws IOException {
      return this.read(buffer, 0, buffer.length);
   }

   /**
    * The last bounds test catches offset + length overflowing int.
    */
   public final int read(byte[] buffer, int offset, int length) throws IOException {
      if (buffer == null) {
         throw new NullPointerException();
      } else if (offset < 0 || offset > buffer.length || length < 0 || offset + length > buffer.length || offset + length < 0) {
         throw new IndexOutOfBoundsException();
      } else if (length == 0) {
         return 0;
      } else {
         int firstByte;
         // An error or end of data on the first byte reaches the caller; an error after that ends
         // the loop instead.
         if ((firstByte = this.read()) == -1) {
            return -1;
         } else {
            buffer[offset] = (byte)firstByte;
            int count = 1;

            try {
               int nextByte;
               for (; count < length; ++count) {
                  if ((nextByte = this.read()) == -1) {
                     break;
                  }

                  if (buffer != null) {
                     buffer[offset + count] = (byte)nextByte;
                  }
               }
            } catch (IOException ignored) {
               // return the bytes read so far
            }

            return count;
         }
      }
   }

   /**
    * Copies length bytes out of the circular window from start, splitting into two copies when the
    * range passes the window's end. For example, start 32760 with length 10 takes 8 bytes from the
    * tail and 2 from the head.
    */
   private void copyFromWindow(int start, int length, byte[] dest, int destOffset) {
      if (start + length < this.window.length) {
         System.arraycopy(this.window, start, dest, destOffset + 0, length);
      } else {
         System.arraycopy(this.window, start, dest, destOffset + 0, this.window.length - start);
         System.arraycopy(this.window, 0, dest, this.window.length - start + destOffset, length - (this.window.length - start));
      }

   }

   /**
    * Mirrors copyFromWindow: writes src into the window at start and wraps past the end the same
    * way.
    */
   private void copyToWindow(int start, int length, byte[] src, int srcOffset) {
      if (length + start < this.window.length) {
         System.arraycopy(src, srcOffset, this.window, start, length);
      } else {
         System.arraycopy(src, srcOffset, this.window, start, this.window.length - start);
         System.arraycopy(src, srcOffset + (this.window.length - start), this.window, 0, length - (this.window.length - start));
      }

   }

   /**
    * Decodes until 300 or fewer bytes of outBuffer are free, the input bits run out, or the
    * trailer has been checked. Each pass handles the current state: 0 parses a block header and
    * builds trees, 1 produces output from the block, and 2 checks the trailer. State and bitBuffer
    * persist between calls, so one block may span many calls.
    */
   private void inflateChunk() throws IOException {
      // a failed trailer check is reported again on every later call
      if (this.state == 3 && !this.checksumValid) {
         throw new IOException();
      }
      byte[] windowBytes = this.window;
      // move the unread bytes to the start of the output buffer
      System.arraycopy(this.outBuffer, this.bufferPos, this.outBuffer, 0, this.bufferEnd - this.bufferPos);
      this.bufferEnd -= this.bufferPos;
      this.bufferPos = 0;
      // Bytes from here on are new in this call and feed the CRC and length at the end.
      this.blockStart = this.bufferEnd;
      // Inside a stored block, bytes are read raw from input, so the bit buffer is topped up only
      // outside one.
      if (this.storedRemaining == 0 && this.bitBuffer[1] < 15L) {
          this.refillBits();
      }

      // The 300-byte margin leaves room for the longest output of a single step, a match of at
      // most 258 bytes.
      while(this.outBuffer.length - this.bufferEnd > 300 && (this.bitBuffer[1] > 0L || this.storedRemaining > 0) && this.state != 3) {
         if (this.state == 0) {
            // Tables are fresh for each header; only the trees built from them are kept in fields.
            byte[] literalLengths = new byte[286];
            byte[] distanceLengths = new byte[30];
            byte[] codeLengthLengths = new byte[19];
            int[] distanceCodes = new int[30];
            int[] distanceSymbols = new int[30];
            int[] literalCodes = new int[286];
            int[] literalSymbols = new int[286];
            int[] codeLengthCodes = new int[19];
            short[] codeLengthTree = new short[76];
            // One header bit marks the last block and two bits give the type; type 3 is invalid.
            this.lastBlock = this.readBits(1L) == 1;
            this.blockType = this.readBits(2L);
            if (this.blockType == 3) {
               throw new IOException();
            }

            if (this.blockType == 1) {
               DeflateHelper.initFixedTables(literalCodes, literalLengths, distanceCodes, distanceLengths);

               // Identity symbols make each leaf's value equal its symbol number.
               for(int i = 0; i < 286; ++i) {
                  literalSymbols[i] = i;
               }

               for(int i = 0; i < 30; ++i) {
                  distanceSymbols[i] = i;
               }

               DeflateHelper.buildDecodeTree(literalCodes, literalLengths, literalSymbols, this.literalTree);
               DeflateHelper.buildDecodeTree(distanceCodes, distanceLengths, distanceSymbols, this.distanceTree);
            } else if (this.blockType == 2) {
               // These counts announce 257-288 literal/length lengths, 1-32 distance lengths and
               // 4-19 code-length lengths. Counts that overflow the 286- and 30-entry arrays are
               // rejected.
               int literalCount = this.readBits(5L);
               int distanceCount = this.readBits(5L);
               int codeLengthCount = this.readBits(4L);
               if (literalCount + 257 > literalLengths.length || distanceCount + 1 > distanceLengths.length) {
                  throw new IOException();
               }

               // Each 3-bit length goes to the slot given by codeLengthOrder; slots not listed
               // stay 0.
               for(int i = 0; i < codeLengthCount + 4; ++i) {
                  codeLengthLengths[codeLengthOrder[i]] = (byte)this.readBits(3L);
               }

               // Builds the tree that decodes the run-length-coded lengths of the other two
               // alphabets.
               DeflateHelper.assignCodes(codeLengthCodes, codeLengthLengths);
               DeflateHelper.reverseCodes(codeLengthCodes, codeLengthLengths);
               DeflateHelper.buildDecodeTree(codeLengthCodes, codeLengthLengths, symbolOrder, codeLengthTree);

               int index;
               for(index = 0; index < literalLengths.length; ++index) {
                  literalLengths[index] = 0;
               }

               for(index = 0; index < distanceLengths.length; ++index) {
                  distanceLengths[index] = 0;
               }

               // codeLength carries over between iterations because symbol 16 repeats it; before
               // any length has been read it is 0.
               byte codeLength = 0;
               index = 0;

               // Literal and distance lengths form one sequence, so a run may cross from the first
               // into the second.
               while(index < literalCount + 257 + distanceCount + 1) {
                  if (this.bitBuffer[1] < 15L) {
                     this.refillBits();
                  }

                  int symbol = DeflateHelper.decodeSymbol(this.bitBuffer, codeLengthTree);
                  int repeatCount = symbol;
                  // Symbols 0 to 15 are a single length; symbol 16 gives 3 to 6 copies.
                  if (symbol < 16) {
                     codeLength = (byte)symbol;
                     repeatCount = 1;
                  } else if (symbol == 16) {
                     // repeat the previous length
                     repeatCount = 3 + this.readBits(2L);
                  } else if (symbol == 17) {
                     // Symbol 17 gives 3 to 10 zero lengths.
                     codeLength = 0;
                     repeatCount = 3 + this.readBits(3L);
                  } else if (symbol == 18) {
                     // Symbol 18 gives 11 to 138 zero lengths.
                     codeLength = 0;
                     repeatCount = 11 + this.readBits(7L);
                  }

                  // A run that passes the declared total is rejected as corrupt.
                  if (index + repeatCount > literalCount + 257 + distanceCount + 1) {
                     throw new IOException();
                  }

                  for(int repeated = 0; repeated < repeatCount; ++index) {
                     if (index < literalCount + 257) {
                        literalLengths[index] = codeLength;
                     } else {
                        distanceLengths[index - (literalCount + 257)] = codeLength;
                     }

                     ++repeated;
                  }
               }

               // Both dynamic alphabets go through the same steps as the code-length tree:
               // canonical codes, bit reversal, then the tree.
               DeflateHelper.assignCodes(literalCodes, literalLengths);

               for(int i = 0; i < literalSymbols.length; ++i) {
                  literalSymbols[i] = i;
               }

               DeflateHelper.reverseCodes(literalCodes, literalLengths);
               DeflateHelper.buildDecodeTree(literalCodes, literalLengths, literalSymbols, this.literalTree);

               for(int i = 0; i < distanceSymbols.length; ++i) {
                  distanceSymbols[i] = i;
               }

               DeflateHelper.assignCodes(distanceCodes, distanceLengths);
               DeflateHelper.reverseCodes(distanceCodes, distanceLengths);
               DeflateHelper.buildDecodeTree(distanceCodes, distanceLengths, distanceSymbols, this.distanceTree);
            } else {
               // stored block: skip to the byte boundary and read LEN / NLEN
               this.readBits(this.bitBuffer[1] & 7L);
               // LEN is read low byte first.
               this.storedRemaining = this.readBits(8L) | this.readBits(8L) << 8;
               if (this.bitBuffer[1] < 15L) {
                  this.refillBits();
               }

               int complement = this.readBits(8L) | this.readBits(8L) << 8;
               // NLEN must be the ones' complement of LEN, so the two sum to 0xFFFF; for example,
               // LEN 5 needs NLEN 65530.
               if (this.storedRemaining + complement != '\uffff') {
                  throw new IOException();
               }

               // Bytes already pulled into the bit buffer belong to the block, so they are emitted
               // first. After alignment the bit count is a multiple of 8, because refills add
               // whole bytes.
               while(this.bitBuffer[1] != 0L && this.storedRemaining > 0) {
                  int value = this.readBits(8L);
                  windowBytes[this.windowPos] = (byte)value;
                  this.windowPos = this.windowPos + 1 & '\u7fff';
                  this.outBuffer[this.bufferEnd] = (byte)value;
                  ++this.bufferEnd;
                  --this.storedRemaining;
               }
            }

            // Stored blocks continue in state 1 with the rest of their bytes.
            this.state = 1;
         }

         if (this.state == 1) {
            if (this.blockType == 0) {
               if (this.storedRemaining > 0) {
                  int toRead;
                  // Reads no more than the block has left and the buffer can take; a short read
                  // leaves the rest for the next pass.
                  if (this.outBuffer.length - this.bufferEnd > this.storedRemaining) {
                    toRead = this.storedRemaining;
                  } else {
                    toRead = this.outBuffer.length - this.bufferEnd;
                  }

                  int read = this.input.read(this.outBuffer, this.bufferEnd, toRead);
                  // Input that ends inside a stored block is an error.
                  if (read < 0) {
                     throw new IOException();
                  }
                  // Stored bytes also go into the window so that later matches can reference them.
                  this.copyToWindow(this.windowPos, read, this.outBuffer, this.bufferEnd);
                  this.bufferEnd += read;
                  this.windowPos = this.windowPos + read & '\u7fff';
                  this.storedRemaining -= read;
               } else {
                  if (this.lastBlock) {
                      this.state = 2;
                  } else {
                      this.state = 0;
                  }

                  // The bit buffer emptied while bytes were read raw, so it is refilled before the
                  // next header or the trailer.
                  if (this.bitBuffer[1] < 15L) {
                      this.refillBits();
                  }
               }
            } else {
               if (this.bitBuffer[1] < 15L) {
                   this.refillBits();
               }

               int symbol;
               // Below 256 is a literal byte, 256 ends the block, and 257-285 start a match.
               if ((symbol = DeflateHelper.decodeSymbol(this.bitBuffer, this.literalTree)) < 256) {
                  windowBytes[this.windowPos] = (byte)symbol;
                  this.windowPos = this.windowPos + 1 & '\u7fff';
                  this.outBuffer[this.bufferEnd] = (byte)symbol;
                  ++this.bufferEnd;
               } else if (symbol != 256) {
                  if (symbol > 285) {
                     throw new IOException();
                  }

                  // The match length is the extra bits plus the base from lengthTable; for
                  // example, symbol 266 reads 1 bit and adds 13, giving 13 or 14.
                  int length = this.readBits(DeflateHelper.lengthTable[symbol - 257 << 1]) + DeflateHelper.lengthTable[(symbol - 257 << 1) + 1];
                  if (this.bitBuffer[1] < 15L) {
                      this.refillBits();
                  }

                  int distanceSymbol = DeflateHelper.decodeSymbol(this.bitBuffer, this.distanceTree);
                  // Rejects distance symbols beyond the 30 pairs in distanceTable.
                  if (distanceSymbol < 0 || (distanceSymbol << 1) + 1 >= DeflateHelper.distanceTable.length) {
                     throw new IOException();
                  }
                  int distance = this.readBits(DeflateHelper.distanceTable[distanceSymbol << 1]) + DeflateHelper.distanceTable[(distanceSymbol << 1) + 1];
                  // The source lies distance bytes behind windowPos and is wrapped into the window
                  // when negative.
                  int start = this.windowPos - distance;
                  int copyStart = start + (start < 0 ? windowBytes.length : 0);
                  // Source and destination overlap when length exceeds distance. The match is
                  // therefore written as whole periods of distance bytes, each copied from the
                  // same start, followed by one partial period. For example, distance 3 with
                  // length 8 gives 2 full copies and then 2 bytes. Re-reading the first period
                  // each time repeats the pattern without reading bytes not yet written.
                  int fullCopies = length / distance;
                  length -= distance * fullCopies;

                  for(int copy = 0; copy < fullCopies; ++copy) {
                     this.copyFromWindow(copyStart, distance, this.outBuffer, this.bufferEnd);
                     this.copyToWindow(this.windowPos, distance, this.outBuffer, this.bufferEnd);
                     this.bufferEnd += distance;
                     this.windowPos = this.windowPos + distance & '\u7fff';
                  }

                  // The partial period; length may be 0 here.
                  this.copyFromWindow(copyStart, length, this.outBuffer, this.bufferEnd);
                  this.copyToWindow(this.windowPos, length, this.outBuffer, this.bufferEnd);
                  this.bufferEnd += length;
                  this.windowPos = this.windowPos + length & '\u7fff';
               } else if (this.lastBlock) {
                   this.state = 2;
               } else {
                   this.state = 0;
               }

               if (this.bitBuffer[1] < 15L) {
                   this.refillBits();
               }
            }
         }

         if (this.state == 2) {
             // gzip trailer: CRC32 followed by the uncompressed size
             this.state = 3;
             // This call's bytes are tallied now, because the update after the loop is skipped
             // once state is 3.
             this.totalOut += this.bufferEnd - this.blockStart;
             this.crc = Crc32.update(this.outBuffer, this.crc, this.blockStart, this.bufferEnd - this.blockStart);
             // The trailer starts on a byte boundary.
             this.readBits(this.bitBuffer[1] & 7L);
             // Both trailer fields are 32-bit little-endian: first the CRC, then the size.
             int expectedCrc = this.readBits(8L) | this.readBits(8L) << 8 | this.readBits(8L) << 16 | this.readBits(8L) << 24;
             int expectedSize = this.readBits(8L) | this.readBits(8L) << 8 | this.readBits(8L) << 16 | this.readBits(8L) << 24;
             this.checksumValid = expectedSize == this.totalOut;
             this.checksumValid &= this.crc == expectedCrc;
             if (!this.checksumValid) {
                throw new IOException();
             }
         }
      }

      // On a normal exit, this call's bytes are added to the running CRC and count.
      if (this.state != 3) {
          this.totalOut += this.bufferEnd - this.blockStart;
          this.crc = Crc32.update(this.outBuffer, this.crc, this.blockStart, this.bufferEnd - this.blockStart);
      }
   }

   /**
    * Takes count bits from the low end of bitBuffer, refilling first if too few are held. A count
    * of 0 returns 0 without touching the buffer, as for codes with no extra bits or an already
    * aligned buffer. With buffer 0b1011 and count 3, it returns 3 and leaves 0b1.
    */
   private int readBits(long count) throws IOException {
      if (count == 0L) {
         return 0;
      } else {
         if (this.bitBuffer[1] < count) {
             this.refillBits();
         }

         int bits = (int)(this.bitBuffer[0] & (long)((1 << (int)count) - 1));
         this.bitBuffer[0] >>>= (int)count;
         this.bitBuffer[1] -= count;
         return bits;
      }
   }

   /**
    * Appends whole input bytes above the bits already held until at least 56 are buffered. Asking
    * for 7 - held/8 bytes keeps the total within 64 bits; for example, with 55 bits held it asks
    * for 1 byte, reaching 63.
    */
   private void refillBits() throws IOException {
      // a short read is followed by another until the bytes asked for are in or the input ends
      while (!this.eof && this.bitBuffer[1] < 56L) {
         int wanted = (int)(7L - this.bitBuffer[1] / 8L);
         int read;
         // At the end of input, read is -1, so the copy loop below does nothing.
         if ((read = this.input.read(this.inputBytes, 0, wanted)) == -1) {
            this.eof = true;
         }

         for(int i = 0; i < read; ++i) {
            this.bitBuffer[0] &= ~(255L << (int)this.bitBuffer[1]);
            // The signed byte is converted to 0-255 before shifting, so sign bits cannot spill
            // over the bits already held.
            if (this.inputBytes[i] < 0) {
               this.bitBuffer[0] |= (long)(this.inputBytes[i] + 256) << (int)this.bitBuffer[1];
            } else {
               this.bitBuffer[0] |= (long)this.inputBytes[i] << (int)this.bitBuffer[1];
            }

            this.bitBuffer[1] += 8L;
         }
      }

   }

   static {
      // Order in which a dynamic header lists the code-length lengths; entry 3 keeps the default
      // 0.
      int[] table = new int[19];
      table[0] = 16;
      table[1] = 17;
      table[2] = 18;
      table[4] = 8;
      table[5] = 7;
      table[6] = 9;
      table[7] = 6;
      table[8] = 10;
      table[9] = 5;
      table[10] = 11;
      table[11] = 4;
      table[12] = 12;
      table[13] = 3;
      table[14] = 13;
      table[15] = 2;
      table[16] = 14;
      table[17] = 1;
      table[18] = 15;
      codeLengthOrder = table;
      // Identity table: entry i holds i.
      table = new int[19];
      table[1] = 1;
      table[2] = 2;
      table[3] = 3;
      table[4] = 4;
      table[5] = 5;
      table[6] = 6;
      table[7] = 7;
      table[8] = 8;
      table[9] = 9;
      table[10] = 10;
      table[11] = 11;
      table[12] = 12;
      table[13] = 13;
      table[14] = 14;
      table[15] = 15;
      table[16] = 16;
      table[17] = 17;
      table[18] = 18;
      symbolOrder = table;
   }
}
