/*
 * Base writer state: a nesting depth counter and a ServerTimeListener buffer created with each
 * writer.
 */
package app.json;

import app.util3.ServerTimeListener;

public abstract class JsonWriterBase {
    public int depth;
    public final ServerTimeListener buffer = new ServerTimeListener();
}
