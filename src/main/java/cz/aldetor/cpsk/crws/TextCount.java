/*
 * Immutable text and count pair with value equality: two pairs are equal when their counts match
 * and their texts are equal or both null.
 */
package cz.aldetor.cpsk.crws;

public final class TextCount {
    public final String text;
    public final int count;

    public TextCount(String text, int count) {
        this.text = text;
        this.count = count;
    }

    @Override public boolean equals(Object o){
        if (this == o) return true;
        if (!(o instanceof TextCount)) return false;
        TextCount tc = (TextCount)o;

        return this.count == tc.count
                && (this.text == null && tc.text == null
                    || this.text != null && this.text.equals(tc.text));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal pairs always hash alike.
        int hash = count;
        hash =  31*hash + ((text == null) ? 0 : text.hashCode());
        return hash;
    }

    /** The text alone, as lists of items show it. */
    @Override
    public String toString() {
        return text;
    }
}
