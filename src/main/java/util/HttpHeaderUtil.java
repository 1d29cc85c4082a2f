package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Helpers for HTTP bodies.
 */
public final class HttpHeaderUtil {
	private HttpHeaderUtil() {
	}

	/**
	 * Unpacks a gzip body and decodes it with the given charset.
	 */
	public static String decompress(String charset, byte[] bytes) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			final byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
		return out.toString(charset);
	}
}
