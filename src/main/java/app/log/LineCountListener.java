/*
 * Callback that receives a text view's new line count.
 */
package app.log;

public interface LineCountListener {

    void onLineCountChanged(int lineCount);
}
