/*
 * Abstract Saveable base plus static helpers that turn an IApiParcelable into bytes or Base64
 * text, and bytes or Base64 back into a ParcelReader. Saving wraps an in-memory DataOutputStream
 * in ApiDataOutputStreamWrp and writes the object either plainly or with its name. Loading decodes
 * Base64 with the given android.util.Base64 flags and wraps the bytes in ApiDataInputStreamWrp.
 */
package app.container;

import android.util.Base64;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class ApiSerializer implements Saveable {
    public static ParcelReader loadFromBase64(String str, int i) {
        return loadFromByteArray(Base64.decode(str, i));
    }

    public static ParcelReader loadFromByteArray(byte[] bArr) {
        return new ApiDataIO.ApiDataInputStreamWrp(new DataInputStream(new ByteArrayInputStream(bArr)));
    }

    public static String saveToBase64(ApiBase.IApiParcelable apiBase$IApiParcelable, int i) {
        return saveToBase64(apiBase$IApiParcelable, i, false);
    }

    public static byte[] saveToByteArray(ApiBase.IApiParcelable apiBase$IApiParcelable) {
        return saveToByteArray(apiBase$IApiParcelable, false);
    }

    public final void save(ApiDataOutput apiDataOutput) {
        // Subclasses implement save(out, int), and this overload always passes 0.
        save(apiDataOutput, 0);
    }

    public static String saveToBase64(ApiBase.IApiParcelable apiBase$IApiParcelable, int i, boolean z) {
        return Base64.encodeToString(saveToByteArray(apiBase$IApiParcelable, z), i);
    }

    public static byte[] saveToByteArray(ApiBase.IApiParcelable apiBase$IApiParcelable, boolean z) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ApiDataIO.ApiDataWriter apiDataIO$ApiDataOutputStreamWrp = new ApiDataIO.ApiDataOutputStreamWrp(new DataOutputStream(byteArrayOutputStream), 0);
        // z picks writeWithName over write, so the same object yields different bytes depending on
        // z.
        if (z) {
            apiDataIO$ApiDataOutputStreamWrp.writeWithName(apiBase$IApiParcelable, 0);
        } else {
            apiDataIO$ApiDataOutputStreamWrp.write(apiBase$IApiParcelable, 0);
        }
        return byteArrayOutputStream.toByteArray();
    }
}
