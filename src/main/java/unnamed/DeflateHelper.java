/*
 * Builds and walks the prefix-code trees used to inflate DEFLATE data held in a gzip stream. Code
 * lengths go through assignCodes to get canonical codes. reverseCodes then flips each code's bits,
 * because the stream is read least-significant bit first. buildDecodeTree packs the codes into a
 * flat short array, which decodeSymbol walks one bit at a time. initFixedTables supplies the
 * preset codes for fixed blocks, skipGzipHeader consumes the header before inflating starts, and
 * the two static tables turn length and distance symbols into extra bit counts and base values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helper related to decompressing data.
 */
final class DeflateHelper {
   /**
    * Holds a pair for each length symbol 257 to 285: entry 2k is how many extra bits to read and
    * entry 2k+1 is the base added to them. For example, symbol 265 maps to index 16, so one extra
    * bit is read and 11 is added.
    */
   static final int[] lengthTable;
   /**
    * Uses the same pair layout for each distance symbol 0 to 29. For example, symbol 4 reads 1
    * extra bit and adds 5, giving a distance of 5 or 6.
    */
   static final int[] distanceTable;

   /**
    * Gives each symbol with a nonzero length a canonical code: shorter codes come first, and codes
    * of equal length count up in symbol order. For lengths {2,1,3,3}, nextCodes becomes 0, 2 and 6
    * for lengths 1 to 3, so the codes are 2, 0, 6 and 7.
    */
   static void assignCodes(int[] codes, byte[] lengths) {
      int maxLength = 0;

      int i;
      for(i = 0; i < lengths.length;) {
         maxLength = maxLength > lengths[i] ? maxLength : lengths[i];
         ++i;
      }

      short[] lengthCounts = new short[maxLength + 1];

      for(i = 0; i < lengths.length; ++i) {
         ++lengthCounts[lengths[i]];
      }

      int code = 0;
      int[] nextCodes = new int[maxLength + 1];
      // Zero-length symbols get no code, so they must not take up code space in the running count.
      lengthCounts[0] = 0;

      for(int bits = 1; bits < maxLength + 1; nextCodes[bits++] = code) {
         // Precedence makes this (code + count) << 1: the first code of each length follows on
         // from the last code of the next shorter length, doubled.
         code = code + lengthCounts[bits - 1] << 1;
      }

      // Symbols with length 0 keep whatever value codes already holds.
      for(int symbol = 0; symbol < codes.length; ++symbol) {
         byte length;
         if ((length = lengths[symbol]) != 0) {
            codes[symbol] = nextCodes[length];
            ++nextCodes[length];
         }
      }

   }

   /**
    * Reverses the low lengths[i] bits of each code, because decodeSymbol consumes bits from the
    * lowest end first. For example, code 6 (110) with length 3 becomes 3 (011).
    */
   static void reverseCodes(int[] codes, byte[] lengths) {
      for(int i = 0; i < codes.length; ++i) {
         int code = codes[i];
         int reversed = 0;

         for(int bit = 0; bit < lengths[i]; ++bit) {
            reversed = reversed | code >>> bit & 1;
            reversed <<= 1;
         }

         // The loop shifts once more after the last bit, so one shift back undoes that.
         codes[i] = reversed >>> 1;
      }

   }

   /**
    * Fills the preset codes of a fixed block. Literal/length symbols 0-143 get 8-bit codes from
    * 48, 144-255 get 9 bits from 400, 256-279 get 7 bits from 0, and 280-285 get 8 bits from 192.
    * Every distance code equals its symbol and is 5 bits long. Both sets are bit-reversed like
    * dynamic codes.
    */
   static void initFixedTables(int[] literalCodes, byte[] literalLengths, int[] distanceCodes, byte[] distanceLengths) {
      int i;
      for(i = 0; i <= 143; literalLengths[i++] = 8) {
         literalCodes[i] = i + 48;
      }

      for(i = 144; i <= 255; literalLengths[i++] = 9) {
         literalCodes[i] = i + 256;
      }

      for(i = 256; i <= 279; literalLengths[i++] = 7) {
         literalCodes[i] = i - 256;
      }

      for(i = 280; i < 286; literalLengths[i++] = 8) {
         literalCodes[i] = i - 88;
      }

      reverseCodes(literalCodes, literalLengths);

      for(i = 0; i < distanceCodes.length; ++i) {
         distanceCodes[i] = i;
         distanceLengths[i] = 5;
      }

      reverseCodes(distanceCodes, distanceLengths);
   }

   // Each node takes two entries: a leaf is marked by -1 followed by its symbol,
   // an inner node holds the indices of its two children.
   static void buildDecodeTree(int[] codes, byte[] lengths, int[] symbols, short[] tree) throws IOException {
      // The tree array is reused for every block, so it is cleared first; a 0 in a child slot
      // marks a node not yet allocated.
      for(int i = 0; i < tree.length; tree[i++] = 0) {
      }

      // Node 0 is the root and nodes are handed out in pairs from 1 up, so index 0 is never a
      // child and can mean empty.
      short nextNode = 1;

      for(short symbol = 0; symbol < codes.length; ++symbol) {
         if (lengths[symbol] != 0) {
            short node = 0;

            for(short bit = 0; bit < lengths[symbol]; ++bit) {
               short newNode;
               // On the first visit to this node, it is given two fresh children.
               if (tree[node << 1] == 0) {
                  newNode = (short) (nextNode + 1);
                  tree[node << 1] = nextNode;
                  nextNode = (short) (newNode + 1);
                  tree[(node << 1) + 1] = newNode;
               }

               // Bit number `bit` of the reversed code, taken from the lowest end, picks the
               // child.
               node = tree[(node << 1) + ((codes[symbol] >>> bit & 1) == 1 ? 1 : 0)];
            }

            // A negative index means the walk read a leaf's -1 marker, so this code runs through
            // another symbol's leaf.
            if (node < 0) {
               throw new IOException();
            }

            tree[node << 1] = -1;
            tree[(node << 1) + 1] = (short)symbols[symbol];
         }
      }

   }

   /**
    * Walks from the root, at each node taking the lowest bit of bits[0] and removing it from
    * bits[0] and the count in bits[1], until a -1 marker yields the symbol. At least 15 buffered
    * bits are required up front. Reaching node 0 again means an unallocated child slot, so the
    * bits form no valid code.
    */
   static int decodeSymbol(long[] bits, short[] tree) throws IOException {
      if (bits[1] < 15L) {
         throw new IOException();
      } else {
         short node = 0;

         while(true) {
            if (tree[node << 1] == -1) {
               return tree[(node << 1) + 1];
            }

            node = tree[(node << 1) + (int)(bits[0] & 1L)];
            bits[0] >>>= 1;
            --bits[1];
            if (node == 0) {
               throw new IOException();
            }
         }
      }
   }

   /**
    * Consumes a gzip header: the bytes 31 and 139, compression method 8, then a flag byte. After
    * six fixed bytes come the optional parts the flags select. Flag 4 is a length-prefixed extra
    * field, 8 a zero-terminated name, 16 a zero-terminated comment, and 2 a two-byte header CRC
    * that is skipped without checking.
    */
   static void skipGzipHeader(InputStream stream) throws IOException {
      if (stream.read() == 31 && stream.read() == 139 && stream.read() == 8) {
         int flags = stream.read();
         // modification time, extra flags and OS
         stream.skip(6L);
         if ((flags & 4) == 4) {
            // The extra field length is two bytes, low byte first.
            stream.skip(stream.read() | stream.read() << 8);
         }

         if ((flags & 8) == 8) {
            // Skips a zero-terminated field.
            while(stream.read() != 0) {
            }
         }

         if ((flags & 16) == 16) {
            while(stream.read() != 0) {
            }
         }

         if ((flags & 2) == 2) {
            stream.skip(2L);
         }

      } else {
         throw new IOException("非法的gzip格式。");
      }
   }

   static {
      // The pairs are indexed by (symbol - 257) * 2. Symbol 285 reads no extra bits and always
      // means 258.
      int[] table = new int[58];
      table[1] = 3;
      table[3] = 4;
      table[5] = 5;
      table[7] = 6;
      table[9] = 7;
      table[11] = 8;
      table[13] = 9;
      table[15] = 10;
      table[16] = 1;
      table[17] = 11;
      table[18] = 1;
      table[19] = 13;
      table[20] = 1;
      table[21] = 15;
      table[22] = 1;
      table[23] = 17;
      table[24] = 2;
      table[25] = 19;
      table[26] = 2;
      table[27] = 23;
      table[28] = 2;
      table[29] = 27;
      table[30] = 2;
      table[31] = 31;
      table[32] = 3;
      table[33] = 35;
      table[34] = 3;
      table[35] = 43;
      table[36] = 3;
      table[37] = 51;
      table[38] = 3;
      table[39] = 59;
      table[40] = 4;
      table[41] = 67;
      table[42] = 4;
      table[43] = 83;
      table[44] = 4;
      table[45] = 99;
      table[46] = 4;
      table[47] = 115;
      table[48] = 5;
      table[49] = 131;
      table[50] = 5;
      table[51] = 163;
      table[52] = 5;
      table[53] = 195;
      table[54] = 5;
      table[55] = 227;
      table[57] = 258;
      lengthTable = table;
      // The distance pairs for symbols 0 to 29 follow; the largest, symbol 29, reads 13 extra bits
      // on top of 24577.
      table = new int[60];
      table[1] = 1;
      table[3] = 2;
      table[5] = 3;
      table[7] = 4;
      table[8] = 1;
      table[9] = 5;
      table[10] = 1;
      table[11] = 7;
      table[12] = 2;
      table[13] = 9;
      table[14] = 2;
      table[15] = 13;
      table[16] = 3;
      table[17] = 17;
      table[18] = 3;
      table[19] = 25;
      table[20] = 4;
      table[21] = 33;
      table[22] = 4;
      table[23] = 49;
      table[24] = 5;
      table[25] = 65;
      table[26] = 5;
      table[27] = 97;
      table[28] = 6;
      table[29] = 129;
      table[30] = 6;
      table[31] = 193;
      table[32] = 7;
      table[33] = 257;
      table[34] = 7;
      table[35] = 385;
      table[36] = 8;
      table[37] = 513;
      table[38] = 8;
      table[39] = 769;
      table[40] = 9;
      table[41] = 1025;
      table[42] = 9;
      table[43] = 1537;
      table[44] = 10;
      table[45] = 2049;
      table[46] = 10;
      table[47] = 3073;
      table[48] = 11;
      table[49] = 4097;
      table[50] = 11;
      table[51] = 6145;
      table[52] = 12;
      table[53] = 8193;
      table[54] = 12;
      table[55] = 12289;
      table[56] = 13;
      table[57] = 16385;
      table[58] = 13;
      table[59] = 24577;
      distanceTable = table;
   }
}
