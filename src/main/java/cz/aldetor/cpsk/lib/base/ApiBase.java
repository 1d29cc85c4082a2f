package cz.aldetor.cpsk.lib.base;

import android.os.Parcel;
import android.os.Parcelable;

import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.container.Saveable;

/**
 * Base types of the app's own serialization: an object saves its fields to an ApiDataOutput and
 * is rebuilt by its CREATOR from a reader, both for Parcels and for data streams.
 */
public class ApiBase {
	/**
	 * An object that saves itself with save and is rebuilt by a static CREATOR field (an
	 * ApiCreator); writeWithName stores the class name so that the reader can find that CREATOR.
	 */
	public interface IApiParcelable extends Parcelable, Saveable {
	}

	/**
	 * Base class of the parcelable models. Subclasses override one of the two save methods; each
	 * forwards to the other, so a call through either type reaches the one that is overridden.
	 */
	public static abstract class ApiParcelable implements IApiParcelable {
		public ApiParcelable() {
		}

		public static int baseDescribeContents() {
			return 0;
		}

		/**
		 * Writes the object into the parcel through the same save method that streams use; the
		 * CREATOR reads it back through ApiCreator.createFromParcel.
		 */
		public static void baseWriteToParcel(IApiParcelable object, Parcel dest, int flags) {
			object.save(new ApiDataIO.ApiParcelOutputWrp(dest), flags);
		}

		@Override
		public int describeContents() {
			return baseDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			baseWriteToParcel(this, dest, flags);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			save((ApiDataIO.ApiDataWriter) out, flags);
		}

		public void save(ApiDataIO.ApiDataWriter writer, int flags) {
			save((ApiDataOutput) writer, flags);
		}
	}

	/**
	 * Base class of the models and requests; same as ApiParcelable.
	 */
	public static abstract class ApiModel extends ApiParcelable {
	}

	/**
	 * Creator of the models that are read through an ApiDataReader.
	 */
	public static abstract class ApiCreator<T> extends app.container.ApiCreator<T> {
		public abstract T create(ApiDataIO.ApiDataReader reader);

		@Override
		public final T read(ParcelReader reader) {
			return create(reader);
		}

		@Override
		public abstract T[] newArray(int size);
	}
}
