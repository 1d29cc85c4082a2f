package cz.aldetor.cpsk.lib.utils;

import android.content.Context;
import android.util.Log;

import app.container.ClassVersionsProvider;
import app.log.DataStreamable;

import com.google.common.collect.ImmutableMap;

import cz.aldetor.cpsk.lib.base.ApiDataIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

/**
 * Stores the app's databases as versioned data files in the app's files folder. A file is written
 * to "name~tmp" first and renamed over the old one only after a complete write; reading falls back
 * to the temporary file when the main one is missing.
 */
public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * One data file: its name, the data version it is written with and the oldest version that can
	 * be read. createClassVersionsMap gives the class versions of data written with an older data
	 * version (see ApiDataIO.ApiDataInputStreamWrp).
	 */
	public static class VersionedFile implements ClassVersionsProvider {
		private final Object lock;
		private final String fileName;
		private final int dataVersion;
		private final int minReadableVersion;
		public final int customFlags;

		/**
		 * lock: the monitor that reading and writing this file hold (the owning db). The last
		 * argument is the newest older data version; createClassVersionsMap answers for it and
		 * the versions below.
		 */
		public VersionedFile(Object lock, String fileName, int dataVersion, int minReadableVersion, int lastOlderVersion) {
			this.lock = lock;
			this.fileName = fileName;
			this.dataVersion = dataVersion;
			this.minReadableVersion = minReadableVersion;
			this.customFlags = 0;
		}

		public Object getLock() {
			return lock;
		}

		public String getFileName() {
			return fileName;
		}

		public int getDataVersion() {
			return dataVersion;
		}

		public boolean canReadFile(int version) {
			return version >= minReadableVersion && version <= dataVersion;
		}

		@Override
		public ImmutableMap<String, Integer> createClassVersionsMap(int dataVersion) {
			return ImmutableMap.of();
		}
	}

	/**
	 * Reads the file into the handler; a missing, unreadable or too old file resets the handler
	 * with init().
	 */
	public static void load(Context context, VersionedFile file, DataStreamable handler) {
		synchronized (file.getLock()) {
			String name = file.getFileName();
			if (!context.getFileStreamPath(name).exists()) {
				name = name + "~tmp";
				if (!context.getFileStreamPath(name).exists()) {
					handler.init();
					return;
				}
			}
			ApiDataIO.ApiDataInputStreamWrp stream = null;
			try {
				stream = new ApiDataIO.ApiDataInputStreamWrp(new DataInputStream(new BufferedInputStream(
						context.openFileInput(name))), file, file.customFlags);
				if (file.canReadFile(stream.getDataVersion())) {
					handler.readData(stream);
				} else {
					handler.init();
					stream.close();
					stream = null;
					context.deleteFile(name);
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception while reading " + name, e);
				handler.init();
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		}
	}

	/**
	 * Writes the handler's data; a failed write keeps the old file.
	 */
	public static void save(Context context, VersionedFile file, DataStreamable handler) {
		synchronized (file.getLock()) {
			final String tmpName = file.getFileName() + "~tmp";
			ApiDataIO.ApiDataOutputStreamWrp stream = null;
			boolean written = false;
			try {
				stream = new ApiDataIO.ApiDataOutputStreamWrp(new DataOutputStream(new BufferedOutputStream(
						context.openFileOutput(tmpName, Context.MODE_PRIVATE))), file.getDataVersion());
				handler.writeData(stream);
				written = true;
			} catch (Exception e) {
				Log.e(TAG, "Exception while writing " + file.getFileName(), e);
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			if (written) {
				final File tmpFile = context.getFileStreamPath(tmpName);
				final File destFile = context.getFileStreamPath(file.getFileName());
				if (destFile.exists()) {
					destFile.delete();
				}
				if (!tmpFile.renameTo(destFile)) {
					Log.e(TAG, "Can't rename " + tmpName);
				}
			}
		}
	}
}
