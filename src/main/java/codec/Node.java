package codec;

import app.bits.BitArray;

/**
 * Node is a "cons" of the Lisp world - it represents one cons cell on a
 * singly-linked list.
 */
public abstract class Node {

	public static final BitSegment ROOT = new BitSegment(null, 0, 0);

	public final Node prev;

	public Node(Node prev) {
		this.prev = prev;
	}

	public abstract void writeTo(BitArray bits, byte[] text);

}
