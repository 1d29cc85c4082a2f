package app.container;

import cz.aldetor.cpsk.lib.base.ApiDataIO;

/**
 * The reading side of ApiDataOutput: reads back, in the same order, what save wrote.
 */
public interface ParcelReader extends ApiDataIO.ApiDataReader {
}
