/*
 * Static helpers: a four-table byte lookup and an in-place array reversal.
 */
package com.albedor.threeds.sdk.infrastructure;

public class ThreeDS2ServiceInitializationCallback {
    public int indexA;
    public int getWarnings;
    public int initialize;

    // lookup table
    public static int ThreeDS2Service(int x) {
        int[][] table = ThreeDS2ServiceInstance.get.substitutionBoxes;

        // Byte i of x, high byte first, indexes table i. Since + binds tighter than ^, this
        // computes (t0 + t1) ^ t2, then adds t3.
        return (table[0][x >>> 24 & 255]
                + table[1][x >>> 16 & 255] ^ table[2][x >>> 8 & 255]) + table[3][x & 255];
    }

    public static void ThreeDS2ServiceInstance(int buffer[]) {
        // With an odd length, the middle element stays in place.
        for (int i = 0; i < buffer.length / 2; i++) {
            int temp = buffer[i];
            buffer[i] = buffer[buffer.length - i - 1];
            buffer[buffer.length - i - 1] = temp;
        }
    }
}
