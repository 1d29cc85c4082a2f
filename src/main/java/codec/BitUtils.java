package codec;

import app.bits.BitArray;
import app.bits.BitMatrix;
import codec.gf.GaloisField;

import com.google.android.gms.internal.ads.k00;

public abstract class BitUtils {

	/**
	 * Sets concentric square rings of radius 0, 2, 4, ... below y0 around
	 * (x0, x0), then a few bits at the corners of the ring of radius y0.
	 */
	public static void markRegion(BitMatrix image, int x0, int y0) {
		int s = 0;
		while (s < y0) {
			int xMin = x0 - s;
			int xMax = x0 + s;

			for (int i = xMin; i <= xMax; i++)
				image.set(i, xMin);
			for (int i = xMin; i <= xMax; i++)
				image.set(i, xMax);

			for (int i = xMin; i <= xMax; i++)
				image.set(xMin, i);
			for (int i = xMin; i <= xMax; i++)
				image.set(xMax, i);

			s += 2;
		}

		int xMin = x0 - y0;

		image.set(xMin, xMin);
		image.set(xMin + 1, xMin);
		image.set(xMin, xMin + 1);

		image.set(x0 + y0, xMin);
		image.set(x0 + y0, xMin + 1);
		image.set(x0 + y0, x0 + y0 - 1);
	}

	public static final int[] EMPTY_INTS = new int[0];

	/**
	 * Packs the input into words, appends error correction words and returns
	 * them prefixed with zero bits up to totalBits.
	 */
	public static BitArray encodeWords(final BitArray in, final int totalBits, final int wordSize) {
		final int blanks = totalBits % wordSize;

		final GaloisField wcf;
		final k00 rse;
		switch (wordSize) {
		case 4:
			wcf = GaloisField.FIELD_4;
			break;
		case 6:
			wcf = GaloisField.FIELD_6;
			break;
		case 8:
			wcf = GaloisField.FIELD_8;
			break;
		case 10:
			wcf = GaloisField.FIELD_10;
			break;
		case 12:
			wcf = GaloisField.FIELD_12;
			break;
		default:
			throw new IllegalArgumentException("Unsupported word size " + wordSize);
		}
		rse = new k00(wcf);

		final int[] toEncode = new int[totalBits / wordSize];
		final int size = in.size / wordSize;
		{
			int n = 0;
			for (int w = 0; w < size; w++) {
				int word = 0;
				for (int m = 0; m < wordSize; m++) {
					int pos = n++;
					word |= in.getBit(pos) ? 1 << wordSize - m - 1 : 0;
				}
				toEncode[w] = word;
			}
			rse.k(toEncode.length - size, toEncode);
		}

		final BitArray out = new BitArray();
		out.appendBits(0, blanks);
		for (int word : toEncode)
			out.appendBits(word, wordSize);
		return out;
	}

	/**
	 * Splits the input into words; a word whose bits other than the last are all
	 * ones or all zeros gets its last bit forced to the opposite value, and that
	 * input bit is moved on to the next word.
	 */
	public static BitArray stuffBits(final BitArray in, final int wordSize) {
		final BitArray out = new BitArray();

		final int inSize = in.size;
		final int mask = (1 << wordSize) - 2;

		for (int i = 0; i < inSize; i += wordSize) {
			int word = 0;
			for (int j = 0; j < wordSize; j++) {
				if (i + j >= inSize || in.getBit(i + j)) {
					word |= 1 << wordSize - 1 - j;
				}
			}
			if ((word & mask) == mask) {
				out.appendBits(word & mask, wordSize);
				i--;
			} else if ((word & mask) == 0x0) {
				out.appendBits(word | 0x1, wordSize);
				i--;
			} else {
				out.appendBits(word, wordSize);
			}
		}

		return out;
	}

}
