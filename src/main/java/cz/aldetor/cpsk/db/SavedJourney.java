/*
 * Holds one saved connection with its description, FjParam, enabled flag, creation time and a save
 * timestamp, all final. save and the ParcelReader constructor form a pair: the connection travels
 * as JSON text, followed by auxDesc, fjParam, enabled, createdAt and timeStamp in that order. JSON
 * errors on either side are wrapped in RuntimeException. Items sort newest timeStamp first.
 * journeyIdEquals matches another connection by its train count, times and end stations rather
 * than by identity.
 */
package cz.aldetor.cpsk.db;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import app.favorites.ParcelableCreator;

import app.util3.AppUtils;

import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.lib.base.ApiBase;

import org.json.JSONException;
import org.json.JSONObject;
import org.joda.time.DateTime;


public class SavedJourney extends ApiBase.ApiParcelable implements JourneysDbItem
{    
	public final CrwsConnections.CrwsConnectionInfo connection;
	public final String auxDesc;
	public final FjParamsDb.FjParam fjParam;
	public final long timeStamp;
	public final boolean enabled;
	public final DateTime createdAt;

	/**
	 * Stamps the entry with the current wall-clock time in milliseconds.
	 */
	public SavedJourney(final CrwsConnections.CrwsConnectionInfo connection, final String auxDesc, final FjParamsDb.FjParam fjParam, final boolean enabled, final DateTime created)
	{
		this(connection, auxDesc, fjParam, enabled, created, System.currentTimeMillis());
	}

	public SavedJourney(final CrwsConnections.CrwsConnectionInfo connection, final String auxDesc, final FjParamsDb.FjParam fjParam, final boolean enabled, final DateTime created, final long timeStamp)
	{
		this.connection = connection;
		this.auxDesc = auxDesc;
		this.fjParam = fjParam;
		this.timeStamp = timeStamp;
		this.enabled = enabled;
		this.createdAt = created;
	}

	@Override
	public void save(final ApiDataOutput writer, final int flags) {
		try {
			// The reader rebuilds this text with new JSONObject and the CrwsConnectionInfo
			// constructor taking true, so createJSON output must be accepted there.
			writer.write(this.connection.createJSON().toString());
		}
		catch (final JSONException e) {
			final String msg = "Exception while serializing SavedJourney.info!";
			throw new RuntimeException(msg, e);
		}
		writer.write(this.auxDesc);
		writer.write(this.fjParam, flags);
		writer.write(this.enabled);
		writer.write(this.createdAt);
		writer.write(this.timeStamp);
	}

	/**
	 * Reads must follow save's write order exactly; swapping any two would shift every later
	 * field.
	 */
	public SavedJourney(final ParcelReader reader) {
		try {
			this.connection = new CrwsConnections.CrwsConnectionInfo(new JSONObject(reader.readString()), true);
		}
		catch (final JSONException e) {
			final String msg = "Exception while deserializing SavedJourney.info!";
			throw new RuntimeException(msg, e);
		}

		this.auxDesc = reader.readString();
		this.fjParam = (FjParamsDb.FjParam) reader.readObject(FjParamsDb.FjParam.CREATOR);
		this.enabled = reader.readBoolean();
		this.createdAt = reader.readDateTime();
		this.timeStamp = reader.readLong();
	}

	@Override
	public int compareTo(final JourneysDbItem other) {
		// A larger timeStamp sorts first, so 2000 against 1000 returns -1. Equal timestamps tie at
		// 0 regardless of content.
		if (this.timeStamp != other.getTimeStamp()) {
			if (this.timeStamp > other.getTimeStamp()) {
				return -1;
			}
			else {
				return 1;
			}
		}
		else {
			return 0;
		}
	}

	@Override
	public String getAuxDesc() {
		return this.auxDesc;
	}

	@Override
	public String getCombId() {
		return this.fjParam.combId;
	}

	@Override
	public Object cloneWtCombId(final String combId) {
		// Only fjParam is replaced. connection, auxDesc, enabled, createdAt and the original
		// timeStamp carry over, so the copy keeps its sort position.
		final FjParamsDb.FjParam fjParam = this.fjParam.cloneWtCombId(combId);
		return new SavedJourney(this.connection, this.auxDesc, fjParam, this.enabled, this.createdAt, this.timeStamp);
	}

	@Override
	public long getTimeStamp() {
		return this.timeStamp;
	}

	public static final ApiCreator CREATOR = new ParcelableCreator(15);

	@Override
	public DateTime getFirstTrainDeparture() {
		// With no trains, a new DateTime is returned instead of null.
		if (!this.connection.getTrains().isEmpty()) {
			return ((CrwsConnections.CrwsConnectionTrainInfo) this.connection.getTrains().get(0)).getDateTime1();
		}
		else {
			return new DateTime();
		}
	}

	@Override
	public boolean auxDescEquals(final JourneysDbItem other) {
		return AppUtils.objectsEqual(this.auxDesc, other.getAuxDesc());
	}

	@Override
	public boolean auxDescEquals(final String desc) {
		return AppUtils.objectsEqual(this.auxDesc, desc);
	}

	@Override
	public boolean journeyIdEquals(final CrwsConnections.CrwsConnectionInfo other) {
		// A match requires equal train counts, the same departure and arrival instants via Joda
		// isEqual (time zones ignored), and equal departure and arrival station names. Individual
		// trains are not compared.
		return this.connection.getTrains().size() == other.getTrains().size() && this.connection.getDepDateTime().isEqual(other.getDepDateTime()) && this.connection.getArrDateTime().isEqual(other.getArrDateTime()) && AppUtils.objectsEqual(this.connection.getDepStop().getStation().getName(), other.getDepStop().getStation().getName()) && AppUtils.objectsEqual(this.connection.getArrStop().getStation().getName(), other.getArrStop().getStation().getName());
	}
}
