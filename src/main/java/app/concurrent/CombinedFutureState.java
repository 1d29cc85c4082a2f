/*
 * Two constants: the output future is done, or all input futures have been processed.
 */
package app.concurrent;

public enum CombinedFutureState {
    OUTPUT_FUTURE_DONE,

    ALL_INPUT_FUTURES_PROCESSED
}
