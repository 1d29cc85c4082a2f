/*
 * Writes byte, short, int and long values as unsigned decimal text, so negative inputs print as
 * their unsigned two's-complement value. Each method builds the string, then passes it to the
 * inherited h when quoted is set and to f otherwise.
 */
package app.json;

import jsonio.TransferClickListener;

public final class JsonNumberWriter extends com.android.billingclient.api.v_2 {
    public final boolean quoted;

    public JsonNumberWriter(TransferClickListener writer, boolean quoted) {
        super(writer);
        this.quoted = quoted;
    }

    @Override
    public final void b(byte value) {
        if (this.quoted) {
            // Masking with 255 maps a negative byte into 128..255, so -1 becomes "255".
            this.h(String.valueOf(value & 255));
        } else {
            this.f(String.valueOf(value & 255));
        }
    }

    @Override
    public final void d(int value) {
        if (this.quoted) {
            // Widening to long and keeping the low 32 bits gives the unsigned value, so -1 becomes
            // "4294967295".
            this.h(Long.toString(((long)value & 4294967295L),  10));
        } else {
            this.f(Long.toString(((long)value & 4294967295L),  10));
        }
    }

    @Override
    public final void e(long value) {
        // Writes the value as an unsigned decimal number
        String text = "0";
        if (value != 0L) {
            if (value > 0L) {
                text = Long.toString(value, 10);
            } else {
                char[] digits = new char[64];
                int start = 63;
                // An unsigned shift followed by division by 5 gives the unsigned quotient by 10
                // without overflow. For -1: 9223372036854775807 / 5 = 1844674407370955161, and the
                // last digit is 5.
                long quotient = (value >>> 1) / 5;
                digits[63] = Character.forDigit((int) (value - quotient * 10), 10);
                for (; quotient > 0L; quotient /= 10) {
                    start--;
                    digits[start] = Character.forDigit((int) (quotient % 10), 10);
                }
                text = new String(digits, start, 64 - start);
            }
        }
        if (this.quoted) {
            this.h(text);
        } else {
            this.f(text);
        }
    }

    @Override
    public final void g(short value) {
        if (this.quoted) {
            this.h(String.valueOf(value & 65535));
        } else {
            this.f(String.valueOf(value & 65535));
        }
    }
}
