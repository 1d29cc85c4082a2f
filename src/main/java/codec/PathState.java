/*
 * Immutable encoder path states, each pointing at the tail of a backward-linked node list and
 * carrying the current mode, the length of an unclosed byte run and the running bit total. Every
 * transition returns a new state, so candidate paths can share list prefixes. advance grows a byte
 * run, closeSegment turns that run into a BinarySegment node, and switchMode and shiftMode append
 * mode codes before closing it. isCheaperThan compares two states so costlier paths can be
 * dropped.
 */
package codec;

/** Encoder state: current mode, length of the open byte run and total bit count */
public final class PathState {

	// the root
	public static final PathState INITIAL = new PathState(Node.ROOT, 0, 0, 0);

	public final Node node;
	public final int mode;
	public final int length;
	public final int bitCount;

	public PathState(Node node, int mode, int length, int bitCount) {
		this.node = node;
		this.mode = mode;
		this.length = length;
		this.bitCount = bitCount;
	}

	public PathState advance(int idx) {

		Node tmp = node;
		int tmode = mode;
		int tbitcount = bitCount;

		// modes 4 and 2 are left for mode 0 first
		if (mode == 4 || mode == 2) {
			final int bits = ModeTable.SWITCH_TABLE[mode][0];
			final int count = bits >> 16;
			tmp = new BitSegment(tmp, bits & 0xffff, count);
			tbitcount += count;
			tmode = 0;
		}
		final int nlength = length + 1;
		int step;
		// The first byte costs 18 bits, as does the byte that makes the length 32. The byte that
		// makes it 63 costs 9 bits, and every other byte costs 8.
		if (length == 0 || length == 31)
			step = 18;
		else if (length == 62)
			step = 9;
		else
			step = 8;
		PathState next = new PathState(tmp, tmode, nlength, tbitcount + step);
		// At 2078 bytes the run is closed at once, starting at idx + 1 - 2078, so the next byte
		// opens a fresh run.
		return nlength == 2078 ? next.closeSegment(idx + 1) : next;
	}

	public PathState closeSegment(final int idx) {
		if (length == 0)
			return this;
		// The run covers the length positions just before idx: idx 10 with length 3 gives a
		// segment starting at 7.
		return new PathState(new BinarySegment(node, idx - length, length), mode, 0, bitCount);
	}

	public boolean isCheaperThan(final PathState other) {
		// first position is current mode, second target mode
		final int pcount = ModeTable.SWITCH_TABLE[mode][other.mode] >> 16;
		int count = bitCount + pcount;
		// Charges 10 extra bits when the other state has an open run and this one has none or a
		// longer one. Equal totals count as cheaper.
		if (other.length > 0 && (length == 0 || length > other.length)) {
			count += 10;
		}
		return count <= other.bitCount;
	}

	public PathState switchMode(final int nmode, final int lb) {
		int tbitcount = bitCount;
		Node tmp = node;
		if (nmode != mode) {
			final int bits = ModeTable.SWITCH_TABLE[mode][nmode];
			final int count = bits >> 16;
			tmp = new BitSegment(tmp, bits & 0xffff, count);
			tbitcount += count;
		}
		// Mode 2 writes 4-bit codes and every other mode writes 5-bit codes. The open run length
		// resets to 0.
		final int shiftCount = nmode == 2 ? 4 : 5;
		tmp = new BitSegment(tmp, lb, shiftCount);
		return new PathState(tmp, nmode, 0, tbitcount + shiftCount);
	}

	public PathState shiftMode(final int code, final int lb) {
		final int shiftCount = mode == 2 ? 4 : 5;
		final int bits = ModeTable.MODE_CODES[mode][code];
		Node tmp = node;
		tmp = new BitSegment(tmp, bits, shiftCount);
		// The mode is kept. The shift code takes the current mode's width, but lb is always 5
		// bits.
		tmp = new BitSegment(tmp, lb, 5);
		return new PathState(tmp, mode, 0, bitCount + shiftCount + 5);
	}

	@Override
	public String toString() {
		return String.format("%s bits=%d bytes=%d", ModeTable.MODE_NAMES[mode], bitCount, length);
	}

}
