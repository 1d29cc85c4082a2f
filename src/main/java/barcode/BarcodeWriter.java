/*
 * Interface for turning a text string into a barcode bit matrix.
 */
package barcode;

import app.bits.BitMatrix;

import java.util.EnumMap;

public interface BarcodeWriter {
    BitMatrix encode(String contents, BarcodeFormat format, EnumMap hints);
}
