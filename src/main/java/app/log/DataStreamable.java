/*
 * Contract for objects that are set up with init and then written to or read from the ApiDataIO
 * stream wrappers.
 */
package app.log;

import cz.aldetor.cpsk.lib.base.ApiDataIO;

public interface DataStreamable {

    void init();

    void writeData(ApiDataIO.ApiDataOutputStreamWrp stream);
    void readData(ApiDataIO.ApiDataInputStreamWrp stream);

}
