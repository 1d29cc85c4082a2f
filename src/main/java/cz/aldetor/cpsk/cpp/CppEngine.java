/*
 * Owns the on-device timetable data file and the native library needed to read it, and serializes
 * work on both. The static initializer loads the native library once. The constructor then locates
 * cpsk.ac in the app's private "ac" directory and opens it through ensureDataFile, which copies
 * bundled asset files in when cpsk.ac is missing and reopens it when its hash changes.
 * finishDownload checks a downloaded file and moves it into place. withAlg, withDataFile and
 * execute run callbacks under the object's lock, on the current data file and a single cached
 * algorithm.
 */
package cz.aldetor.cpsk.cpp;

import android.content.Context;
import android.content.res.AssetManager;

import app.container.BaseTaskHost;
import app.container.Disposable;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import app.log.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class CppEngine implements CppFileExecutor {
    public final File acFile;
    public CppDataFileClasses.CppDataFile dataFile;
    public CppTtAlg alg;
    public final AppSession environment;
    public final File tmpFile;
    /**
     * The error from loading the native library, or null when it loaded; nativeLoaded is true
     * exactly when this is null.
     */
    public static final UnsatisfiedLinkError loadError;
    public static final boolean nativeLoaded;

    static {
        UnsatisfiedLinkError e;
        try {
            // Runs once when the class is initialized. A failure is only logged and recorded, so
            // class loading does not throw for a missing library and the constructor decides how
            // to react.
            System.loadLibrary("midos-ac");
            e = null;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            e = unsatisfiedLinkError;
            CommonUtils.reportErrorWithCause("t", "Native code library failed to load", e);
        }
        loadError = e;
        nativeLoaded = loadError == null;
    }

    /**
     * deleteOld removes any existing cpsk.ac before opening, so ensureDataFile restores it from
     * the assets. Every failure here is shown as a toast rather than thrown, so the engine can
     * exist with dataFile still null.
     */
    public CppEngine(AppSession environment, boolean deleteOld) {
        this.environment = environment;
        File dir = environment.context.getDir("ac", 0);
        this.acFile = new File(dir, "cpsk.ac");
        this.tmpFile = new File(dir, "cpsk.actmp");
        try {
            // No data file can be opened without the native library, so the constructor returns
            // early and leaves dataFile and alg null.
            if (!nativeLoaded) {
                CommonUtils.reportErrorWithCause("t", "Skipping CppEngine initialization because native library is not loaded", loadError);
                TaskErrors.BaseError.ERR_UNKNOWN_ERROR.showToast(this.environment);
                return;
            }
            if (deleteOld) {
                acFile.delete();
            }
            ensureDataFile();
        } catch (TaskErrors.TaskException e) {
            e.getTaskError().showToast(this.environment);
        } catch (UnsatisfiedLinkError e2) {
            CommonUtils.reportErrorWithCause("t", "Native code failed while initializing CppEngine", e2);
            TaskErrors.BaseError.ERR_UNKNOWN_ERROR.showToast(this.environment);
        }
    }

    /**
     * Installs the downloaded file at path as cpsk.ac in this order: check that it exists, check
     * its CRC, remove the old file, rename, check the CRC again, then reopen the data file.
     */
    public final synchronized void finishDownload(String path) throws TaskErrors.TaskException {
        try {
            File file = new File(path);
            if (!file.exists()) {
                CommonUtils.reportError("t", "finishDownloadingAcFile failed: seems that tmp file does not exist");
                throw CppCommon.CppError.ERR_MOVE_AC_TEMP_MOVE.createExc(this.environment);
            }
            if (!CppDataFileClasses.CppDataFile.checkTimetableCRC(path)) {
                CommonUtils.reportError("t", "finishDownloadingAcFile failed: tmp file CRC check failed");
                throw CppCommon.CppError.ERR_MOVE_AC_TEMP_CRC.createExc(this.environment);
            }
            // File.renameTo behaves differently across platforms when the target already exists,
            // so the old file is deleted first.
            if (acFile.exists()) {
                acFile.delete();
            }
            if (!file.renameTo(acFile)) {
                CommonUtils.reportError("t", "finishDownloadingAcFile failed: rename failed");
                throw CppCommon.CppError.ERR_MOVE_AC_TEMP_MOVE.createExc(this.environment);
            }
            // After the move, a failed check deletes the moved file and runs ensureDataFile. That
            // disposes the open data file, because its file is gone, and tries to restore cpsk.ac
            // from the assets. If no file results, ERR_DATA_FILE_NOT_FOUND is thrown instead of
            // the CRC error.
            if (!CppDataFileClasses.CppDataFile.checkTimetableCRC(acFile.getPath())) {
                CommonUtils.reportError("t", "finishDownloadingAcFile failed: cg file CRC check failed - deleting");
                acFile.delete();
                ensureDataFile();
                throw CppCommon.CppError.ERR_MOVE_AC_TEMP_CRC.createExc(this.environment);
            }
            // If the new file's hash differs from the open one, ensureDataFile disposes the old
            // handle and opens the new file; an identical file keeps the current handle.
            ensureDataFile();
        } catch (Exception e) {
            CommonUtils.reportErrorWithCause("t", "finishDownloadingAcFile", e);
            if (!(e instanceof TaskErrors.TaskException)) {
                throw TaskErrors.BaseError.ERR_UNKNOWN_ERROR.createExc(this.environment);
            }
            throw ((TaskErrors.TaskException) e);
        }
    }

    /**
     * Returns null when the native library failed to load or no data file could be opened.
     */
    public final synchronized CppDataFileClasses.CppDataFile getDataFile() {
        return dataFile;
    }

    /**
     * Keeps at most one algorithm. The whole task runs under the engine's lock, the same lock
     * finishDownload holds while it may dispose the algorithm. taskContext is not used.
     */
    public final synchronized Object withAlg(CppCommon.ICppTtAlgId algId, TaskContext taskContext, AlgTask task) throws TaskErrors.TaskException {
        CppTtAlg alg = this.alg;
        // A cached algorithm for another id is released first
        if (alg != null && !alg.getAlgId().equals(algId)) {
            Disposable disposable = this.alg;
            if (disposable != null) {
                disposable.dispose();
                this.alg = null;
            }
        }
        // The algorithm is built on the current dataFile. ensureDataFile drops it whenever it
        // replaces the data file, so the next call rebuilds it on the new file.
        if (this.alg == null) {
            this.alg = algId.createAlg(this.environment, this.dataFile);
        }
        return task.runWithAlg(this.alg);
    }

    public final synchronized Object withDataFile(TaskContext taskContext, DataFileTask action) throws TaskErrors.TaskException {
        return action.runWithDataFile(this.dataFile);
    }

    /**
     * Passes the session, the request context and the current data file, which may be null, to the
     * callback while holding the lock.
     */
    @Override
    public final synchronized <TRet> TRet execute(TaskRequest.TaskRequestContext c3, CppCommon.CppDataFileCallback<TRet> callback) throws TaskErrors.TaskException {
        return callback.execute(this.environment, c3, this.dataFile);
    }

    /**
     * Makes dataFile match cpsk.ac on disk. The method is not synchronized itself; it is called
     * from the constructor and from the synchronized finishDownload.
     */
    public final void ensureDataFile() throws TaskErrors.TaskException {
        BaseTaskHost app = this.environment;
        Context context = app.context;
        boolean recreate = false;
        // An open data file is dropped when cpsk.ac has vanished, or when the file's current hash
        // no longer matches the hash the open file recorded.
        if (this.dataFile != null) {
            if (!acFile.exists()) {
                if (this.dataFile != null) {
                    recreate = true;
                }
            } else {
                byte[] hash = this.dataFile.getHash().getBytes();
                if (!CppDataFileClasses.CppDataFile.checkSameHash(this.dataFile.getFileName(), hash) && this.dataFile != null) {
                    recreate = true;
                }
            }
            if (recreate) {
                // The algorithm is disposed before the data file because it is built on that file
                // and reaches it through CppTtAlg.getDataFile.
                Disposable disposable = this.alg;
                if (disposable != null) {
                    disposable.dispose();
                    this.alg = null;
                }
                this.dataFile.dispose();
                this.dataFile = null;
            }
        }
        if (this.dataFile == null) {
            // Copy the bundled data files out of the assets when none is present
            if (!acFile.exists()) {
                // Each asset under "ac" is copied only if no file of that name exists yet, so
                // files already in the directory are kept as they are.
                File dir = context.getDir("ac", 0);
                try {
                    AssetManager am = context.getAssets();
                    String[] files = am.list("ac");
                    for (String cgFile : files) {
                        File f = new File(dir, cgFile);
                        if (!f.exists()) {
                            InputStream in = am.open("ac/" + cgFile);
                            OutputStream out = null;
                            boolean done = false;
                            try {
                                out = new FileOutputStream(f);
                                // Copies in 1 KB chunks until read reports the end of the stream
                                // with -1.
                                byte[] buffer = new byte[1024];
                                while (true) {
                                    int read = in.read(buffer);
                                    if (read <= 0) {
                                        break;
                                    } else {
                                        out.write(buffer, 0, read);
                                    }
                                }
                                // out is closed and set to null inside the try so the finally
                                // block does not close it a second time; done is set only after a
                                // complete copy.
                                out.close();
                                out = null;
                                done = true;
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                                // A partly written file is removed, so a later call retries the
                                // copy instead of finding a truncated file.
                                if (!done) {
                                    f.delete();
                                }
                                in.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Extraction errors are only logged; the check below turns a cpsk.ac that is
                    // still missing into ERR_DATA_FILE_NOT_FOUND.
                    CommonUtils.reportErrorWithCause("t", "Exception while extracting cg files from assets", e);
                }
            }
            if (!acFile.exists()) {
                throw new TaskErrors.TaskException(CppCommon.CppError.ERR_DATA_FILE_NOT_FOUND);
            }
            // Opening a new file clears the session cache, so entries stored while the previous
            // file was open are not reused.
            this.dataFile = CppDataFileClasses.CppDataFile.create(acFile.getAbsolutePath());
            app.getCache().clear();
        }
    }
}
