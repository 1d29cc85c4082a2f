/*
 * Serialises a value to UTF-8 JSON through the given Gson adapter into an in-memory buffer and
 * wraps the bytes as an application/json request body.
 */
package app.net.json

import buffer.BufferSink
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import http.ContentBody
import http.ContentType
import app.util3.AppUtils
import rest.ResponseCallback
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

class GsonRequestBodyConverter<T>(@JvmField val gson: Gson, @JvmField val adapter: TypeAdapter<T>) : ResponseCallback<T, ContentBody> {
    public override fun convert(value: T): ContentBody {
        val buffer = BufferSink()
        val writer = OutputStreamWriter(buffer.outputStream(), StandardCharsets.UTF_8)
        val jsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // Closing flushes the writer chain into the buffer, so the bytes read next are complete.
        jsonWriter.close()
        val content = buffer.readByteString(buffer.size)
        return ContentBody(JSON_MEDIA_TYPE, content)
    }

    companion object {
        @JvmField
        val JSON_MEDIA_TYPE: ContentType = AppUtils.parse("application/json; charset=UTF-8")
    }
}
