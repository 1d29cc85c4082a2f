/*
 * Runs a deferred task chosen by taskId, casting the untyped fields to what that task needs. Only
 * id 24 does work: it saves a DataStreamable to app-private storage through a temporary file,
 * holding the versioned file's lock across the write and the replacement. Any other id returns
 * with no effect.
 */
package app.connect;

import cz.aldetor.cpsk.lib.utils.FileUtils;
import app.log.DataStreamable;

import android.content.Context;
import android.util.Log;

import cz.aldetor.cpsk.lib.base.ApiDataIO;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;

public final class DispatchRunnable implements Runnable {
    public final int taskId;
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * For task 24, target is a Context, payload a FileUtils.VersionedFile and extra a
     * DataStreamable.
     */
    public DispatchRunnable(Object target, Object payload, Object extra, int taskId, boolean z) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        try {
            switch (this.taskId) {
                case 24: {
                    final Context context0 = (Context) this.target;
                    final FileUtils.VersionedFile dataFile0 = (FileUtils.VersionedFile) this.payload;
                    final DataStreamable dataStreamable0 = (DataStreamable) this.extra;

                    final Object lock0 = dataFile0.getLock();

                    synchronized (lock0) {
                        ApiDataIO.ApiDataOutputStreamWrp apiDataOutputStreamWrp = null;
                        boolean written = false;
                        // Writing to the name plus "~tmp" leaves the existing file untouched until
                        // the new content is complete.
                        String name = dataFile0.getFileName() + "~tmp";
                        try {
                            try {
                                apiDataOutputStreamWrp = new ApiDataIO.ApiDataOutputStreamWrp(
                                    new DataOutputStream(
                                        new BufferedOutputStream(context0.openFileOutput(name, Context.MODE_PRIVATE))), dataFile0.getDataVersion());

                                dataStreamable0.writeData(apiDataOutputStreamWrp);
                                // This is reached only if writeData returns normally; on an
                                // exception, the error is logged and the rename below is skipped.
                                written = true;
                            } catch (Exception e4) {
                                Log.e("i", "Exception while writing " + dataFile0.getFileName(), e4);
                            }
                        } finally {
                            // Closing flushes the buffered stream; an exception thrown here
                            // reaches the outer catch.
                            if (apiDataOutputStreamWrp != null) apiDataOutputStreamWrp.close();
                        }

                        // the temporary file replaces the original only after a complete write
                        if (written) {
                            // originalFile is the temporary file; any old destination is deleted
                            // before the rename.
                            File originalFile = context0.getFileStreamPath(name);
                            File destFile = context0.getFileStreamPath(dataFile0.getFileName());
                            if (destFile.exists()) destFile.delete();
                            originalFile.renameTo(destFile);
                        }
                    }
                    return;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions from the tasks without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException, and the erased cast does no check at runtime.
        throw (T) thrown;
    }
}
