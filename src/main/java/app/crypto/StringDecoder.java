package app.crypto;

public abstract class StringDecoder {
    public static final String[] emptyTable;
    public static final String[] blankTable;

    /**
     * Decodes a string whose characters are stored in {@code table}, split into chunks of 8191 chars,
     * at a position and with a key derived from {@code descriptor}.
     */
    public static String decodeString(final long descriptor, final String[] table) {
        int start, size, i, index;
        final char[] buffer;
        long low, mixed, key, key2, descriptor2;
        low = 0xFFFFFFFFL & descriptor;
        mixed = (low ^ low >>> 33) * 7109453100751455733L;
        key = scramble((mixed ^ mixed >>> 28) * -3808689974395783757L >>> 32);
        key2 = scramble(key);
        start = (int) (descriptor >>> 32 ^ key >>> 32 & 0xFFFFL ^ key2 >>> 16 & ~0xFFFFL);
        descriptor2 = scramble(key2) ^ (long) table[start / 8191].charAt(start % 8191) << 32;
        size = (int) (descriptor2 >>> 32 & 0xFFFFL);
        buffer = new char[size];
        for (i = 0; i < size; i++) {
            index = start + i + 1;
            descriptor2 = scramble(descriptor2) ^ (long) table[index / 8191].charAt(index % 8191) << 32;
            buffer[i] = (char) (int) (descriptor2 >>> 32 & 0xFFFFL);
        }
        return new String(buffer);
    }

    /**
     * Stand-in for the app's table of hidden strings, which is not in this tree and is not rebuilt
     * (its readers pass it to decode). It is empty: decode gives opaque keys, never the hidden text.
     */
    public static final String[] table = new String[0];

    /**
     * Stand-in reader of the hidden-string table: gives an opaque key ("s" and the descriptor in
     * hex) for each descriptor, never the hidden text.
     */
    public static String decode(final long descriptor, final String[] table) {
        return "s" + Long.toHexString(descriptor);
    }

    public static long scramble(final long descriptor) {
        final short low, high, sum, xor;
        low = (short) (int) (descriptor & 0xFFFFL);
        high = (short) (int) (descriptor >>> 16 & 0xFFFFL);
        sum = (short) (low + high);
        xor = (short) (high ^ low);
        return ((short) (xor >>> 22 | xor << 10) | (long) (short) ((short) (sum >>> 23 | sum << 9) + low) << 16) << 16
                | (short) ((short) ((short) (low << 13 | low >>> 19) ^ xor) ^ xor << 5);
    }

    static {
        emptyTable = new String[1];
        StringDecoder.emptyTable[0] = "";
        blankTable = new String[1];
        StringDecoder.blankTable[0] = "";
    }
}
