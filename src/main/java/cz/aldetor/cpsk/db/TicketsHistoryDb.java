/*
 * Holds ticket history as an immutable list of TicketHistory wrappers, loaded from a versioned
 * file in the constructor and rewritten after each change. Each mutating method builds a new list,
 * assigns it, then calls persist, which broadcasts TicketsHistoryChangeReceiver.ACTION and then
 * saves. The file's class-version map lets basket and connection objects be read from older
 * layouts.
 */
package cz.aldetor.cpsk.db;

import android.content.Context;
import android.content.Intent;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.LocalEventReceiver;
import app.container.ParcelReader;
import app.log.DataStreamable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.log.DeviceInfo;

/**
 * Stored list of ticket history records.
 */
public class TicketsHistoryDb  {
    public final FileUtils.VersionedFile file =
            new FileUtils.VersionedFile(getLock(), "TicketsHistoryDb.obj",
                    9, Integer.MIN_VALUE, 8) {
        @Override
        public ImmutableMap<String, Integer> createClassVersionsMap(int loadingVersion) {
            // Older files collect every older override, with later puts winning: loading version 7
            // yields EswsBasketTicketsInfo 5, EswsBasketTicketsTrainsInfo 1, CrwsConnectionInfo 2,
            // CrwsConnectionTrainInfo 6 and CrwsDelayHistoryInfo 1, and version 1 lowers
            // EswsBasketTicketsInfo to 1. Versions above 8 get an empty map.
            if (loadingVersion <= 8) {
                HashMap<String, Integer> map = new HashMap<>();
                map.put(CrwsConnections.CrwsConnectionInfo.class.getName(), 3);
                if (loadingVersion <= 7) {
                    map.put(EswsBasket.EswsBasketTicketsInfo.class.getName(), 5);
                    map.put(EswsBasket.EswsBasketTicketsTrainsInfo.class.getName(), 1);
                    map.put(CrwsConnections.CrwsConnectionInfo.class.getName(), 2);
                    map.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 6);
                    map.put(CrwsConnections.CrwsDelayHistoryInfo.class.getName(), 1);
                    if (loadingVersion <= 6) {
                        map.put(EswsBasket.EswsBasketOffersInfo.class.getName(), 2);
                        map.put(EswsBasket.EswsBasketTicketsInfo.class.getName(), 4);
                        if (loadingVersion <= 5) {
                            map.put(EswsBasket.EswsBasketOffersInfo.class.getName(), 1);
                            if (loadingVersion <= 4) {
                                map.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 5);
                                if (loadingVersion <= 3) {
                                    map.put(EswsBasket.EswsBasketTicketsInfo.class.getName(), 3);
                                    if (loadingVersion <= 2) {
                                        map.put(EswsBasket.EswsBasketTicketsInfo.class.getName(), 2);
                                        if (loadingVersion <= 1) {
                                            map.put(EswsBasket.EswsBasketTicketsInfo.class.getName(), 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return ImmutableMap.copyOf(map);
            } else {
                return ImmutableMap.of();
            }
        }
    };

    /**
     * Returning this makes the file lock and the synchronized methods share one monitor.
     */
    public Object getLock() {
        return this;
    }

    public final DataStreamable serializer = new DataStreamable() {
        @Override
        public void init() {
            histories = ImmutableList.of();
        }

        @Override
        public void readData(ApiDataIO.ApiDataInputStreamWrp inputStream) {
            // Discards the leading int that writeData stores as the app version code; it must
            // still be read so the list starts at the right position.
            inputStream.readInt();
            histories = inputStream.readImmutableList(TicketHistory.CREATOR);
        }

        @Override
        public void writeData(ApiDataIO.ApiDataOutputStreamWrp outputStream) {
            outputStream.write(DeviceInfo.getVersionCode(context));
            outputStream.write(histories, 0);
        }
    };

    public final AppSession appServices;
    /**
     * Starts empty and is replaced by the load in the constructor; the list is only reassigned,
     * never mutated.
     */
    public ImmutableList<TicketHistory> histories =
            ImmutableList.of();
    public final Context context;

    public TicketsHistoryDb(AppSession appServices) {
        this.appServices = appServices;
        this.context = appServices.getContext();
        FileUtils.load(context,
                file,
                serializer);
    }

    /**
     * Appends at the end without checking for an existing entry, so the same ticket can be stored
     * twice.
     */
    synchronized public void addTicket(TicketHistory newTicket) {
        ArrayList<TicketHistory> newTickets = new ArrayList<>();
        for (TicketHistory ticketHistory : histories)
            newTickets.add(ticketHistory);
        newTickets.add(newTicket);
        histories = ImmutableList.copyOf(newTickets);
        persist();
    }

    synchronized public ImmutableList<TicketHistory> getHistories() {
        return histories;
    }

    public void notifyChanged() {
        TicketsHistoryChangeReceiver.sendChange(context);
    }

    synchronized public void persist() {
        // The broadcast goes out before the file write; a listener calling getHistories gets the
        // already-updated list, and because getHistories is synchronized it waits while the
        // monitor is held.
        notifyChanged();
        writeFile();
    }

    public void writeFile() {
        FileUtils.save(context, file, serializer);
    }

    /**
     * Clear history
     */
    synchronized public void clear() {
        // persist runs even when the list was already empty, so each call sends a broadcast and
        // writes the file.
        if (!histories.isEmpty())
            histories = ImmutableList.of();
        persist();
    }

    /**
     * Checks and replaces tickets history only if it finds same ticket id (not full TicketHistory
     * records)
     */
    synchronized public void replaceTicket(TicketHistory oldTicket, TicketHistory newTicket) {
        ArrayList<TicketHistory> newTickets = new ArrayList<>();
        for (TicketHistory ticketHistory : histories) {
            // Matches by ticket id, so every entry with the old ticket's id is replaced by
            // newTicket; with no match the list is unchanged but is still saved and broadcast.
            if (ticketHistory.isSameTicket(TicketHistory.ticketOf(oldTicket))) {
                newTickets.add(newTicket);
            } else {
                newTickets.add(ticketHistory);
            }
        }
        histories = ImmutableList.copyOf(newTickets);
        persist();
    }

    public abstract static class TicketsHistoryChangeReceiver extends LocalEventReceiver {
        protected TicketsHistoryChangeReceiver() {
            super(ACTION);
        }

        public final static String ACTION =
                TicketsHistoryChangeReceiver.class.getName() + ".ACTION";

        public static void sendChange(Context c) {
            LocalEventReceiver.send(c, new Intent(ACTION));
        }
    }

    public static class TicketHistory extends ApiBase.ApiParcelable {
        public EswsBasket.EswsBasketTicketsInfo ticket;

        public TicketHistory(EswsBasket.EswsBasketTicketsInfo the_ticket) {
            this.ticket = the_ticket;
        }

        public static EswsBasket.EswsBasketTicketsInfo ticketOf(TicketHistory t) {
            return t.ticket;
        }

        public TicketHistory(ParcelReader parcel) {
            // Reads the single ticket object that save writes.
            ticket = parcel.readObject(EswsBasket.EswsBasketTicketsInfo.
                    CREATOR);
        }

        public EswsBasket.EswsBasketTicketsInfo getTicket() {
            return ticket;
        }

        public boolean isSameTicket(EswsBasket.EswsBasketTicketsInfo ticket) {
            // Compares ids with equals, so this ticket's id must be non-null; another instance
            // with the same id counts as the same ticket.
            return this.ticket.getId().equals(ticket.getId());
        }

        public static final ApiCreator<TicketHistory> CREATOR = new ApiCreator<TicketHistory>() {
            @Override
            public TicketHistory read(ParcelReader in) {
                return new TicketHistory(in);
            }

            @Override
            public TicketHistory[] newArray(int size) {
                return new TicketHistory[size];
            }
        };

        @Override
        public void save(ApiDataOutput outputStream, int flags) {
            outputStream.write(ticket, flags);
        }
    }
}
