package app.bits;

import java.util.Arrays;

/**
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 */
public final class BitArray implements Cloneable {
  public int[] bits;
  public int size;

  /**
   * Creates an empty BitArray.
   */
  public BitArray() {
    size = 0;
    bits = new int[1];
  }

  /** Appends one bit. */
  public final void appendBit(boolean bit) {
    ensureCapacity(size + 1);
    if (bit) {
      // Bit i lives in word i / 32 at position i & 31, so bit 33 is bit 1 of word 1.
      bits[size / 32] |= 1 << (size & 0x1F);
    }
    size++;
  }

  /**
   * Appends the least-significant bits, from MSB to LSB
   *
   * @param value {@code int} containing bits to append
   * @param numBits bits from value to append
   */
  public final void appendBits(int value, int numBits) {
    if (numBits < 0 || numBits > 32) {
      throw new IllegalArgumentException("Num bits must be between 0 and 32");
    }
    ensureCapacity(size + numBits);
    for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
      // Reads from bit numBits - 1 down to bit 0, so the highest requested bit goes first: value 5
      // with 3 bits appends 1, 0, 1.
      appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
    }
  }

  public final void ensureCapacity(int size) {
    if (size > bits.length * 32) {
      // Rounds up to whole ints, so 33 bits need 2 ints. The array only grows, and the copy keeps
      // every existing word.
      int[] newBits = new int[(size + 31) / 32];
      System.arraycopy(bits, 0, newBits, 0, bits.length);
      bits = newBits;
    }
  }


  /**
   * Returns a clone of this object.
   */
  @Override
  public final Object clone() {
    int[] bitsCopy = bits.clone();
    // The storage-less constructor skips the int[1] that would be replaced at once.
    BitArray copy = new BitArray(0);
    copy.bits = bitsCopy;
    copy.size = size;
    return copy;
  }

  /**
   * @param i bit to get
   * @return true iff bit i is set
   */
  public final boolean getBit(int i) {
    // i is not checked against size; an index past the array throws.
    return (bits[i / 32] & (1 << (i & 0x1F))) != 0;
  }
  /**
   * Returns the size of this {@code BitArray} represented in bytes.
   */
  public final int sizeInBytes() {
    // Rounds up, so 9 bits take 2 bytes.
    return (size + 7) / 8;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof BitArray)) {
      return false;
    }
    BitArray other = (BitArray) o;
    return size == other.size && Arrays.equals(bits, other.bits);
  }

  @Override
  public final int hashCode() {
    int result = 31 * size;
    return result + Arrays.hashCode(bits);
  }

  @Override
  public final String toString() {
    // Room for one char per bit plus one space per group of eight.
    StringBuilder sb = new StringBuilder(1 + size + (size / 8));
    for (int i = 0; i < size; i++) {
      // A space comes before every group of eight, so non-empty output starts with a space.
      if ((i & 0x07) == 0) {
        sb.append(' ');
      }
      sb.append(getBit(i) ? 'X' : '.');
    }
    return sb.toString();
  }

  /**
   * Creates a BitArray without storage; the caller sets the fields.
   */
  public BitArray(int unused) {}
}
