package unnamed;

/**
 * 标准 CRC-32（多项式 0xEDB88320），gzip 尾部校验用。
 */
public final class Crc32 {

	private static final int[] table = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				// Reflected, least significant bit first; over "123456789" update gives the
				// standard check value 0xCBF43926.
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			table[n] = c;
		}
	}

	/**
	 * Continues crc (0 to start) over len bytes of buf from off.
	 */
	public static int update(byte[] buf, int crc, int off, int len) {
		// Inverting on entry and exit lets a returned crc be passed back in to continue.
		int c = ~crc;
		for (int i = off; i < off + len; i++) {
			c = table[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
		}
		return ~c;
	}
}
