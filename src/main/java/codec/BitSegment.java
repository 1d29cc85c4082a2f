/*
 * Holds a raw bit pattern and its bit count as one list node; writing appends those bits and
 * ignores the text bytes.
 */
package codec;

import app.bits.BitArray;

public final class BitSegment extends Node {

	public final short bits;
	public final short count;

	public BitSegment(Node prev, int bits, int count) {
		super(prev);
		this.bits = (short) bits;
		this.count = (short) count;
	}

	@Override
	public void writeTo(BitArray ba, byte[] text) {
		ba.appendBits(bits, count);
	}

	@Override
	public String toString() {
		// The extra high bit keeps leading zeros, and dropping the first digit leaves exactly
		// count digits: bits 5, count 4 gives 10101, shown as <0101>.
		return "<" + Integer.toBinaryString((1 << count) | bits & ((1 << count) - 1) | (1 << count)).substring(1) + ">";
	}

}
