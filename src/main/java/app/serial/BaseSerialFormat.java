/*
 * Adds only a public no-argument constructor on top of AbstractFormat.
 */
package app.serial;

import app.format.AbstractFormat;

public abstract class BaseSerialFormat extends AbstractFormat {
    public BaseSerialFormat() {}
}
