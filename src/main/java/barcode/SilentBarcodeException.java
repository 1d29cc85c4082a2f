/*
 * A single shared exception instance whose stack trace is set empty once.
 */
package barcode;

public final class SilentBarcodeException extends BarcodeException {
    public static final SilentBarcodeException INSTANCE = new SilentBarcodeException();

    static {
        INSTANCE.setStackTrace(EMPTY_TRACE);
    }
}
