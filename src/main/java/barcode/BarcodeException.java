package barcode;

public abstract class BarcodeException extends Exception {

    public static final StackTraceElement[] EMPTY_TRACE = new StackTraceElement[0];

    /**
     * Read once at class load: true only when Surefire's test class path property is set.
     */
    public static final boolean TEST_ENVIRONMENT = System.getProperty("surefire.test.class.path") != null;

    // Stack traces are never recorded for these exceptions.
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }
}
