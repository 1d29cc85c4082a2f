/*
 * Keeps two ordered lists of saved search parameters, favorites and history, each as an immutable
 * list that the synchronized mutators replace wholesale rather than edit. Most changes end with
 * the subclass's persist and then notifyChanged, so storage is written before listeners hear of
 * it. addRecent moves a search to the head of history and strips stored results from older
 * entries, releasing user-account connections that no kept entry still uses. mergeFavorites and
 * mergeHistory only compute a merged list against incoming items and leave the stored lists
 * untouched, while syncCombIds remaps ids the current data file no longer knows.
 */
package app.favorites;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.ParamsDbItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;


public abstract class FavoritesStore {

	/**
	 * Replaced as a whole on each change, so a list returned by getFavorites or getHistory stays a
	 * fixed snapshot.
	 */
	public ImmutableList favorites = ImmutableList.of();
	public ImmutableList history = ImmutableList.of();

	public final AppSession services;
	public final Context context;

	public FavoritesStore(AppSession services) {
		this.services = services;
		this.context = services.context;
	}

	public abstract void notifyChanged();

	/**
	 * Drops entries isSameAs param, keeps the first five positions intact, rebuilds older entries
	 * without their stored results, then puts param at the head.
	 */
	public final synchronized void addRecent(final ParamsDbItem param) {
		ArrayList<ParamsDbItem> newHistory = new ArrayList<ParamsDbItem>();
		if (param instanceof FjParamsDb.FjParam) {
			// The end index is only used when history has more than five entries, where it gives
			// exactly the first five.
			ImmutableList firstFive = history.subList(0, history.size()>5 ? 5 : history.size()-1==-1 ? 0 : history.size()-1);
			HashSet<String> connections = new HashSet<String>();
			boolean found = false;
			// found records whether entry 5 shares its route with one of the first five;
			// connections gathers the aux descriptions those five still use, so releaseConnections
			// leaves them in the account.
			if (history.size() > 5) {
				for (Object o : firstFive) {
					ParamsDbItem p = (ParamsDbItem) o;
					if (((FjParamsDb.FjParam)p).isSameRoute((ParamsDbItem) history.get(5))) {
						found = true;
					}
					CrwsConnections.CrwsSearchConnectionsResult sc = ((FjParamsDb.FjParam)p).getConnectionResults();
					if (sc!=null) {
						for (Object c : sc.getInfo().getConnInfo().getConnections()) {
							connections.add(((CrwsConnections.CrwsConnectionInfo) c).getAuxDesc());
						}
					}
				}
			}
			int i = 0;
			for (Object o : history) {
				ParamsDbItem p = (ParamsDbItem) o;
				// i counts original positions, including skipped duplicates of param. When a newer
				// entry already covers entry 5's route, entry 5 is dropped outright after its
				// unshared connections are released.
				if (i == 5 && found) {
					releaseConnections(((FjParamsDb.FjParam)p), connections);
					found = false; // found only once
				} else if (!p.isSameAs(param)) {
					if (i <5) {
						newHistory.add(p);
					} else {
						// Otherwise entry 5 survives but is stripped below, so its unshared
						// connections are released here as well.
						if (i == 5) {
							releaseConnections(((FjParamsDb.FjParam)p), connections);
						}
						// Older entries on param's route are dropped. Example: history
						// [A,B,C,D,E,F,G] with G on param's route and F unrelated gives
						// [param,A,B,C,D,E,F'], where F' has no connection results.
						if (!((FjParamsDb.FjParam)p).isSameRoute(param)) {
							FjParamsDb.FjParam p2 = ((FjParamsDb.FjParam)p).withConnectionResults(null);
							newHistory.add(p2);
						}
					}
				}
				++i;
			}

		} else {
			int i = 0;
			for(Object o : history) {
				ParamsDbItem p = (ParamsDbItem) o;
				if (!p.isSameAs(param)) {
					// Positions below five keep their entry unchanged; later ones are cast to
					// FdParam.
					if (i <5) {
						newHistory.add(p);
					} else {
						FdParamsDb.FdParam p2 = ((FdParamsDb.FdParam)p);
						// Copies every field of the old entry except the result, which is dropped.
						p2 = p2.withResult(null);
						newHistory.add(p2);
					}
				}
				++i;
			}
		}
		// setHistory then cuts the list to fifty, persists and notifies.
		newHistory.add(0, param); // add it at the head
		setHistory(newHistory);
	}

	/**
	 * Stores a clone of item at the head and drops existing equivalents, stopping at six. Example:
	 * favorites [A,B,C,D,E,F] plus a new G gives [G,A,B,C,D,E]; adding an equivalent of C instead
	 * gives [C',A,B,D,E,F].
	 */
	public final synchronized void addFavorite(ParamsDbItem item) {
		item = (ParamsDbItem) item.cloneParams();

		ArrayList<ParamsDbItem> newFavs = new ArrayList<ParamsDbItem>();
		newFavs.add(item);
		for(Object o : favorites) {
			ParamsDbItem p = (ParamsDbItem) o;
			if (!p.isEquivalentTo(item) && newFavs.size() < 6) {
				newFavs.add(p);
			}
		}
		favorites = ImmutableList.copyOf(newFavs);
		persist();

		notifyChanged();
	}
	
	public final synchronized void clearFavorites() {
		if (favorites.size() > 0) {
			favorites = ImmutableList.of();
			persist();
			notifyChanged();
		}			
	}

	/**
	 * The user account is cleared only when there was history, but onHistoryCleared runs on every
	 * call.
	 */
	public final synchronized void clearHistory() {		
		if (history.size() > 0) {
			services.getUserAccount().clear();
			
			history = ImmutableList.of();
			persist();			
			notifyChanged();
		}
		services.getSettings().onHistoryCleared();
	}
	
	/**
	 * Does nothing without a data file. It first scans both lists for any comb id the file cannot
	 * resolve and returns early if there is none, so an already valid state is never rebuilt or
	 * persisted again.
	 */
	public final synchronized void syncCombIds() {				
		CppDataFileClasses.CppDataFile cppFile = services.getCppManager().getDataFile();		
		if (cppFile != null) {			
			ImmutableMap mapTtInfos = cppFile.getMapTtInfos();
			boolean doSync = false;
			
			CppDataFileClasses.CppTtInfo tti;
			for (Object item : favorites) {
				ParamsDbItem p = (ParamsDbItem) item;
				tti = cppFile.getTtInfo(p.getCombId());
				if(tti == null) {
					doSync = true;
					break;
				}
			}	
			
			if (!doSync) {
				for (Object item : history) {
					ParamsDbItem p = (ParamsDbItem) item;
					tti = cppFile.getTtInfo(p.getCombId());
					if(tti == null) {
						doSync = true;
						break;
					}
				}
			}
			
			if (!doSync)
				return;
			
			ImmutableList.Builder newFavsBuilder = ImmutableList.builder();			
			for (Object item : favorites) {
				ParamsDbItem p = (ParamsDbItem) item;
				// id still known, keep the item as is
				tti = cppFile.getTtInfo(p.getCombId());
				if(tti != null) {
					newFavsBuilder.add(p);
					continue;
				}
				// we have to fixup valid id from original id, if exists 
				for(Object entry : mapTtInfos.entrySet()) {
					Map.Entry e = (Map.Entry) entry;
					if (p.getCombId().equalsIgnoreCase(((CppDataFileClasses.CppTtInfo) e.getValue()).getTransferFromId())) {						
						newFavsBuilder.add((ParamsDbItem)p.cloneWtCombId((String) e.getKey()));
					}
				}
			}
						
			ImmutableList.Builder newHistoryBuilder = ImmutableList.builder();
			for (Object item : history) {
				ParamsDbItem p = (ParamsDbItem) item;
				// id still known, keep the item as is
				tti = cppFile.getTtInfo(p.getCombId());
				if(tti != null) {
					newHistoryBuilder.add(p);
					continue;
				}
				// we have to fixup valid id from original id, if exists 
				for(Object entry : mapTtInfos.entrySet()) {
					Map.Entry e = (Map.Entry) entry;
					if (p.getCombId().equalsIgnoreCase(((CppDataFileClasses.CppTtInfo) e.getValue()).getTransferFromId())) {						
						newHistoryBuilder.add((ParamsDbItem)p.cloneWtCombId((String) e.getKey()));
					}
				}
			}
				
			favorites = newFavsBuilder.build();
			history = newHistoryBuilder.build();
			persist();

			notifyChanged();
		}
	}

	public abstract void persist();
	
	/**
	 * Matches by isEquivalentTo, whereas findHistory matches by isSameAs; both return the stored
	 * instance, or null.
	 */
	public final ParamsDbItem findFavorite(ParamsDbItem param) {
		for (int i = 0; i < favorites.size(); i++)
			if (((ParamsDbItem) favorites.get(i)).isEquivalentTo(param))
				return (ParamsDbItem) favorites.get(i);
		return null;
	}

	public final ParamsDbItem findHistory(ParamsDbItem param) {
		for (Object o : history) {
			ParamsDbItem p = (ParamsDbItem) o;
			if (p.isSameAs(param))
				return p;
		}
		return null;
	}
	
	public final synchronized ImmutableList getFavorites() {
		return favorites;
	}
	
	/**
	 * Returns the guid of the favorite just before the one with guid, -2 when that one is first,
	 * -1 when absent. Example: guids [7,3,9] give 3 for 9 and -2 for 7.
	 */
	public final synchronized int findPreviousGuid(int guid) {
		ParamsDbItem prev = null;
		for (Object o : favorites) {
			ParamsDbItem p = (ParamsDbItem) o;
			if (p.getGuid() == guid) {
				if (prev != null)
					return prev.getGuid();
				return -2;
			}
			prev = p;
		}
		return -1;		
	}

	public final synchronized ImmutableList getHistory() {
		return history;
	}
	
	public final synchronized int indexOfFavorite(ParamsDbItem param) {
		for (int i = 0; i < favorites.size(); i++)
			if (((ParamsDbItem) favorites.get(i)).isEquivalentTo(param))
				return i;
		return -1;
	}

	public final synchronized boolean containsFavorite(ParamsDbItem param) {
		return indexOfFavorite(param) >= 0;
	}
	
	/**
	 * Builds a merged favorites list from an incoming one without changing the stored list. Each
	 * incoming item is paired with an equivalent local one, whose stored instance is used;
	 * unmatched incoming items count as changes.
	 */
	public final synchronized Pair<Boolean,ArrayList<ParamsDbItem>> mergeFavorites(ArrayList<ParamsDbItem> newFavoritesParams, boolean includeNotInList) {
		ArrayList<ParamsDbItem> added = new ArrayList<ParamsDbItem>();
		 
		ParamsDbItem prevMatched = null;
		boolean changed = false;
		// A length difference alone is treated as a reorder, which lets the later shortcut return
		// the incoming list.
		boolean positionChanged = favorites.size() != newFavoritesParams.size();
		int i = 0;
		for (ParamsDbItem o : newFavoritesParams) {
			int y = 0;
			boolean not_found = true;
			for (Object f : favorites) {
				ParamsDbItem p = (ParamsDbItem) f;
				if (o.isEquivalentTo(p)) {					
					if (i != y)
						positionChanged = true;
					not_found = false;
					prevMatched = p;
					break;
				}
				++y;
			}
			if (not_found) {
				added.add(o);
				changed = true;
			} else if(prevMatched != null) {
				added.add(prevMatched);
				prevMatched = null;
			}
			++i;
		}
		// Entries are kept only if their guid equals some incoming guid, so a local match carrying
		// a different guid, such as an unsynced -1, is removed here and counts as a change.
		if(includeNotInList) {
			// remove items missing from the given list
			Iterator<ParamsDbItem> it = added.iterator();
			while(it.hasNext()) { 
				ParamsDbItem p = it.next();
				boolean found = false;
				for (ParamsDbItem o : newFavoritesParams) {
					if(p.getGuid() == o.getGuid()) {
						found = true;
					}
				}
				if (!found) {
					it.remove();
					changed = true;
				}					
			}
		}
		
		// check for unsynced items
		for (Object f : favorites) {
			ParamsDbItem p = (ParamsDbItem) f;
			// A guid of -1 marks a favorite not yet synced; one with no incoming equivalent is put
			// at the front of both lists, which also changes the caller's list.
			if (p.getGuid() == -1) {
				boolean found = false;
				for (ParamsDbItem o : newFavoritesParams) {
					if (o.isEquivalentTo(p)) {
						found = true;
						break;
					}
				}
				if (!found) {
					newFavoritesParams.add(0, p);
					added.add(0, p);					
				}
			}			
		}

		// same favorites but in different positions - keep the new order
		if(!changed && positionChanged && newFavoritesParams.size() >= added.size()) {
			// Every incoming item matched but order or count differs. Example: local [A,B,C] and
			// incoming [A,B] give (true, [A,B]), so the incoming list wins.
			return new Pair<Boolean,ArrayList<ParamsDbItem>>(true,newFavoritesParams);
		}
		
		return new Pair<Boolean,ArrayList<ParamsDbItem>>(changed,added);
	}

	/**
	 * Returns every local entry plus each incoming one with no isSameAs match locally, sorted by
	 * the items' natural order; the flag is true when anything new came in. Nothing is capped or
	 * stored here.
	 */
	public final synchronized Pair<Boolean,ArrayList<ParamsDbItem>> mergeHistory(ArrayList<ParamsDbItem> otherHistory) {
		ArrayList<ParamsDbItem> add = new ArrayList<ParamsDbItem>(history);
		
		ArrayList<ParamsDbItem> added = new ArrayList<ParamsDbItem>();
		boolean changed = false;
		boolean add_other;
		for (ParamsDbItem o : otherHistory) {
			add_other = true;
			for (Object h : history) {
				if (o.isSameAs((ParamsDbItem) h)) {
					add_other = false;
					break;
				}
			}	
			if (add_other) {
				added.add(o);
				changed = true;
			}
		}
		
		added.addAll(add);		
		Collections.sort(added);
		
		return new Pair<Boolean,ArrayList<ParamsDbItem>>(changed,added);
	}

	/**
	 * List.remove uses equals, not isEquivalentTo; position must lie between 0 and the size after
	 * removal, otherwise ArrayList.add throws IndexOutOfBoundsException.
	 */
	public final synchronized void moveFavorite(ParamsDbItem p, int position) {
		List<ParamsDbItem> favs = new ArrayList<ParamsDbItem>(favorites);
		favs.remove(p);
		favs.add(position,p);
		favorites = ImmutableList.copyOf(favs);
		
		Log.d("Favorites", "moveFavParam, size: " + favorites.size());

		persist();
		notifyChanged();
	}

	/**
	 * Removes every equivalent favorite; persist and notifyChanged run even when nothing matched.
	 */
	public final synchronized void removeFavorite(ParamsDbItem p) {
		boolean changed = false;
		ImmutableList.Builder favs = ImmutableList.builder();
		for (Object o : favorites) {
			ParamsDbItem q = (ParamsDbItem) o;
			if (!q.isEquivalentTo(p))
				favs.add(q);
			else
				changed = true;
		}
		if (changed)
			favorites = favs.build();
		persist();
		notifyChanged();
	}

	/**
	 * Stores the lists as they are (after detachAll, which does neither) and tells the listeners.
	 */
	public final synchronized void save() {
		persist();
		notifyChanged();
	}

	/**
	 * Starts the lists again empty, as after a logout that deletes the user's saved searches.
	 */
	public final synchronized void reload() {
		clearFavorites();
		clearHistory();
	}

	/**
	 * Swaps each entry of both lists for its cloneParams copy, keeping order and length.
	 */
	public final synchronized void detachAll() {
		ArrayList<ParamsDbItem> newParams = new ArrayList<ParamsDbItem>();
		
		for(Object o : favorites) {
			ParamsDbItem p = (ParamsDbItem)((ParamsDbItem) o).cloneParams();
			newParams.add(p);
		}
		
		favorites = ImmutableList.copyOf(newParams);
		
		newParams = new ArrayList<ParamsDbItem>();
		
		for(Object o : history) {
			ParamsDbItem p = (ParamsDbItem)((ParamsDbItem) o).cloneParams();
			newParams.add(p);
		}
		
		history = ImmutableList.copyOf(newParams);
	}

	/**
	 * Removes from the user account each connection of param whose aux description the account
	 * holds and the keep set lacks; a param without connection results changes nothing.
	 */
	public final void releaseConnections(FjParamsDb.FjParam param, HashSet<String> connections) {
		if (param.getConnectionResults() != null) {
			for (Object o : param.getConnectionResults().getInfo().getConnInfo().getConnections()) {
				CrwsConnections.CrwsConnectionInfo i = (CrwsConnections.CrwsConnectionInfo) o;
				if (services.getUserAccount().containsAuxDesc(i.getAuxDesc()) && !connections.contains(i.getAuxDesc())) {					
					services.getUserAccount().removeByAuxDesc(i.getAuxDesc(), true);
				}
			}
		}
	}

	/**
	 * Trims the given list itself from the end down to six, so an over-long argument must be
	 * modifiable.
	 */
	public final synchronized void setFavorites(List<ParamsDbItem> item) {
		while (item.size() > 6) {
			item.remove(item.size()-1);
		}
		favorites = ImmutableList.copyOf(item);
		persist();
		notifyChanged();
	}

	/**
	 * Same as setFavorites but trimmed to fifty.
	 */
	public final synchronized void setHistory(List<ParamsDbItem> item) {
		while (item.size() > 50) {
			item.remove(item.size() - 1);
		}
		history = ImmutableList.copyOf(item);
		persist();
		notifyChanged();
	}

	/**
	 * Every entry isSameAs oldParam becomes newParam, so duplicates are all replaced; the rest
	 * keep their place.
	 */
	public final synchronized void replaceInHistory(ParamsDbItem oldParam, ParamsDbItem newParam) {
		ArrayList<ParamsDbItem> newHistory = new ArrayList<ParamsDbItem>();
		for(Object o : history) {
			ParamsDbItem p = (ParamsDbItem) o;
			if (p.isSameAs(oldParam)) {
				newHistory.add(newParam);
			}
			else
			 newHistory.add(p);
		}
		setHistory(newHistory);
	}
}
