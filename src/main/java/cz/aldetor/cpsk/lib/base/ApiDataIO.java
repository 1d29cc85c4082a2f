/*
 * Turns model objects into a flat run of primitive values and back, either through an Android
 * Parcel or through a Java data stream. BaseWriter and BaseReader express dates, bitmaps, arrays,
 * lists, nested objects and objects tagged with their class name in terms of a few primitives. The
 * four concrete wrappers supply those primitives for one medium each. A model's save method drives
 * a writer field by field, and its CREATOR drives a reader through the same fields; nothing in the
 * data marks where a field ends, so one mismatched call shifts every later read. The stream writer
 * emits the data version in its constructor and the stream reader consumes it in its constructor,
 * so both run before any field; stream I/O failures surface as unchecked IllegalStateException.
 */
package cz.aldetor.cpsk.lib.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ClassVersionsProvider;
import app.container.ParcelReader;
import app.container.Saveable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Readers and writers of the app's serialization format, over a Parcel or over a data stream.
 * Every composite value is built from the same primitives on both sides, so what a save method
 * writes is read back by the matching reader calls in the same order. Optional values are
 * preceded by a boolean that tells whether a value follows; collections by their size.
 */
public class ApiDataIO {
	/**
	 * Reads back what an ApiDataWriter wrote.
	 */
	public interface ApiDataReader {
		/**
		 * Parcel readers report 0; stream readers report the int read from the head of the stream.
		 */
		int getDataVersion();

		/**
		 * Version of the given class in the data being read; Integer.MAX_VALUE (the current
		 * version) unless the data's ClassVersionsProvider names an older one.
		 */
		int getClassVersion(String className);

		boolean readBoolean();

		int readInt();

		long readLong();

		float readFloat();

		double readDouble();

		String readString();

		String readOptString();

		/**
		 * A length-prefixed byte array; the stream reader turns a negative length into null.
		 */
		byte[] readBytes();

		byte[] readOptBytes();

		int[] readIntArray();

		int[] readOptIntArray();

		DateTime readDateTime();

		DateTime readOptDateTime();

		DateMidnight readDateMidnight();

		/**
		 * Decodes the bytes stored by BaseWriter.write(Bitmap) back into a bitmap.
		 */
		Bitmap readBitmap();

		<T> T readObject(ApiCreator<T> creator);

		<T> T readOptObject(ApiCreator<T> creator);

		<T> ImmutableList<T> readImmutableList(ApiCreator<T> creator);

		<T> ImmutableList<T> readOptImmutableList(ApiCreator<T> creator);

		ImmutableList<Boolean> readBooleans();

		ImmutableList<Integer> readIntegers();

		ImmutableList<Integer> readOptIntegers();

		ImmutableList<Double> readOptDoubles();

		ImmutableList<String> readStrings();

		ImmutableList<String> readOptStrings();

		/**
		 * Reads an object written by writeWithName: its class name, then its fields, read by that
		 * class's static CREATOR.
		 */
		<T> T readParcelableWithName();

		<T> T readOptParcelableWithName();
	}

	/**
	 * Writer of the serialization format; the same as ApiDataOutput.
	 */
	public interface ApiDataWriter extends ApiDataOutput {
	}

	/**
	 * Reader built on four primitives; the composite values are read the way BaseWriter writes
	 * them.
	 */
	public static abstract class BaseReader implements ParcelReader {
		/**
		 * Each subclass decodes the form its writer uses: the parcel reader treats any nonzero int
		 * as true, and the stream reader reads a single byte.
		 */
		protected abstract boolean readBooleanPrimitive();

		@Override
		public boolean readBoolean() {
			return readBooleanPrimitive();
		}

		@Override
		public int getClassVersion(String className) {
			// Base readers have no version table, so every class is read as its current version;
			// ApiDataInputStreamWrp overrides this with a per-class map.
			return Integer.MAX_VALUE;
		}

		@Override
		public String readOptString() {
			// A false flag returns null and consumes nothing more, so the next read starts right
			// after the flag.
			return readBoolean() ? readString() : null;
		}

		@Override
		public byte[] readOptBytes() {
			return readBoolean() ? readBytes() : null;
		}

		@Override
		public int[] readIntArray() {
			// The length comes first, then the elements: [7, 9] is read as 2, 7, 9, and an empty
			// array is the single value 0.
			final int[] ret = new int[readInt()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = readInt();
			}
			return ret;
		}

		@Override
		public int[] readOptIntArray() {
			return readBoolean() ? readIntArray() : null;
		}

		@Override
		public DateTime readDateTime() {
			// The millis must be read before the zone ID because BaseWriter.write(DateTime) writes
			// them in that order; DateTimeZone.forID throws IllegalArgumentException for an ID it
			// does not know.
			final long millis = readLong();
			return new DateTime(millis, DateTimeZone.forID(readString()));
		}

		@Override
		public DateTime readOptDateTime() {
			return readBoolean() ? readDateTime() : null;
		}

		@Override
		public DateMidnight readDateMidnight() {
			final long millis = readLong();
			// Same millis-then-zone layout as readDateTime; the DateMidnight constructor rounds
			// the instant down to midnight in that zone.
			return new DateMidnight(millis, DateTimeZone.forID(readString()));
		}

		@Override
		public Bitmap readBitmap() {
			final byte[] bytes = readBytes();
			// The bytes are the PNG that write(Bitmap) produced; decodeByteArray returns null if
			// they cannot be decoded.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}

		@Override
		public <T> T readObject(ApiCreator<T> creator) {
			// The creator reads the object's fields from this same reader, so a nested object
			// continues the data in place; no flag or size precedes a required object.
			return creator.read(this);
		}

		@Override
		public <T> T readOptObject(ApiCreator<T> creator) {
			return readBoolean() ? readObject(creator) : null;
		}

		@Override
		public <T> ImmutableList<T> readImmutableList(ApiCreator<T> creator) {
			// The count written by write(Collection) comes first, then one creator call per
			// element: three items cost one int plus three objects. ImmutableList.Builder rejects
			// a null element with NullPointerException.
			final int size = readInt();
			final ImmutableList.Builder<T> builder = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				builder.add(creator.read(this));
			}
			return builder.build();
		}

		@Override
		public <T> ImmutableList<T> readOptImmutableList(ApiCreator<T> creator) {
			return readBoolean() ? readImmutableList(creator) : null;
		}

		@Override
		public ImmutableList<Boolean> readBooleans() {
			final int size = readInt();
			final ImmutableList.Builder<Boolean> builder = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				builder.add(readBoolean());
			}
			return builder.build();
		}

		@Override
		public ImmutableList<Integer> readIntegers() {
			final int size = readInt();
			final ImmutableList.Builder<Integer> builder = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				builder.add(readInt());
			}
			return builder.build();
		}

		@Override
		public ImmutableList<Integer> readOptIntegers() {
			return readBoolean() ? readIntegers() : null;
		}

		@Override
		public ImmutableList<Double> readOptDoubles() {
			// Reads the flag, size and doubles inline, in the order writeOptDoubles writes them.
			if (!readBoolean()) {
				return null;
			}
			final int size = readInt();
			final ImmutableList.Builder<Double> builder = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				builder.add(readDouble());
			}
			return builder.build();
		}

		@Override
		public ImmutableList<String> readStrings() {
			final int size = readInt();
			final ImmutableList.Builder<String> builder = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				builder.add(readString());
			}
			return builder.build();
		}

		@Override
		public ImmutableList<String> readOptStrings() {
			return readBoolean() ? readStrings() : null;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T readParcelableWithName() {
			// The class name written by writeWithName comes first; the named class is loaded and
			// its public static CREATOR field read, and if any step fails an IllegalStateException
			// names the class.
			final String className = readString();
			final ApiCreator<?> creator;
			try {
				final Field field = Class.forName(className).getField("CREATOR");
				creator = (ApiCreator<?>) field.get(null);
			} catch (Exception e) {
				throw new IllegalStateException("No ApiCreator CREATOR in " + className, e);
			}
			return (T) creator.read(this);
		}

		@Override
		public <T> T readOptParcelableWithName() {
			// The explicit type argument carries T through to readParcelableWithName, where the
			// unchecked cast happens.
			return readBoolean() ? this.<T>readParcelableWithName() : null;
		}
	}

	/**
	 * Writer built on a few primitives; see BaseReader for the matching reads.
	 */
	public static abstract class BaseWriter implements ApiDataWriter {
		/**
		 * The medium chooses the encoding: an int 1 or 0 in a Parcel, one byte in a stream; the
		 * matching reader's readBooleanPrimitive must decode the same form.
		 */
		protected abstract void writeBooleanPrimitive(boolean value);

		@Override
		public boolean write(boolean value) {
			// Returning the value lets each writeOpt method write the presence flag and branch on
			// it in one expression.
			writeBooleanPrimitive(value);
			return value;
		}

		@Override
		public void write(int[] values) {
			// Length then elements, the layout readIntArray expects; a null array throws
			// NullPointerException here, so nullable arrays go through writeOpt(int[]).
			write(values.length);
			for (int value : values) {
				write(value);
			}
		}

		@Override
		public void write(DateTime value) {
			// Only the instant in millis and the zone ID are written, in the order readDateTime
			// reads them back.
			write(value.getMillis());
			write(value.getZone().getID());
		}

		@Override
		public void write(DateMidnight value) {
			write(value.getMillis());
			write(value.getZone().getID());
		}

		@Override
		public void write(Bitmap bitmap, int flags) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The bitmap is stored as PNG bytes through write(byte[]), which readBitmap decodes.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			write(bytes.toByteArray());
		}

		@Override
		public void write(Saveable value, int flags) {
			// Nothing precedes the object, so the reader must already know its type and call
			// readObject with the matching creator.
			value.save(this, flags);
		}

		@Override
		public void write(Collection collection, int flags) {
			// Each element is cast to Saveable, so an element of another type throws
			// ClassCastException after the size and the earlier elements have already been
			// written.
			write(collection.size());
			for (Object item : collection) {
				write((Saveable) item, flags);
			}
		}

		@Override
		public void writeBooleans(Collection collection) {
			write(collection.size());
			for (Object item : collection) {
				// Unboxing a null element throws NullPointerException; readBooleans builds an
				// ImmutableList, which cannot hold null either.
				write(((Boolean) item).booleanValue());
			}
		}

		@Override
		public void writeIntegers(Collection collection) {
			write(collection.size());
			for (Object item : collection) {
				write(((Integer) item).intValue());
			}
		}

		@Override
		public void writeStrings(Collection collection) {
			write(collection.size());
			for (Object item : collection) {
				write((String) item);
			}
		}

		@Override
		public void writeOpt(Saveable value, int flags) {
			// The flag written is also the branch condition, so a null value writes exactly one
			// false and nothing else.
			if (write(value != null)) {
				write(value, flags);
			}
		}

		@Override
		public void writeOpt(String value) {
			if (write(value != null)) {
				write(value);
			}
		}

		@Override
		public void writeOpt(Collection collection, int flags) {
			if (write(collection != null)) {
				write(collection, flags);
			}
		}

		@Override
		public void writeOpt(DateTime value) {
			if (write(value != null)) {
				write(value);
			}
		}

		@Override
		public void writeOpt(byte[] value) {
			if (write(value != null)) {
				write(value);
			}
		}

		@Override
		public void writeOpt(int[] value) {
			if (write(value != null)) {
				write(value);
			}
		}

		@Override
		public void writeOptDoubles(Collection collection) {
			if (write(collection != null)) {
				// Writes the flag, size and doubles directly, as readOptDoubles reads them.
				write(collection.size());
				for (Object item : collection) {
					write(((Double) item).doubleValue());
				}
			}
		}

		@Override
		public void writeOptIntegers(Collection collection) {
			if (write(collection != null)) {
				writeIntegers(collection);
			}
		}

		@Override
		public void writeOptStrings(Collection collection) {
			if (write(collection != null)) {
				writeStrings(collection);
			}
		}

		@Override
		public void writeWithName(ApiBase.IApiParcelable value, int flags) {
			// The runtime class name is stored and resolved later with Class.forName, so a nested
			// class appears in its binary form such as Outer$Inner, and renaming or moving a class
			// makes data already written unreadable.
			write(value.getClass().getName());
			value.save(this, flags);
		}

		@Override
		public void writeOptWithName(ApiBase.IApiParcelable value, int flags) {
			if (write(value != null)) {
				writeWithName(value, flags);
			}
		}

		@Override
		public void writeWithNames(Collection collection, int flags) {
			// Each element carries its own class name, so one collection may hold instances of
			// different classes.
			write(collection.size());
			for (Object item : collection) {
				writeWithName((ApiBase.IApiParcelable) item, flags);
			}
		}
	}

	/**
	 * Reads from a Parcel what ApiParcelOutputWrp wrote into it.
	 */
	public static class ApiParcelInputWrp extends BaseReader {
		private final Parcel parcel;

		public ApiParcelInputWrp(Parcel parcel) {
			this.parcel = parcel;
		}

		@Override
		public int getDataVersion() {
			// Parcels carry no version header, so parcel data reports version 0 and every class
			// reads as its current version.
			return 0;
		}

		@Override
		protected boolean readBooleanPrimitive() {
			// Matches ApiParcelOutputWrp.writeBooleanPrimitive, which stores 1 or 0 as an int.
			return parcel.readInt() != 0;
		}

		@Override
		public int readInt() {
			return parcel.readInt();
		}

		@Override
		public long readLong() {
			return parcel.readLong();
		}

		@Override
		public float readFloat() {
			return parcel.readFloat();
		}

		@Override
		public double readDouble() {
			return parcel.readDouble();
		}

		@Override
		public String readString() {
			// Parcel.readString returns null for a string written as null.
			return parcel.readString();
		}

		@Override
		public byte[] readBytes() {
			// createByteArray returns null when a null array was written.
			return parcel.createByteArray();
		}
	}

	/**
	 * Writes into a Parcel; used by writeToParcel of the models.
	 */
	public static class ApiParcelOutputWrp extends BaseWriter {
		private final Parcel parcel;

		public ApiParcelOutputWrp(Parcel parcel) {
			this.parcel = parcel;
		}

		@Override
		public int getDataVersion() {
			return 0;
		}

		@Override
		protected void writeBooleanPrimitive(boolean value) {
			// Four bytes per flag; ApiParcelInputWrp treats any nonzero value as true.
			parcel.writeInt(value ? 1 : 0);
		}

		@Override
		public void write(int value) {
			parcel.writeInt(value);
		}

		@Override
		public void write(long value) {
			parcel.writeLong(value);
		}

		@Override
		public void write(float value) {
			parcel.writeFloat(value);
		}

		@Override
		public void write(double value) {
			parcel.writeDouble(value);
		}

		@Override
		public void write(String value) {
			parcel.writeString(value);
		}

		@Override
		public void write(byte[] value) {
			parcel.writeByteArray(value);
		}
	}

	/**
	 * Reads a data stream written by ApiDataOutputStreamWrp. The stream starts with the data
	 * version it was written with; the optional ClassVersionsProvider maps that version to the
	 * class versions that the reading constructors check.
	 */
	public static class ApiDataInputStreamWrp extends BaseReader {
		private final DataInputStream stream;
		/**
		 * Set from the stream's first int in the constructor, so that int is consumed before any
		 * model read begins.
		 */
		public final int dataVersion;
		public final int customFlags;
		/**
		 * Class name to the version it had in this data; an empty map when no provider is given or
		 * the provider returns null.
		 */
		private final Map<String, Integer> classVersions;

		public ApiDataInputStreamWrp(DataInputStream stream) {
			// Without a provider every class reads as its current version, but the leading version
			// int is still consumed.
			this(stream, null, 0);
		}

		public ApiDataInputStreamWrp(DataInputStream stream, ClassVersionsProvider classVersionsProvider, int customFlags) {
			this.stream = stream;
			this.customFlags = customFlags;
			try {
				// A stream too short to hold the header fails here with an IllegalStateException
				// wrapping the EOFException.
				this.dataVersion = stream.readInt();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// The provider decides per data version; a map {"Item": 2} makes
			// getClassVersion("Item") return 2 and every other class Integer.MAX_VALUE.
			final Map<String, Integer> versions = classVersionsProvider != null ? classVersionsProvider.createClassVersionsMap(dataVersion) : null;
			this.classVersions = versions != null ? versions : Collections.<String, Integer>emptyMap();
		}

		@Override
		public int getDataVersion() {
			return dataVersion;
		}

		@Override
		public int getClassVersion(String className) {
			final Integer version = classVersions.get(className);
			// Integer.MAX_VALUE stands for the current version, so a check such as version >= 3
			// passes for any class the map does not name.
			return version != null ? version : Integer.MAX_VALUE;
		}

		@Override
		protected boolean readBooleanPrimitive() {
			try {
				// DataInputStream.readBoolean reads one byte and returns true for any nonzero
				// byte.
				return stream.readBoolean();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public int readInt() {
			try {
				// Four big-endian bytes, as DataOutputStream.writeInt writes them.
				return stream.readInt();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public long readLong() {
			try {
				return stream.readLong();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public float readFloat() {
			try {
				return stream.readFloat();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public double readDouble() {
			try {
				return stream.readDouble();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Strings are stored as their UTF-8 length (-1 for null) and bytes.
		 */
		@Override
		public String readString() {
			final byte[] bytes = readBytes();
			// A negative stored length gives null bytes and hence a null string.
			return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
		}

		@Override
		public byte[] readBytes() {
			try {
				// The length counts UTF-8 bytes, not characters: "é" is stored as 2 followed by
				// its two bytes.
				final int length = stream.readInt();
				if (length < 0) {
					return null;
				}
				final byte[] bytes = new byte[length];
				// readFully waits until all length bytes arrive and throws EOFException if the
				// stream ends first, which surfaces as IllegalStateException.
				stream.readFully(bytes);
				return bytes;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Closes the wrapped stream; an IOException from closing is dropped, so the caller cannot
		 * tell that it happened.
		 */
		public void close() {
			try {
				stream.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Writes a data stream; the data version given here is written first.
	 */
	public static class ApiDataOutputStreamWrp extends BaseWriter {
		private final DataOutputStream stream;
		private final int dataVersion;

		public ApiDataOutputStreamWrp(DataOutputStream stream, int dataVersion) {
			this.stream = stream;
			this.dataVersion = dataVersion;
			// Written here so the version is always the stream's first value, where the
			// ApiDataInputStreamWrp constructor reads it.
			write(dataVersion);
		}

		@Override
		public int getDataVersion() {
			return dataVersion;
		}

		@Override
		protected void writeBooleanPrimitive(boolean value) {
			try {
				// DataOutputStream.writeBoolean writes one byte, 1 or 0.
				stream.writeBoolean(value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void write(int value) {
			try {
				stream.writeInt(value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void write(long value) {
			try {
				stream.writeLong(value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void write(float value) {
			try {
				stream.writeFloat(value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void write(double value) {
			try {
				stream.writeDouble(value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void write(String value) {
			// Strings go out as UTF-8 bytes through write(byte[]): "ab" becomes length 2, then
			// 0x61 0x62, and null becomes length -1.
			write(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public void write(byte[] value) {
			try {
				if (value == null) {
					// -1 marks null; readBytes returns null for any negative length.
					stream.writeInt(-1);
				} else {
					stream.writeInt(value.length);
					stream.write(value);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Closing the DataOutputStream flushes it and closes the underlying stream; an IOException
		 * is dropped.
		 */
		public void close() {
			try {
				stream.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
