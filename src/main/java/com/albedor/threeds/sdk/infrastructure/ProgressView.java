/*
 * Declares one lookup that maps a getMessageVersionNumber to a string.
 */
package com.albedor.threeds.sdk.infrastructure;

public interface ProgressView {
    String getWarnings(getMessageVersionNumber messageVersionNumber);
}
