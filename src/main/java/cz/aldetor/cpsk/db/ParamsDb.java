package cz.aldetor.cpsk.db;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.common.AppSession;

import java.util.ArrayList;

/**
 * Base of the stores of done searches (FjParamsDb, FdParamsDb): the recent searches, newest
 * first, which keep their results, and the history. The lists are immutable and are replaced as a
 * whole on change; subclasses write them to their file in save3.
 */
public abstract class ParamsDb<T extends ParamsDbItem> {
	protected final AppSession app;
	protected final Context context;
	protected ImmutableList<T> recentParams = ImmutableList.of();
	protected ImmutableList<T> historyParams = ImmutableList.of();

	public ParamsDb(AppSession app) {
		this.app = app;
		this.context = app.getContext();
	}

	/**
	 * The monitor that the synchronized methods and the file access share.
	 */
	public Object getLock() {
		return this;
	}

	public synchronized ImmutableList<T> getRecentParams() {
		return recentParams;
	}

	public synchronized ImmutableList<T> getHistoryParams() {
		return historyParams;
	}

	/**
	 * Puts a done search at the head of the recent searches; an earlier entry that isSameAs it is
	 * dropped. Saves and notifies the receivers.
	 */
	public synchronized void addRecent(T item) {
		final ArrayList<T> list = new ArrayList<T>();
		list.add(item);
		for (T p : recentParams) {
			if (!p.isSameAs(item)) {
				list.add(p);
			}
		}
		recentParams = ImmutableList.copyOf(list);
		save3();
		sendChangeBroadcast();
	}

	/**
	 * Writes the lists to the db's file.
	 */
	public abstract void save3();

	public abstract void sendChangeBroadcast();
}
