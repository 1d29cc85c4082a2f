/*
 * Persists app-wide state in one versioned file: a word of bit flags, the selected and recent
 * transfer combinations, auto-update and sync status, server URL overrides, the signed-in profile,
 * saved passengers with their types and reductions, and assorted counters. The constructor loads
 * everything through FileUtils with persistenceListener, whose readData and writeData define the
 * stream layout. Most setters that change a value call saveState, which rewrites the whole file.
 * The nested parcelable classes carry passengers, profiles and tickets; each one's save and reader
 * constructor must mirror each other field for field. Changes to recent or selected transfers and
 * to the notification state are broadcast through the three receiver classes at the end.
 */
package cz.aldetor.cpsk.db;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.LocalEventReceiver;
import app.container.ParcelReader;
import app.container.BaseTaskHost;
import app.log.DataStreamable;
import app.log.DeviceInfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.ActivityState;
import cz.aldetor.cpsk.common.AppLifecycleObserver;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.fragment.TripDetailFragment;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.utils.FileUtils;
import cz.aldetor.cpsk.lib.utils.LogUtils;
import cz.aldetor.cpsk.lib.utils.ObjectUtils;
import cz.aldetor.cpsk.service.PrefsManagerService;

import app.log.TimeConstants;


import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DateTimeUtils;

/**
 * Keeps track of connection selection, profiles, data changed events and update counters.
 */
public class CommonDb {
    /**
     * Table of passenger types and fare reductions received together with a timestamp, the default
     * type id and the passenger cap. It is held in the static typesAndReductions field, and
     * Passenger.fromPassengerInfo resolves server data against it.
     */
    public static class PassengerTypesAndReductions extends ApiBase.ApiParcelable {
        /**
         * Factory the parcel reader uses to rebuild this type inside lists and optional members;
         * every nested class below pairs a CREATOR like this with a reader constructor.
         */
        public static final ApiCreator<PassengerTypesAndReductions> CREATOR = new ApiCreator<PassengerTypesAndReductions>() {
            @Override
            public PassengerTypesAndReductions read(ParcelReader reader) {
                return new PassengerTypesAndReductions(reader);
            }

            @Override
            public PassengerTypesAndReductions[] newArray(int size) {
                return new PassengerTypesAndReductions[size];
            }
        };

        private ImmutableList passengerTypes;
        private ImmutableList reductions;
        private long timestamp;
        private int defaultPassengerId;
        private int maxPassengers;

        /**
         * Empty table handed out when nothing is loaded: timestamp and both ids stay 0 and isEmpty
         * reports true.
         */
        public PassengerTypesAndReductions() {
            this.passengerTypes = ImmutableList.of();
            this.reductions = ImmutableList.of();
        }

        public PassengerTypesAndReductions(ImmutableList passengerTypes, ImmutableList reductions, long timestamp, int defaultPassengerId, int maxPassengers) {
            this.timestamp = timestamp;
            this.passengerTypes = passengerTypes;
            this.reductions = reductions;
            this.defaultPassengerId = defaultPassengerId;
            this.maxPassengers = maxPassengers;
        }

        /**
         * Reads fields in exactly the order save writes them, timestamp first; changing one side
         * without the other misaligns every later field.
         */
        public PassengerTypesAndReductions(ParcelReader reader) {
            this.timestamp = reader.readLong();
            this.passengerTypes = reader.readImmutableList(PassengerType.CREATOR);
            this.reductions = reader.readImmutableList(PassengerReduction.CREATOR);
            this.defaultPassengerId = reader.readInt();
            this.maxPassengers = reader.readInt();
        }

        // the last type matching the default id wins
        public PassengerType getDefaultPassengerType() {
            // Starts as null, so the result stays null when no type carries the default id, e.g.
            // types 1 and 2 with default 5.
            PassengerType result = null;
            for (Object item : passengerTypes) {
                PassengerType itSource = (PassengerType) item;
                if (itSource.getTypeId() == defaultPassengerId) {
                    result = itSource;
                }
            }
            return result;
        }

        /**
         * Keeps the stored reductions whose id appears in boarding; the result follows the order
         * of the stored reductions, not of boarding. With stored ids 7, 3, 9 and boarding [9, 7],
         * the result holds 7 then 9.
         */
        public ImmutableList filterReductions(ImmutableList boarding) {
            List<PassengerReduction> result = new ArrayList<>();
            for (Object item : reductions) {
                PassengerReduction itSource = (PassengerReduction) item;
                // The long id is narrowed and boxed as an Integer before the lookup, because
                // contains compares with equals and a boxed Long never equals an Integer.
                if (boarding.contains((int) itSource.getReductionId())) {
                    result.add(itSource);
                }
            }
            return ImmutableList.copyOf(result);
        }

        public int getDefaultPassengerId() {
            return defaultPassengerId;
        }

        public int getMaxPassengers() {
            return maxPassengers;
        }

        public ImmutableList getPassengerTypes() {
            return passengerTypes;
        }

        public ImmutableList getReductions2() {
            return reductions;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Only the type list decides emptiness, so a table with reductions but no types still
         * counts as empty.
         */
        public boolean isEmpty() {
            return passengerTypes.isEmpty();
        }

        /**
         * Returns the first type with that id and otherwise falls back to getDefaultPassengerType,
         * which can itself return null.
         */
        public PassengerType getPassengerTypeById(int passengerTypeId) {
            for (Object item : passengerTypes) {
                PassengerType itSource = (PassengerType) item;
                if (itSource.getTypeId() == passengerTypeId) {
                    return itSource;
                }
            }
            return getDefaultPassengerType();
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.write(timestamp);
            writer.write(passengerTypes, flags);
            writer.write(reductions, flags);
            writer.write(defaultPassengerId);
            writer.write(maxPassengers);
        }
    }

    /**
     * One passenger category with the reduction ids allowed for it and a flag word; equality rests
     * on typeId alone.
     */
    public static class PassengerType extends ApiBase.ApiParcelable {
        public static final ApiCreator<PassengerType> CREATOR = new ApiCreator<PassengerType>() {
            @Override
            public PassengerType read(ParcelReader reader) {
                return new PassengerType(reader);
            }

            @Override
            public PassengerType[] newArray(int size) {
                return new PassengerType[size];
            }
        };

        private long typeId;
        private String description;
        private ImmutableList reductionIds;
        private int flags;

        public PassengerType(long typeId, String description, ImmutableList reductionIds, int flags) {
            this.typeId = typeId;
            this.description = description;
            this.reductionIds = reductionIds;
            this.flags = flags;
        }

        /**
         * Copies the scalar fields into a new object; the reduction id list reference is shared
         * with the source.
         */
        public PassengerType(PassengerType source) {
            this(source.getTypeId(), source.getDescription(), source.getReductionIds(), source.getFlags());
        }

        public PassengerType(ParcelReader reader) {
            this.typeId = reader.readLong();
            this.description = reader.readString();
            // Reduction ids are read as a plain integer list, matching writeIntegers in save.
            this.reductionIds = reader.readIntegers();
            this.flags = reader.readInt();
        }

        public long getTypeId() {
            return typeId;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof PassengerType)) return false;
            PassengerType otherTyped = (PassengerType) other;

            // Two types with the same id but different description or flags compare equal;
            // Passenger.equals relies on this through ObjectUtils.isEqual.
            return otherTyped.getTypeId() == getTypeId();
        }

        public String getDescription() {
            return description;
        }

        public int getFlags() {
            return flags;
        }

        public ImmutableList getReductionIds() {
            return reductionIds;
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.write(typeId);
            writer.write(description);
            writer.writeIntegers(reductionIds);
            // this.flags is required here because the parameter named flags holds the write flags;
            // a bare flags would write the wrong value.
            writer.write(this.flags);
        }
    }

    /**
     * A single fare reduction; like PassengerType it compares by id only, so list equality over
     * reductions in Passenger.equals checks ids in order.
     */
    public static class PassengerReduction extends ApiBase.ApiParcelable {
        public static final ApiCreator<PassengerReduction> CREATOR = new ApiCreator<PassengerReduction>() {
            @Override
            public PassengerReduction read(ParcelReader reader) {
                return new PassengerReduction(reader);
            }

            @Override
            public PassengerReduction[] newArray(int size) {
                return new PassengerReduction[size];
            }
        };

        private long reductionId;
        private String description;
        private int flags;

        public PassengerReduction(long reductionId, String description, int flags) {
            this.reductionId = reductionId;
            this.description = description;
            this.flags = flags;
        }

        public PassengerReduction(ParcelReader reader) {
            this.reductionId = reader.readLong();
            this.description = reader.readString();
            this.flags = reader.readInt();
        }

        public long getReductionId() {
            return reductionId;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof PassengerReduction)) return false;
            PassengerReduction otherTyped = (PassengerReduction) other;

            return otherTyped.getReductionId() == getReductionId();
        }

        public String getDescription() {
            return description;
        }

        public int getFlags() {
            return flags;
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.write(reductionId);
            writer.write(description);
            // Again this.flags, not the write-flags parameter of the same name.
            writer.write(this.flags);
        }
    }

    /**
     * Recently used list of passenger name records. mergeNames and removeName build a new list and
     * store a fresh ImmutableList, so a list obtained earlier from getNames keeps its old
     * contents.
     */
    public static class PassengerNameGroup extends ApiBase.ApiParcelable {
        public static final ApiCreator<PassengerNameGroup> CREATOR = new ApiCreator<PassengerNameGroup>() {
            @Override
            public PassengerNameGroup read(ParcelReader reader) {
                return new PassengerNameGroup(reader);
            }

            @Override
            public PassengerNameGroup[] newArray(int size) {
                return new PassengerNameGroup[size];
            }
        };

        /**
         * Public, but both mutators replace the reference instead of editing the list.
         */
        public ImmutableList names;

        public PassengerNameGroup(ParcelReader reader) {
            this.names = reader.readImmutableList(PassengerName.CREATOR);
        }

        public PassengerNameGroup(ImmutableList names) {
            this.names = names;
        }

        /**
         * Swaps in an empty list without saving; CommonDb.clearPassengerNames saves afterwards.
         */
        public void clearNames() {
            names = ImmutableList.copyOf(new ArrayList<PassengerName>());
        }

        public ImmutableList getNames() {
            return names;
        }

        /**
         * Puts the given names to the front of the list, completing them from matching stored names;
         * names already covered by a stored one are skipped. At most 10 names are kept.
         */
        public PassengerNameGroup mergeNames(List<PassengerName> names) {
            // Works on a mutable copy; the field is replaced only once all names are processed.
            List<PassengerName> newList = new ArrayList<>(this.names);
            // Each added name goes to index 0 in turn, so of several new names the last one ends
            // up first: adding A then B gives B, A, then the old entries.
            for (PassengerName itAdd : names) {
                boolean duplicate = false;
                ListIterator<PassengerName> iterator = newList.listIterator();
                while (iterator.hasNext()) {
                    PassengerName itNow = iterator.next();
                    // For each stored entry the duplicate test runs before the match test, and the
                    // scan stops at the first stored entry that passes either. Example: stored X Y
                    // with email e is a duplicate holder for added X Y with no email, so the added
                    // one is skipped.
                    if (itNow.isDuplicateOf(itAdd)) {
                        duplicate = true;
                        break;
                    } else if (itNow.matches(itAdd)) {
                        itAdd.setName(!itAdd.name.isEmpty() ? itAdd.name : itNow.name);
                        itAdd.setSurname(!itAdd.surname.isEmpty() ? itAdd.surname : itNow.surname);
                        itAdd.setBirthdate(!itAdd.birthdate.equals(TimeConstants.EPOCH) ? itAdd.birthdate : itNow.birthdate);
                        itAdd.setEmail(!itAdd.email.isEmpty() ? itAdd.email : itNow.email);
                        itAdd.setPhone(!itAdd.phone.isEmpty() ? itAdd.phone : itNow.phone);

                        // Removing the stored entry through the iterator makes the later add at
                        // index 0 act as a move to the front instead of leaving two records.
                        iterator.remove();
                        break;
                    }
                }
                if (!duplicate) {
                    newList.add(0, itAdd);
                }
            }

            // Truncation happens after all inserts, so the newest entries survive: 9 stored plus 3
            // new non-matching names leave the 3 new ones and the first 7 stored.
            this.names = ImmutableList.copyOf(newList.size() > 10 ? newList.subList(0, 10) : newList);

            return this;
        }

        /**
         * Removes every stored entry that isDuplicateOf the given name, not only the first. The
         * given name's empty fields act as wildcards, so a name with only a surname set and an
         * EPOCH birthdate removes all entries with that surname.
         */
        public PassengerNameGroup removeName(PassengerName name) {
            List<PassengerName> newList = new ArrayList<>(names);
            ListIterator<PassengerName> iterator = newList.listIterator();
            while (iterator.hasNext()) {
                PassengerName itNow = iterator.next();
                if (itNow.isDuplicateOf(name)) {
                    iterator.remove();
                }
            }

            this.names = ImmutableList.copyOf(newList);

            return this;
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.write(names, flags);
        }
    }

    /**
     * Holds the saved passenger list; CommonDb replaces the whole group through setPassengerGroup
     * instead of editing it.
     */
    public static class PassengerGroup extends ApiBase.ApiParcelable {
        public static final ApiCreator<PassengerGroup> CREATOR = new ApiCreator<PassengerGroup>() {
            @Override
            public PassengerGroup read(ParcelReader reader) {
                return new PassengerGroup(reader);
            }

            @Override
            public PassengerGroup[] newArray(int size) {
                return new PassengerGroup[size];
            }
        };

        private ImmutableList passengers;

        public PassengerGroup(ParcelReader reader) {
            this.passengers = reader.readImmutableList(Passenger.CREATOR);
        }

        public PassengerGroup(ImmutableList passengers) {
            this.passengers = passengers;
        }

        public ImmutableList getPassengers() {
            return passengers;
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.write(passengers, flags);
        }
    }

    /**
     * A name record in which empty strings and TimeConstants.EPOCH mean a field is unknown;
     * isDuplicateOf and matches both depend on that convention.
     */
    public static class PassengerName extends ApiBase.ApiParcelable {
        public static final ApiCreator<PassengerName> CREATOR = new ApiCreator<PassengerName>() {
            @Override
            public PassengerName read(ParcelReader reader) {
                return new PassengerName(reader);
            }

            @Override
            public PassengerName[] newArray(int size) {
                return new PassengerName[size];
            }
        };

        private String name;
        private String surname;
        private DateTime birthdate;
        private String email;
        private String phone;

        public PassengerName(String name, String surname, DateTime birthdate, String email, String phone) {
            this.name = name;
            this.surname = surname;
            this.birthdate = birthdate;
            this.email = email;
            this.phone = phone;
        }

        public PassengerName(ParcelReader reader) {
            this.name = reader.readString();
            this.surname = reader.readString();
            // The class version comes from the map built in createClassVersionsMap: files at data
            // version 15 or below report version 1 here, whose records hold only name and surname,
            // so the newer fields get the unknown values.
            if (reader.getClassVersion(PassengerName.class.getName()) <= 1) {
                this.birthdate = TimeConstants.EPOCH;
                this.email = "";
                this.phone = "";

            } else {
                this.birthdate = reader.readDateTime();
                this.email = reader.readString();
                this.phone = reader.readString();
            }
        }

        public DateTime getBirthdate() {
            return birthdate;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getSurname() {
            return surname;
        }

        /**
         * True when other adds nothing new: each of other's fields either equals this one's or is
         * unknown. Not symmetric: with this = X Y e and other = X Y it is true, with the roles
         * swapped it is false because e is not empty.
         */
        public boolean isDuplicateOf(PassengerName other) {
            return ((name.equals(other.name) || other.name.isEmpty())
                    && (surname.equals(other.surname) || other.surname.isEmpty())
                    && (birthdate.equals(other.birthdate) || other.birthdate.equals(TimeConstants.EPOCH))
                    && (email.equals(other.email) || other.email.isEmpty())
                    && (phone.equals(other.phone) || other.phone.isEmpty()));
        }

        /**
         * Symmetric compatibility test: each field pair must be equal or unknown on at least one
         * side. Two records with different non-empty e-mails never match, even with equal names.
         */
        public boolean matches(PassengerName other) {
            return ((name.isEmpty() || other.name.isEmpty() || other.name.equals(name))
                    && (surname.isEmpty() || other.surname.isEmpty() || other.surname.equals(surname))
                    && (birthdate.equals(TimeConstants.EPOCH) || other.birthdate.equals(TimeConstants.EPOCH) || other.birthdate.equals(birthdate))
                    && (email.isEmpty() || other.email.isEmpty() || other.email.equals(email))
                    && (phone.isEmpty() || other.phone.isEmpty() || other.phone.equals(phone)));
        }

        public void setBirthdate(DateTime birthdate) {
            this.birthdate = birthdate;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setSurname(String surname) {
            this.surname = surname;
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.write(name);
            writer.write(surname);
            writer.write(birthdate);
            writer.write(email);
            writer.write(phone);
        }
    }

    /**
     * List of previously used e-mail strings; clearEmails swaps in an empty list and does not save
     * by itself.
     */
    public static class UsedEmailGroup extends ApiBase.ApiParcelable {
        public static final ApiCreator<UsedEmailGroup> CREATOR = new ApiCreator<UsedEmailGroup>() {
            @Override
            public UsedEmailGroup read(ParcelReader reader) {
                return new UsedEmailGroup(reader);
            }

            @Override
            public UsedEmailGroup[] newArray(int size) {
                return new UsedEmailGroup[size];
            }
        };

        private ImmutableList emails;

        public UsedEmailGroup(ParcelReader reader) {
            this.emails = reader.readStrings();
        }

        public UsedEmailGroup(ImmutableList emails) {
            this.emails = emails;
        }

        public void clearEmails() {
            emails = ImmutableList.copyOf(new ArrayList<String>());
        }

        public ImmutableList getEmails() {
            return emails;
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.writeStrings(emails);
        }
    }

    /**
     * A saved passenger: a profile supplying name and birthdate, a type, the chosen reductions and
     * two flags that map to bits 1 and 2 of the server flag word in fromPassengerInfo and
     * toPassengerInfo.
     */
    public static class Passenger extends ApiBase.ApiParcelable {
        public static final ApiCreator<Passenger> CREATOR = new ApiCreator<Passenger>() {
            @Override
            public Passenger read(ParcelReader reader) {
                return new Passenger(reader);
            }

            @Override
            public Passenger[] newArray(int size) {
                return new Passenger[size];
            }
        };

        private long passengerId;
        private UserProfile profile;
        private PassengerType passengerType;
        private ImmutableList reductions;
        private boolean flagOne;
        private boolean flagTwo;

        /**
         * Leaves passengerId at 0; fromPassengerInfo uses this constructor, so passengers built
         * from server data all carry id 0.
         */
        public Passenger(UserProfile profile, PassengerType passengerType, ImmutableList reductions, boolean flagOne, boolean flagTwo) {
            this.profile = profile;
            this.passengerType = passengerType;
            this.reductions = reductions;
            this.flagOne = flagOne;
            this.flagTwo = flagTwo;
        }

        public Passenger(long passengerId, UserProfile profile, PassengerType passengerType, ImmutableList reductions, boolean flagOne, boolean flagTwo) {
            this.passengerId = passengerId;
            this.profile = profile;
            this.passengerType = passengerType;
            this.reductions = reductions;
            this.flagOne = flagOne;
            this.flagTwo = flagTwo;
        }

        /**
         * Copies profile and type into new objects so edits to the copy do not reach the source;
         * the reductions list reference is shared.
         */
        public Passenger(Passenger source) {
            this(source.getPassengerId(), new UserProfile(source.getProfile()), new PassengerType(source.getPassengerType()), source.getReductions(), source.isFlagOne(), source.isFlagTwo());
        }

        public Passenger(ParcelReader reader) {
            this.passengerId = reader.readLong();
            this.profile = reader.readObject(UserProfile.CREATOR);
            this.passengerType = reader.readObject(PassengerType.CREATOR);
            this.reductions = reader.readImmutableList(PassengerReduction.CREATOR);
            this.flagOne = reader.readBoolean();
            this.flagTwo = reader.readBoolean();
        }

        /**
         * Resolves the type and reductions against the static typesAndReductions table; an unknown
         * type id falls back to the default type. Profile id, e-mail, phone and last login stay
         * empty and type 0. Server flags 3 set both flags, flags 2 only flagTwo.
         */
        public static Passenger fromPassengerInfo(EswsPrefs.EswsPrefsPassengerInfo passengerInfo) {
            return new Passenger(
                    new UserProfile("", 0, "", passengerInfo.getName(), passengerInfo.getSurname(), "", "", passengerInfo.getBirthdate(), false),
                    typesAndReductions.getPassengerTypeById(passengerInfo.getPassengerId()),
                    typesAndReductions.filterReductions(passengerInfo.getReducId()),
                    (passengerInfo.getFlags() & 1) != 0,
                    (passengerInfo.getFlags() & 2) != 0
            );
        }

        public ImmutableList getReductions() {
            return reductions;
        }

        public long getPassengerId() {
            return passengerId;
        }

        public PassengerType getPassengerType() {
            return passengerType;
        }

        public UserProfile getProfile() {
            return profile;
        }

        public boolean isFlagOne() {
            return flagOne;
        }

        public boolean isFlagTwo() {
            return flagTwo;
        }

        public void setFlagOne(boolean flagOne) {
            this.flagOne = flagOne;
        }

        public void setFlagTwo(boolean flagTwo) {
            this.flagTwo = flagTwo;
        }

        public void setPassengerType(PassengerType passengerType) {
            this.passengerType = passengerType;
        }

        public void setProfile(UserProfile profile) {
            this.profile = profile;
        }

        public void setReductions(ImmutableList reductions) {
            this.reductions = reductions;
        }

        /**
         * Inverse of fromPassengerInfo: ids are narrowed to int and the flag word is rebuilt as 1
         * for flagOne plus 2 for flagTwo, so both set gives 3. Only name, surname and birthdate of
         * the profile are carried over.
         */
        public EswsPrefs.EswsPrefsPassengerInfo toPassengerInfo() {
            List<Integer> reductionIds = new ArrayList<>();
            for (Object item : getReductions()) {
                reductionIds.add((int) ((PassengerReduction) item).getReductionId());
            }

            return new EswsPrefs.EswsPrefsPassengerInfo(ImmutableList.copyOf(reductionIds), (int) getPassengerType().getTypeId(), getProfile().getName(), getProfile().getSurname(), (isFlagOne() ? 1 : 0) + (isFlagTwo() ? 2 : 0), getProfile().getBirthdate());
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof Passenger)) return false;
            Passenger otherTyped = (Passenger) other;

            // A negated OR of mismatches: equal only when id, profile, type, reductions and both
            // flags all agree. Profile and type go through ObjectUtils.isEqual, while the
            // reductions list uses its own equals.
            return !(otherTyped.getPassengerId() != getPassengerId() || !ObjectUtils.isEqual(otherTyped.getProfile(), getProfile()) || !ObjectUtils.isEqual(otherTyped.getPassengerType(), getPassengerType()) || !otherTyped.getReductions().equals(getReductions()) || otherTyped.isFlagOne() != isFlagOne() || otherTyped.isFlagTwo() != isFlagTwo());
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.write(passengerId);
            writer.write(profile, flags);
            writer.write(passengerType, flags);
            writer.write(reductions, flags);
            writer.write(flagOne);
            writer.write(flagTwo);
        }

    }

    /**
     * Signed-in user data persisted by CommonDb; the reader constructor adds fields by class
     * version so files written by older layouts still load.
     */
    public static class UserProfile extends ApiBase.ApiParcelable {
        public static final ApiCreator<UserProfile> CREATOR = new ApiCreator<UserProfile>() {
            @Override
            public UserProfile read(ParcelReader reader) {
                return new UserProfile(reader);
            }

            @Override
            public UserProfile[] newArray(int size) {
                return new UserProfile[size];
            }
        };

        private String id;
        private int type;
        private String email;
        private String name;
        private String surname;
        private String phone;
        private String lastLogin;
        private DateTime birthdate;
        private boolean rememberedCard;

        public UserProfile(String id, int type, String email, String name, String surname, String phone, String lastLogin, DateTime birthdate, boolean rememberedCard) {
            this.id = id;
            this.type = type;
            this.email = email;
            this.name = name;
            this.surname = surname;
            this.phone = phone;
            this.lastLogin = lastLogin;
            this.birthdate = birthdate;
            this.rememberedCard = rememberedCard;
        }

        public UserProfile(UserProfile source) {
            this(source.getId(), source.getType(), source.getEmail(), source.getName(), source.getSurname(), source.getPhone(), source.getLastLogin(), source.getBirthdate(), source.isRememberedCard());
        }

        public UserProfile(ParcelReader reader) {
            this.id = reader.readString();
            this.type = reader.readInt();
            this.email = reader.readString();
            this.name = reader.readString();
            this.surname = reader.readString();
            this.phone = reader.readString();
            this.lastLogin = reader.readString();
            // Version 1 records lack the birthdate and version 2 records also lack rememberedCard;
            // createClassVersionsMap assigns version 2 for data version 16 and version 1 for 15
            // and below.
            if (reader.getClassVersion(UserProfile.class.getName()) <= 1) {
                this.birthdate = TimeConstants.EPOCH;
            } else {
                this.birthdate = reader.readDateTime();
            }
            if (reader.getClassVersion(UserProfile.class.getName()) <= 2) {
                this.rememberedCard = false;
            } else {
                this.rememberedCard = reader.readBoolean();
            }
        }

        public DateTime getBirthdate() {
            return birthdate;
        }

        public String getEmail() {
            return email;
        }

        /**
         * Substitutes a localized placeholder for a null or empty e-mail.
         */
        public String getEmailOrDefault(Context context) {
            if (email == null || email.isEmpty())
                return context.getString(R.string.login_email_not_accessible);
            else
                return this.email;
        }

        /**
         * Plain concatenation, so a null part shows up as the text null.
         */
        public String getFullName() {
            return name + " " + surname;
        }

        public String getId() {
            return id;
        }

        public String getLastLogin() {
            return lastLogin;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getSurname() {
            return surname;
        }

        public int getType() {
            return type;
        }

        public boolean isRememberedCard() {
            return rememberedCard;
        }

        public void setBirthdate(DateTime birthdate) {
            this.birthdate = birthdate;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setId(String userId) {
            this.id = userId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setSurname(String surname) {
            this.surname = surname;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof UserProfile)) return false;
            UserProfile otherTyped = (UserProfile) other;

            // lastLogin and rememberedCard are not compared, so profiles differing only in those
            // are equal; the int type is boxed for ObjectUtils.isEqual.
            return !(!ObjectUtils.isEqual(otherTyped.getId(), getId()) || !ObjectUtils.isEqual(otherTyped.getType(), getType()) || !ObjectUtils.isEqual(otherTyped.getEmail(), getEmail()) || !ObjectUtils.isEqual(otherTyped.getName(), getName()) || !ObjectUtils.isEqual(otherTyped.getSurname(), getSurname()) || !ObjectUtils.isEqual(otherTyped.getPhone(), getPhone()) || !ObjectUtils.isEqual(otherTyped.getBirthdate(), getBirthdate()));
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.write(id);
            writer.write(type);
            writer.write(email);
            writer.write(name);
            writer.write(surname);
            writer.write(phone);
            writer.write(lastLogin);
            writer.write(birthdate);
            writer.write(rememberedCard);
        }
    }

    /**
     * Outbound and optional return leg of a ticket, each with its connection, param and time, plus
     * from and to texts. Connections and params are written with their class name so
     * readOptParcelableWithName can rebuild them, and all six leg members may be null.
     */
    public static class Ticket extends ApiBase.ApiParcelable {
        public static final ApiCreator<Ticket> CREATOR = new ApiCreator<Ticket>() {
            @Override
            public Ticket read(ParcelReader reader) {
                return new Ticket(reader);
            }

            @Override
            public Ticket[] newArray(int size) {
                return new Ticket[size];
            }
        };

        public Ticket(ParcelReader reader) {
            // Field initializers run before this body regardless of their position in the class,
            // so from and to end up as read here, not as the empty defaults.
            this.outboundConnection = (CrwsConnectionInfo) reader.readOptParcelableWithName();
            this.outboundParam = (FjParamsDb.FjParam) reader.readOptParcelableWithName();
            this.outboundTime = reader.readOptDateTime();
            this.returnConnection = (CrwsConnectionInfo) reader.readOptParcelableWithName();
            this.returnParam = (FjParamsDb.FjParam) reader.readOptParcelableWithName();
            this.returnTime = reader.readOptDateTime();
            this.from = reader.readString();
            this.to = reader.readString();
        }

        private CrwsConnectionInfo outboundConnection;
        private CrwsConnectionInfo returnConnection;
        private FjParamsDb.FjParam outboundParam;
        private FjParamsDb.FjParam returnParam;
        private DateTime outboundTime;
        private DateTime returnTime;
        private String from = "";
        private String to = "";

        public Ticket() {
        }

        /**
         * Checks the return leg when isInbound is true, otherwise the outbound leg; the chosen
         * connection must be set.
         */
        public boolean canShowAlternatives(boolean isInbound) {
            return (isInbound && returnConnection.canShowAlternativeOffers()) || (!isInbound && outboundConnection.canShowAlternativeOffers());
        }

        public CrwsConnectionInfo getReturnConnection() {
            return returnConnection;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        public CrwsConnectionInfo getOutboundConnection() {
            return outboundConnection;
        }

        public void setReturnConnection(CrwsConnectionInfo returnConnection) {
            this.returnConnection = returnConnection;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setOutboundConnection(CrwsConnectionInfo outboundConnection) {
            this.outboundConnection = outboundConnection;
        }

        public void setTo(String to) {
            this.to = to;
        }

        @Override
        public void save(ApiDataOutput writer, int flags) {
            writer.writeOptWithName(outboundConnection, flags);
            writer.writeOptWithName(outboundParam, flags);
            writer.writeOpt(outboundTime);
            writer.writeOptWithName(returnConnection, flags);
            writer.writeOptWithName(returnParam, flags);
            writer.writeOpt(returnTime);
            writer.write(from);
            writer.write(to);
        }
    }

    /**
     * Static, so it is shared by every CommonDb instance and read by Passenger.fromPassengerInfo;
     * init and readData overwrite it whenever an instance loads.
     */
    private static PassengerTypesAndReductions typesAndReductions;
    private int rangeStart;
    private int rangeEnd;
    private int lastVersion;
    private int errorCount;
    private int retryCount;
    private boolean passengersLocked;
    private String ticketServer;
    private EswsPayment.EswsPaymentTypeInfo cardPaymentType;
    private EswsPayment.EswsPaymentTypeInfo onlinePaymentType;
    private EswsPayment.EswsPaymentTypeInfo cashPaymentType;
    private boolean paymentEnabled;
    private boolean notifyEnabled;
    private boolean loggedIn;
    private boolean offlineMode;
    private UserProfile userProfile;
    private PassengerGroup passengerGroup;
    private PassengerNameGroup passengerNameGroup;
    private UsedEmailGroup usedEmailGroup;
    private String tripFrom;
    private String contactPhone;
    private String contactEmail;
    private String crwsServerUrl;
    private String crwsResourcesUrl;
    private String eswsServerUrl;
    private String orderingBaseUrl;
    private long lastUpdateTime;
    /**
     * File descriptor passed to FileUtils.load and save, using this instance as its lock through
     * getLock.
     */
    private final FileUtils.VersionedFile persistence =
            new FileUtils.VersionedFile(
                    getLock(),
                    "CommonDb.obj",
                    25,
                    Integer.MIN_VALUE,
                    24) {
                @Override
                public ImmutableMap<String, Integer> createClassVersionsMap(int dataVersion) {
                    // Tells nested readers which class layout an older file used: data version 16
                    // maps UserProfile to 2; 15 and below map UserProfile and PassengerName to 1;
                    // newer files get an empty map.
                    if (dataVersion <= 16) {
                        Map<String, Integer> versionsMap = new HashMap<>();
                        versionsMap.put(UserProfile.class.getName(), 2);
                        if (dataVersion <= 15) {
                            versionsMap.put(UserProfile.class.getName(), 1);
                            versionsMap.put(PassengerName.class.getName(), 1);
                        }
                        return ImmutableMap.copyOf(versionsMap);
                    } else {
                        return ImmutableMap.of();
                    }
                }
            };
    private int syncState = 0;
    /**
     * Bit word read through the isBit and masked getters and changed through setFlags and the
     * masked setters; on disk it is stored XOR-ed with 0x3262a0.
     */
    private int flags = 0;
    private int ignoredFlags = 0;
    private String selectedTtId = "";
    private String deviceId = "";
    /**
     * Up to three recent combination ids with the newest first, kept by addRecentTransferIds.
     */
    private ImmutableList recentTransferIds = ImmutableList.of();
    private int autoUpdatesMode = 0;
    private long lastAutoUpdateTime = 0L;
    private String statusMessage = "";
    private long expiryTime = 0L;
    private boolean tipsEnabled = true;
    private int tripTypeId = 0;
    private int sortOrder = 3;
    private String encryptionType = "sshj";
    private boolean anonymousUsage = true;
    private int refreshMode = 2;
    private long lastCheckTime = 0L;
    private int currentPage = 0;
    private int visitCount = 0;
    private int resultLimit = 2;
    private boolean pendingSync = false;
    private boolean hasSearched = false;
    /**
     * resetMinDepartureTime stores instant 0 here; syncPassengersFromServer compares this field
     * with TimeConstants.EPOCH to tell whether a first sync is still pending, and otherwise adopts
     * only server data stamped after it.
     */
    private DateTime minDepartureTime = new DateTime(0L, DateTimeZone.UTC);
    private long lastPriceCheck = 0L;
    private boolean trackingEnabled = false;
    private int currentStep = 0;
    /**
     * Bridges the versioned file and the fields: init sets starting values, readData decodes a
     * stored stream and writeData encodes the current fields. writeData always writes the full
     * newest layout, while readData skips whatever the file's data version predates.
     */
    private final DataStreamable persistenceListener = new DataStreamable() {
        @Override
        public void init() {
            // Starting values; flags begin at 0x3262a0, which writeData turns into a stored 0, and
            // a fresh device id is generated.
            syncState = 0;
            flags = 0x3262a0;
            selectedTtId = "";
            generateDeviceId();
            recentTransferIds = ImmutableList.of();
            autoUpdatesMode = 0;
            lastAutoUpdateTime = 0L;
            statusMessage = "";
            expiryTime = 0L;
            userProfile = null;
            // Clears the static table as well, which affects every instance.
            typesAndReductions = null;
            passengerGroup = null;
            passengerNameGroup = null;
            tripFrom = null;
            contactPhone = null;
            contactEmail = null;
            crwsServerUrl = null;
            crwsResourcesUrl = null;
            eswsServerUrl = null;
            orderingBaseUrl = null;
            lastUpdateTime = 0L;
            rangeStart = -1;
            rangeEnd = -1;
            lastVersion = -1;
            tripTypeId = 0;
            ignoredFlags = 0;
            errorCount = -1;
            retryCount = 0;
            usedEmailGroup = null;
            passengersLocked = false;
            sortOrder = 3;
            ticketServer = null;
            encryptionType = "sshj";
            anonymousUsage = true;
            refreshMode = 0;
            cardPaymentType = null;
            onlinePaymentType = null;
            cashPaymentType = null;
            paymentEnabled = false;
            lastCheckTime = 0L;
            currentPage = 0;
            visitCount = 0;
            notifyEnabled = false;
            resultLimit = 2;
            tipsEnabled = true;
            pendingSync = false;
            hasSearched = false;
            minDepartureTime = new DateTime(0L, DateTimeZone.UTC);
            loggedIn = false;
            offlineMode = false;
            lastPriceCheck = 0L;
            trackingEnabled = false;
            currentStep = 0;
        }

        @Override
        public void readData(ApiDataIO.ApiDataInputStreamWrp reader) {
            syncState = reader.readInt();

            // flags are stored XOR-ed with 0x3262a0
            final int encodedFlags = reader.readInt();
            // The expression equals encodedFlags XOR 0x3262a0: bits outside the mask pass through
            // and bits inside are inverted. A stored 0x000001 reads back as 0x3262a1.
            flags = encodedFlags & ~0x3262a0 | 0x3262a0 & ~(encodedFlags & 0x3262a0);

            selectedTtId = reader.readString();
            deviceId = reader.readString();
            recentTransferIds = reader.readStrings();

            autoUpdatesMode = reader.readInt();
            lastAutoUpdateTime = reader.readLong();
            statusMessage = reader.readString();

            // The stream holds the version code of the app that wrote it; a file from another app
            // version clears bit 0, so isBit0Set reports false until something sets the bit again.
            if (reader.readInt() != DeviceInfo.getVersionCode(context)) {
                flags &= ~1;
            }
            // Each gate reads only fields that files newer than that version contain; for an older
            // file later fields are not read and keep the values they held before. New fields go
            // at the end, here under a new gate and in writeData in the same position.
            if (reader.getDataVersion() > 11) {
                userProfile = reader.readOptObject(UserProfile.CREATOR);
                typesAndReductions = reader.readOptObject(PassengerTypesAndReductions.CREATOR);
                passengerGroup = reader.readOptObject(PassengerGroup.CREATOR);
                passengerNameGroup = reader.readOptObject(PassengerNameGroup.CREATOR);
                tripFrom = reader.readOptString();
                contactPhone = reader.readOptString();
                contactEmail = reader.readOptString();
                crwsServerUrl = reader.readOptString();
                crwsResourcesUrl = reader.readOptString();
                eswsServerUrl = reader.readOptString();
                orderingBaseUrl = reader.readOptString();
                lastUpdateTime = reader.readLong();
                rangeStart = reader.readInt();
                rangeEnd = reader.readInt();
                lastVersion = reader.readInt();
                tripTypeId = reader.readInt();
                ignoredFlags = reader.readInt();
            }
            if (reader.getDataVersion() > 12) {
                errorCount = reader.readInt();
            }
            if (reader.getDataVersion() > 13) {
                retryCount = reader.readInt();
                usedEmailGroup = reader.readOptObject(UsedEmailGroup.CREATOR);
                passengersLocked = reader.readBoolean();
            }
            if (reader.getDataVersion() > 14) {
                sortOrder = reader.readInt();
                ticketServer = reader.readOptString();
                expiryTime = reader.readLong();
            }
            if (reader.getDataVersion() > 15) {
                encryptionType = reader.readOptString();
                anonymousUsage = reader.readBoolean();
            }
            if (reader.getDataVersion() > 16) {
                refreshMode = reader.readInt();
            }
            if (reader.getDataVersion() > 17) {
                cardPaymentType = reader.readOptObject(EswsPayment.EswsPaymentTypeInfo.CREATOR);
                onlinePaymentType = reader.readOptObject(EswsPayment.EswsPaymentTypeInfo.CREATOR);
                cashPaymentType = reader.readOptObject(EswsPayment.EswsPaymentTypeInfo.CREATOR);
            }
            if (reader.getDataVersion() > 18) {
                paymentEnabled = reader.readBoolean();
                lastCheckTime = reader.readLong();
                currentPage = reader.readInt();
            }
            if (reader.getDataVersion() > 19) {
                visitCount = reader.readInt();
                notifyEnabled = reader.readBoolean();
            }
            if (reader.getDataVersion() > 20) {
                resultLimit = reader.readInt();
            }
            if (reader.getDataVersion() > 21) {
                tipsEnabled = reader.readBoolean();
            }
            if (reader.getDataVersion() > 22) {
                pendingSync = reader.readBoolean();
                hasSearched = reader.readBoolean();
            }
            if (reader.getDataVersion() > 23) {
                minDepartureTime = reader.readOptDateTime();
                loggedIn = reader.readBoolean();
                offlineMode = reader.readBoolean();
                lastPriceCheck = reader.readLong();
                trackingEnabled = reader.readBoolean();
            }
            if (reader.getDataVersion() > 24) {
                currentStep = reader.readInt();
            }
        }

        @Override
        public void writeData(ApiDataIO.ApiDataOutputStreamWrp writer) {
            writer.write(syncState);
            // The same XOR with 0x3262a0 as in readData, so writing then reading returns the
            // in-memory value: 0x3262a1 is stored as 0x000001.
            writer.write(~(flags & 0x3262a0) & 0x3262a0 | flags & ~0x3262a0);
            writer.write(selectedTtId);
            writer.write(deviceId);
            writer.writeStrings(recentTransferIds);
            writer.write(autoUpdatesMode);
            writer.write(lastAutoUpdateTime);
            writer.write(statusMessage);
            // Stamps the running app version code for the comparison in readData.
            writer.write(DeviceInfo.getVersionCode(context));
            // writeOpt accepts null members, which readData reads back with readOptObject or
            // readOptString at the same position.
            writer.writeOpt(userProfile, flags);
            writer.writeOpt(typesAndReductions, flags);
            writer.writeOpt(passengerGroup, flags);
            writer.writeOpt(passengerNameGroup, flags);
            writer.writeOpt(tripFrom);
            writer.writeOpt(contactPhone);
            writer.writeOpt(contactEmail);
            writer.writeOpt(crwsServerUrl);
            writer.writeOpt(crwsResourcesUrl);
            writer.writeOpt(eswsServerUrl);
            writer.writeOpt(orderingBaseUrl);
            writer.write(lastUpdateTime);
            writer.write(rangeStart);
            writer.write(rangeEnd);
            writer.write(lastVersion);
            writer.write(tripTypeId);
            writer.write(ignoredFlags);
            writer.write(errorCount);
            writer.write(retryCount);
            writer.writeOpt(usedEmailGroup, flags);
            writer.write(passengersLocked);
            writer.write(sortOrder);
            writer.writeOpt(ticketServer);
            writer.write(expiryTime);
            writer.writeOpt(encryptionType);
            writer.write(anonymousUsage);
            writer.write(refreshMode);
            writer.writeOpt(cardPaymentType, flags);
            writer.writeOpt(onlinePaymentType, flags);
            writer.writeOpt(cashPaymentType, flags);
            writer.write(paymentEnabled);
            writer.write(lastCheckTime);
            writer.write(currentPage);
            writer.write(visitCount);
            writer.write(notifyEnabled);
            writer.write(resultLimit);
            writer.write(tipsEnabled);
            writer.write(pendingSync);
            writer.write(hasSearched);
            writer.writeOpt(minDepartureTime);
            writer.write(loggedIn);
            writer.write(offlineMode);
            writer.write(lastPriceCheck);
            writer.write(trackingEnabled);
            writer.write(currentStep);
        }

        // Builds the id from a SecureRandom long as the high half and the current time in
        // milliseconds as the low half, formatted with UUID.toString.
        public final void generateDeviceId() {
            Random random = new SecureRandom();
            UUID uuid = new UUID(random.nextLong(), System.currentTimeMillis());
            deviceId = uuid.toString();
        }
    };
    private final AppSession app;
    private final Context context;

    /**
     * The context must be assigned before FileUtils.load, because readData calls
     * DeviceInfo.getVersionCode with it; once constructed, the instance holds the loaded or
     * initial state.
     */
    public CommonDb(AppSession app) {
        this.app = app;
        this.context = app.getContext();
        FileUtils.load(context, persistence, persistenceListener);
    }

    /**
     * Sets or clears the mask bits in a copy of flags: flags 0b0101, isSet false, mask 0b0100
     * gives 0b0001; isSet true with mask 0b0010 gives 0b0111.
     */
    public static int applyFlag(int flags, boolean isSet, int mask) {
        return isSet ? flags | mask : flags & ~mask;
    }

    /**
     * The instance itself is the lock, the same monitor the synchronized methods use, and it is
     * handed to the VersionedFile.
     */
    public Object getLock() {
        return this;
    }

    public synchronized void addFlags(int flags) {
        // Java evaluates the left operand first, so the old value is compared with the newly
        // assigned one and the file is saved only when a bit actually changed.
        if (this.flags != (this.flags = this.flags | flags)) {
            saveState();
        }
    }

    public synchronized void addIgnoredFlags(int flags) {
        // Same compare-and-assign idiom as addFlags, applied to the ignored flags.
        if (ignoredFlags != (ignoredFlags = ignoredFlags | flags)) {
            saveState();
        }
    }

    /**
     * New ids come first, then old ids not already present are appended while the list is shorter
     * than 3; the caller's list is mutated. With recent a, b, c and new [d] the result is d, a, b.
     * Saving is left to the caller, as selectTransferId does.
     */
    public synchronized void addRecentTransferIds(List<String> newTranferIds) {
        for (Object item : recentTransferIds) {
            String transfer = (String) item;
            if (newTranferIds.size() < 3 && !newTranferIds.contains(transfer)) {
                newTranferIds.add(transfer);
            }
        }

        recentTransferIds = ImmutableList.copyOf(newTranferIds);
        DataChangedReceiver.sendDataChanged(context);
    }

    /**
     * Same test as hasNoneOfFlags: true only when none of the given bits are set, so an argument
     * of 0 always gives true.
     */
    public synchronized boolean areFlagsClear(int flags) {
        return (flags & this.flags) == 0;
    }

    public synchronized boolean hasNoneOfFlags(int flags) {
        return (flags & this.flags) == 0;
    }

    /**
     * True when at least one of the given bits is set.
     */
    public synchronized boolean hasAnyFlags(int flags) {
        return (flags & this.flags) != 0;
    }

    public synchronized boolean areIgnoredFlagsClear(int flags) {
        return (flags & ignoredFlags) == 0;
    }

    public synchronized void clearFlags(int flags) {
        // Saves only when the clear removed a set bit, using the same idiom as addFlags.
        if (this.flags != (this.flags = this.flags & (~flags))) {
            saveState();
        }
    }

    /**
     * Does nothing, not even a broadcast, when the list is already empty.
     */
    public synchronized void clearRecentTransferIds() {
        if (recentTransferIds.size() > 0) {
            recentTransferIds = ImmutableList.of();
            DataChangedReceiver.sendDataChanged(context);
            saveState();
        }
    }

    /**
     * Drops the static table without saving: getTypesAndReductions then returns empty tables until
     * replaceTypesAndReductions runs, while the file keeps the old table until the next save.
     */
    public void clearTypesAndReductions() {
        typesAndReductions = null;
    }

    public synchronized void clearUserProfile() {
        userProfile = null;
        saveState();
    }

    public void clearPassengerNames() {
        // Uses the field directly rather than getPassengerNameGroup, so the group has to exist
        // before this is called.
        passengerNameGroup.clearNames();
        saveState();
    }

    /**
     * @return true if auto-updates can be started now with given interval; otherwise false
     */
    public synchronized boolean canStartAutoUpdatesNow() {
        // Mode 1 disables auto-updates entirely, whatever the elapsed time.
        if (autoUpdatesMode == 1) {
            LogUtils.debug("CommonDb", "canStartAutoUpdatesNow returns false - autoUpdatesMode == AUTO_UPDATES_OFF");
            return false;
        }
        long interval;
        // Bit 3 is set by updateStatusMessage after a successful run, so after a success the long
        // interval applies and after a failure the short one.
        if (autoUpdatesMode == 2 || isBit3Set()) {
            interval = 259200000L; //3 days
        } else {
            interval = 1800000L; //30 mins
        }

        // The absolute value keeps a clock set backwards from blocking updates; with
        // lastAutoUpdateTime 0 the difference is huge and the result is true.
        long currInterval = Math.abs(System.currentTimeMillis() - lastAutoUpdateTime);
        boolean result = currInterval >= interval;
        LogUtils.debug("CommonDb", "canStartAutoUpdatesNow returns " + result + " - interval == " + (interval / 1000L) + "s, currInterval = " + (currInterval / 1000L) + "s");
        return result;
    }

    /**
     * Pushes each stored URL override into its request class; null or empty URLs leave the current
     * server setting untouched.
     */
    public void applyServerUrls() {
        if (crwsServerUrl != null && crwsServerUrl.length() != 0)
            CrwsBase.CrwsRequest.setServerUrl(crwsServerUrl);
        if (crwsResourcesUrl != null && crwsResourcesUrl.length() != 0)
            CrwsBase.CrwsRequest.setServerUrlResources(crwsResourcesUrl);
        if (eswsServerUrl != null && eswsServerUrl.length() != 0)
            EswsBase.BaseRequest.setServerUrl(eswsServerUrl);
        if (orderingBaseUrl != null && orderingBaseUrl.length() != 0)
            TripDetailFragment.OrderingParam.setBaseUrl(orderingBaseUrl);
        // Only null is skipped here, so an empty ticket server string is still applied.
        if (ticketServer != null)
            CrwsBase.CrwsRequest.setTicketServer(ticketServer);
    }

    public synchronized void createUserProfile(String userId, int type, String email, String name, String surname, String phone, String lastLogin, DateTime birthdate, boolean rememberedCard) {
        userProfile = new UserProfile(userId, type, email, name, surname, phone, lastLogin, birthdate, rememberedCard);
        saveState();
    }

    public EswsPayment.EswsPaymentTypeInfo getCardPaymentType() {
        return cardPaymentType;
    }

    public EswsPayment.EswsPaymentTypeInfo getCashPaymentType() {
        return cashPaymentType;
    }

    public EswsPayment.EswsPaymentTypeInfo getOnlinePaymentType() {
        return onlinePaymentType;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getTripFrom() {
        return tripFrom;
    }

    public PassengerGroup getPassengerGroup() {
        return passengerGroup;
    }

    public PassengerNameGroup getPassengerNameGroup() {
        // Creates, stores and saves an empty group on first access, so the result is never null.
        PassengerNameGroup result = passengerNameGroup;
        if (result == null) {
            setPassengerNameGroup(new PassengerNameGroup(ImmutableList.of()));
            result = passengerNameGroup;
        }
        return result;
    }

    public PassengerTypesAndReductions getTypesAndReductions() {
        PassengerTypesAndReductions result = typesAndReductions;
        // A fresh empty table per call when none is loaded; it is not stored, so changes to it are
        // lost.
        return result == null ? new PassengerTypesAndReductions() : result;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRefreshMode() {
        return refreshMode;
    }

    public int getResultLimit() {
        return resultLimit;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public synchronized ImmutableList getRecentTransferIds() {
        return recentTransferIds;
    }

    public synchronized String getSelectedTtId() {
        return selectedTtId;
    }

    /**
     * Returns only the bits inside the mask; setMaskedFlags writes the same bits back.
     */
    public synchronized int getMaskedFlags() {
        return flags & 0x2a7fe0;
    }

    public synchronized int getMaskedFlags8004() {
        return flags & 0x8004;
    }

    public synchronized int getMaskedFlags400000() {
        return flags & 0x400000;
    }

    public synchronized int getAutoUpdatesMode() {
        return autoUpdatesMode;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public synchronized int getStatusCode() {
        // Values above 4 are reported as 0; values up to 4, negatives included, are returned
        // unchanged.
        int synState = syncState;
        if (synState > 4) {
            return 0;
        }
        return synState;
    }

    public synchronized String getStatusMessage() {
        return statusMessage;
    }

    public String getTicketServer() {
        return ticketServer;
    }

    public UsedEmailGroup getUsedEmailGroup() {
        UsedEmailGroup result = usedEmailGroup;
        if (result == null) {
            setUsedEmailGroup(new UsedEmailGroup(ImmutableList.of()));
            result = usedEmailGroup;
        }
        return result;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public int getTripTypeId() {
        return tripTypeId;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public boolean isPaymentEnabled() {
        return paymentEnabled;
    }

    public boolean isAnonymousUsage() {
        return anonymousUsage;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
        saveState();
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    public boolean isPassengersLocked() {
        return passengersLocked;
    }

    public boolean isTipsEnabled() {
        return tipsEnabled;
    }

    public boolean isHasSearched() {
        return hasSearched;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isLoggedInWithProfile() {
        // Both the login flag and a stored profile are required; setPassengerGroup uploads
        // passengers only when this is true.
        return loggedIn && userProfile != null;
    }

    public synchronized boolean shouldNotify(ActivityState state) {
        // True only while the expiry has passed and the app is not in the foreground;
        // setExpiryTime broadcasts a reload when this result flips.
        return isExpiredNow() && !state.isInForeground();
    }

    /**
     * Returns true when no check was made yet or the last one is older than 14 days.
     */
    public boolean isCheckDue() {
        return lastCheckTime == 0L || (System.currentTimeMillis() - lastCheckTime > 1209600000L);
    }

    public synchronized boolean isExpired() {
        return isExpiredNow();
    }

    public synchronized boolean isExpiredNow() {
        // A zero or negative expiry counts as expired, so the init default of 0 is always expired.
        long now = System.currentTimeMillis();
        return expiryTime <= 0L || expiryTime < now;
    }

    public synchronized boolean isBit0Set() {
        return (flags & 1) != 0;
    }

    public synchronized boolean isBit2Set() {
        return (flags & 4) != 0;
    }

    public synchronized boolean isBit3Set() {
        return (flags & 8) != 0;
    }

    public synchronized boolean isBit4Set() {
        return (flags & 0x10) != 0;
    }

    public synchronized boolean isBit15Set() {
        return (flags & 0x8000) != 0;
    }

    public synchronized boolean isBit16Clear() {
        return (flags & 0x10000) == 0;
    }

    /**
     * Inverted sense: clear true removes bit 16 and clear false sets it; the file is saved only
     * when the bit changed.
     */
    public synchronized void setBit16Clear(boolean clear) {
        int oldFlags = flags;
        flags &= (~0x10000);
        if (!clear)
            flags |= 0x10000;
        if (oldFlags != flags)
            saveState();
    }

    public synchronized boolean isBit18Clear() {
        return (flags & 0x40000) == 0;
    }

    /**
     * Clears bit 18 first and sets it again only when isSet, so the bit ends up equal to isSet.
     */
    public synchronized void setBit18(boolean isSet) {
        int oldFlags = flags;
        flags &= (~0x40000);
        if (isSet)
            flags |= 0x40000;
        if (oldFlags != flags)
            saveState();
    }

    public synchronized boolean isBit20Clear() {
        return (flags & 0x100000) == 0;
    }

    public synchronized void setBit20(boolean isSet) {
        int oldFlags = flags;
        flags &= (~0x100000);
        if (isSet)
            flags |= 0x100000;
        if (oldFlags != flags)
            saveState();
    }

    public boolean isPriceCheckDue() {
        // Due when never checked or when more than 180000 ms, three minutes, have passed since
        // markLastPriceCheckNow.
        return lastPriceCheck == 0L || (System.currentTimeMillis() - lastPriceCheck > 180000L);
    }

    public synchronized void setBit0(boolean isSet) {
        setFlags(isSet, 1);
    }

    public synchronized void setBit4(boolean isSet) {
        setFlags(isSet, 16);
    }

    public synchronized void setMaskedFlags(int newFlags) {
        // Takes the mask bits from newFlags and keeps every other bit of flags. For the 0x8004
        // variant, flags 0x0005 and newFlags 0x8000 give 0x8001.
        if (flags != (flags = newFlags & 0x2a7fe0 | ~0x2a7fe0 & flags)) {
            saveState();
        }
    }

    public synchronized void setMaskedFlags8004(int newFlags) {
        if (flags != (flags = newFlags & 0x8004 | ~0x8004 & flags)) {
            saveState();
        }
    }

    public synchronized void setMaskedFlags400000(int newFlags) {
        if (flags != (flags = newFlags & 0x400000 | ~0x400000 & flags)) {
            saveState();
        }
    }

    public void setAnonymousUsage(boolean anonymousUsage) {
        this.anonymousUsage = anonymousUsage;
        saveState();
    }

    public synchronized void setCashPaymentType(EswsPayment.EswsPaymentTypeInfo cashPaymentType) {
        this.cashPaymentType = cashPaymentType;
        saveState();
    }

    public synchronized void setCardPaymentType(EswsPayment.EswsPaymentTypeInfo cardPaymentType) {
        this.cardPaymentType = cardPaymentType;
        saveState();
    }

    public synchronized void setOnlinePaymentType(EswsPayment.EswsPaymentTypeInfo onlinePaymentType) {
        this.onlinePaymentType = onlinePaymentType;
        saveState();
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
        saveState();
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
        saveState();
    }

    public void setCrwsResourcesUrl(String crwsResourcesUrl) {
        this.crwsResourcesUrl = crwsResourcesUrl;
        saveState();
    }

    public void setCrwsServerUrl(String crwsServerUrl) {
        this.crwsServerUrl = crwsServerUrl;
        saveState();
    }

    public void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
        saveState();
    }

    public void setEswsServerUrl(String eswsServerUrl) {
        this.eswsServerUrl = eswsServerUrl;
        saveState();
    }

    /**
     * The notify state is computed before and after the change, so the order of these steps
     * matters; a reload is broadcast only when the new expiry flips shouldNotify, not on every
     * change.
     */
    public synchronized void setExpiryTime(long time, ActivityState state) {
        if (expiryTime != time) {
            boolean oldShouldNotify = shouldNotify(state);
            expiryTime = time;
            saveState();
            if (oldShouldNotify != shouldNotify(state)) {
                ReloadReceiver.sendReload(context);
            }
        }
    }

    /**
     * Not saved here; the value reaches the file with the next call that saves.
     */
    public void setLastVersion(int version) {
        lastVersion = version;
    }

    public void setLastUpdateTime(long updateTime) {
        lastUpdateTime = updateTime;
        saveState();
    }

    /**
     * Resets the price check without saving, then on logout resets the sync marker and on login
     * turns tracking off; both of those save, and the final save covers the login flag itself.
     */
    public void setLoggedInAndReset(boolean loggedIn) {
        this.loggedIn = loggedIn;
        resetLastPriceCheck();
        if (!loggedIn) {
            resetMinDepartureTime();
        } else {
            setTrackingEnabled(false);
        }
        saveState();
    }

    public void setMinDepartureTime(DateTime time) {
        minDepartureTime = time;
        saveState();
    }

    public void setOrderingBaseUrl(String orderingBaseUrl) {
        this.orderingBaseUrl = orderingBaseUrl;
        saveState();
    }

    public void setErrorCount(int count) {
        // Not saved here, unlike most setters.
        errorCount = count;
    }

    public synchronized void setUsedEmailGroup(UsedEmailGroup usedEmails) {
        usedEmailGroup = usedEmails;
        saveState();
    }

    public synchronized void setPassengerNameGroup(PassengerNameGroup passengerNameGroup) {
        this.passengerNameGroup = passengerNameGroup;
        saveState();
    }

    /**
     * The upload runs only when willSync is true, a profile is logged in and a context is given;
     * the group is stored and saved in every case.
     */
    public synchronized void setPassengerGroup(Context context, PassengerGroup passengerGroup, boolean willSync) {
        this.passengerGroup = passengerGroup;
        if (willSync && isLoggedInWithProfile() && context != null) {
            // Marks the local change just after now, so syncPassengersFromServer will adopt only
            // server data stamped after it.
            setMinDepartureTime(new DateTime().plusSeconds(5));
            sendPassengersToService(context);
        }
        saveState();
    }

    /**
     * Instant 0 in UTC marks that no local passenger change has been synced.
     */
    public void resetMinDepartureTime() {
        setMinDepartureTime(new DateTime(0L, DateTimeZone.UTC));
    }

    /**
     * Not saved here; the value is written with the next saving call.
     */
    public void setPassengersLocked(boolean locked) {
        passengersLocked = locked;
    }

    public void setPaymentEnabled(boolean paymentEnabled) {
        this.paymentEnabled = paymentEnabled;
    }

    public void setTripFrom(String tripFrom) {
        this.tripFrom = tripFrom;
        saveState();
    }

    public synchronized void setTrackingEnabled(boolean dataFileHasTracking) {
        trackingEnabled = dataFileHasTracking;
        saveState();
    }

    public synchronized void markLastPriceCheckNow() {
        lastPriceCheck = System.currentTimeMillis();
        saveState();
    }

    public synchronized void markLastCheckNow() {
        lastCheckTime = System.currentTimeMillis();
        saveState();
    }

    public synchronized void resetLastPriceCheck() {
        lastPriceCheck = 0L;
    }

    public void resetCurrentPageToZero() {
        // Sets the page to 0, whereas resetCurrentPage below uses -1; both save.
        currentPage = 0;
        saveState();
    }

    public void resetCurrentPage() {
        currentPage = -1;
        saveState();
    }

    public synchronized void setAutoUpdatesMode(int mode) {
        if (autoUpdatesMode != mode) {
            autoUpdatesMode = mode;
            saveState();
        }
    }

    public synchronized void setRefreshMode(int refreshMode) {
        if (this.refreshMode != refreshMode) {
            this.refreshMode = refreshMode;
            saveState();
        }
    }

    public void setHasSearched(boolean hasSearched) {
        this.hasSearched = hasSearched;
        saveState();
    }

    public synchronized void setSortOrder(int sortOrder) {
        if (this.sortOrder != sortOrder) {
            this.sortOrder = sortOrder;
            saveState();
        }
    }

    public synchronized void setStatusCode(int syncState) {
        if (this.syncState != syncState) {
            this.syncState = syncState;
            saveState();
        }
    }

    public void setTicketServer(String ticketServer) {
        this.ticketServer = ticketServer;
        saveState();
    }

    public void setTipsEnabled(boolean tipsEnabled) {
        this.tipsEnabled = tipsEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
        saveState();
    }

    /**
     * A new trip type invalidates the loaded passenger types and reductions, so the table is
     * cleared before saving.
     */
    public synchronized void setTripTypeId(int tripTypeId) {
        if (this.tripTypeId != tripTypeId) {
            this.tripTypeId = tripTypeId;
            clearTypesAndReductions();
            saveState();
        }
    }

    public void incrementVisitCount() {
        visitCount++;
        saveState();
    }

    public void incrementCurrentPage() {
        currentPage++;
        saveState();
    }

    public void incrementRetryCount() {
        retryCount++;
        saveState();
    }

    public synchronized void selectTransferId(String ttId, int ticketType) {
        // Only an actual change of selection is acted upon; selecting the current id does nothing.
        if (!ObjectUtils.isEqual(selectedTtId, ttId)) {
            selectedTtId = ttId;
            // For ticket type 4 the id is pushed to the front of the recent list unless it is
            // already first.
            if (ticketType == 4 && (recentTransferIds.size() == 0 || !ObjectUtils.isEqual((String) recentTransferIds.get(0), ttId))) {
                List<String> newTransferIds = new ArrayList<>();
                newTransferIds.add(ttId);
                addRecentTransferIds(newTransferIds);
            }

            // Listeners receive the new id as the combId extra.
            CombinationChangedReceiver.sendCombinationChanged(context, ttId);

            saveState();
        }
    }

    /**
     * Not synchronized itself; the synchronized setters that call it hold the lock.
     */
    public final void setFlags(boolean isSet, int flags) {
        int newFlags = applyFlag(this.flags, isSet, flags);
        if (this.flags != newFlags) {
            this.flags = newFlags;
            saveState();
        }
    }

    public synchronized void setUserProfileId(String userId) {
        // Requires a stored profile.
        userProfile.setId(userId);
        saveState();
    }

    /**
     * Rewrites the whole file from the current fields through writeData; every setter that
     * persists calls this.
     */
    private void saveState() {
        FileUtils.save(context, persistence, persistenceListener);
    }

    public void sendPassengersToService(Context context) {
        // Starts the service only while AppLifecycleObserver reports the app as started; otherwise
        // the upload is skipped and only logged.
        if (AppLifecycleObserver.Companion.isStarted()) {
            LogUtils.log("CommonDb", "sendPassengersToESWS: app in foreground - service started");
            Intent passengersIntent = new Intent(app.getContext(), PrefsManagerService.class);
            // putParcelableArrayListExtra takes an ArrayList, so the immutable passenger list is
            // copied into one.
            ArrayList<Passenger> prefsPassengers = new ArrayList<>(passengerGroup.getPassengers());
            passengersIntent.putParcelableArrayListExtra("prefsPassengers", prefsPassengers);
            context.startService(passengersIntent);
        } else {
            LogUtils.log("CommonDb", "sendPassengersToESWS: app in background - service not started");
        }
    }

    //prevzeti cestujicich ze serveru
    public boolean syncPassengersFromServer(Context context, EswsPrefs.EswsPrefsPassengersInfo cloudPassengers) {
        //pokud dosud nebyla synchronizace --> porovna se pocet cestujicich
        if (minDepartureTime.isEqual(TimeConstants.EPOCH)) {
            //cestujicich na serveru je vic --> sync
            if ((passengerGroup != null && cloudPassengers.getPassengers().size() > passengerGroup.getPassengers().size())
                    || (passengerGroup == null && !cloudPassengers.getPassengers().isEmpty())) {
                // Adopting server data goes through setPassengersFromPrefs, which passes willSync
                // false, so it does not trigger an upload back.
                setPassengersFromPrefs(cloudPassengers.getPassengers());
                return true;
            }
            //je-li cestujicich v DB vic --> upload na server
            if (passengerGroup != null && passengerGroup.getPassengers().size() > cloudPassengers.getPassengers().size()) {
                sendPassengersToService(context);
                return false;
            }
        }
        //jinak se prevezmou jen novejsi data ze serveru
        else if (cloudPassengers.getTimestamp().isAfter(minDepartureTime) && !cloudPassengers.getPassengers().isEmpty()) {
            setPassengersFromPrefs(cloudPassengers.getPassengers());
            return true;
        }

        // Reached when counts are equal before the first sync, or when later server data is empty
        // or not newer than the marker; nothing changes.
        return false;
    }

    //prevod ze serveru ESWS na lokalni ulozeni cestujicich
    public void setPassengersFromPrefs(ImmutableList passengersTemp) {
        // Converts each server record through Passenger.fromPassengerInfo, so types and reductions
        // resolve against the currently loaded table.
        ImmutableList.Builder newPassengers = new ImmutableList.Builder();
        for (Object item : passengersTemp) {
            newPassengers.add(Passenger.fromPassengerInfo((EswsPrefs.EswsPrefsPassengerInfo) item));
        }

        // A null context and willSync false store and save the group without sending it to the
        // service.
        setPassengerGroup(null, new CommonDb.PassengerGroup(newPassengers.build()), false);
    }

    /**
     * Reconciles stored combination ids with the current data file: each recent id is kept if
     * still present or replaced by the combination that lists it as transferFromId, and the
     * selection is checked the same way. Nothing happens without a data file.
     */
    public void refreshTransferSelection() {
        CppDataFileClasses.CppDataFile dataFile = app.getCppManager().getDataFile();

        if (dataFile != null) {
            List<String> newTransferIds = new ArrayList<>();

            for (Object item : recentTransferIds) {
                String ttId = (String) item;
                if (dataFile.getTtInfo(ttId) == null) {
                    //id uz neexistuje --> hleda se kombinace, ktera z nej vznikla
                    for (Object entryObject : dataFile.getMapTtInfos().entrySet()) {
                        Map.Entry mentry = (Map.Entry) entryObject;
                        CppDataFileClasses.CppTtInfo ttInfo = (CppDataFileClasses.CppTtInfo) mentry.getValue();
                        // Case-insensitive match; the first hit in map iteration order wins, and
                        // an id without any successor is dropped from the list.
                        if (ttId.equalsIgnoreCase(ttInfo.getTransferFromId())) {
                            newTransferIds.add(ttInfo.getId());
                            break;
                        }
                    }
                } else {
                    newTransferIds.add(ttId);
                }
            }

            // Assigned without saving or a data-changed broadcast; it reaches the file when
            // selectTransferId below saves.
            recentTransferIds = ImmutableList.copyOf(newTransferIds);

            CppDataFileClasses.CppTtInfo selectedTtInfo = dataFile.getTtInfo(selectedTtId);

            if (selectedTtInfo == null) {
                CppDataFileClasses.CppTtInfo tranferTicket = null;
                for (Object entryObject : dataFile.getMapTtInfos().entrySet()) {
                    Map.Entry mentry = (Map.Entry) entryObject;
                    if (selectedTtId.equalsIgnoreCase(((CppDataFileClasses.CppTtInfo) mentry.getValue()).getTransferFromId())) {
                        tranferTicket = (CppDataFileClasses.CppTtInfo) mentry.getValue();
                        break;
                    }
                }

                //vybrana kombinace se v souboru nevyskytuje --> vybere se prvni
                if (tranferTicket == null) {
                    // Falls back to the first combination of the file, which must not be empty.
                    CppDataFileClasses.CppTtInfo firstTransfer = (CppDataFileClasses.CppTtInfo) dataFile.getTtInfos().get(0);
                    selectTransferId(firstTransfer.getId(), firstTransfer.getType());
                    return;
                }
                selectTransferId(tranferTicket.getId(), tranferTicket.getType());
                return;
            }
            // The selection still exists, and selectTransferId does nothing for an unchanged id,
            // so this only covers the case-insensitive lookup returning a different id.
            selectTransferId(selectedTtInfo.getId(), selectedTtInfo.getType());
        }
    }

    public void setRangeBoundsValue(int rangeStart, int rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        saveState();
    }

    public long getLastAutoUpdateTime() {
        return lastAutoUpdateTime;
    }

    /**
     * Mode 1 gives 60000 ms, mode 3 gives 300000 ms and any other mode, including the field's
     * starting 2, gives 120000 ms.
     */
    public long getRefreshIntervalMillis() {
        int mode = refreshMode;
        if (mode != 1) {
            if (mode != 3) {
                return 120000L;
            }
            return 300000L;
        }
        return 60000L;
    }

    /**
     * Replaces the static table for all instances and saves it.
     */
    public synchronized void replaceTypesAndReductions(ImmutableList receivedTypes, ImmutableList receivedReductions, long timestamp, int defaultPassenger, int maxPassengersTemp) {
        typesAndReductions = new PassengerTypesAndReductions(receivedTypes, receivedReductions, timestamp, defaultPassenger, maxPassengersTemp);

        saveState();
    }

    public synchronized void setResultLimit(int resultLimit) {
        if (this.resultLimit != resultLimit) {
            this.resultLimit = resultLimit;
            saveState();
        }
    }

    public synchronized void updateStatusMessage(boolean isSuccessfulOperation, String statusMessage) {
        // Bit 3 records whether the last run succeeded; canStartAutoUpdatesNow uses it to choose
        // the interval.
        setFlags(isSuccessfulOperation, 8);

        // Success or failure, the run time is recorded, which restarts the auto-update interval.
        lastAutoUpdateTime = System.currentTimeMillis();

        if (isSuccessfulOperation) {
            this.statusMessage = "";
        } else if (!TextUtils.isEmpty(statusMessage)) {
            this.statusMessage = statusMessage;
        }

        saveState();
    }

    /**
     * Receivers for notifications sent via sendDataChanged
     */
    public static abstract class DataChangedReceiver extends LocalEventReceiver {
        /**
         * The action string derives from the class name, so every sender and receiver of this
         * class uses the same action.
         */
        public static final String ACTION_NAME = DataChangedReceiver.class.getName() + ".ACTION";

        public DataChangedReceiver() {
            super(ACTION_NAME);
        }

        /**
         * Sends through LocalEventReceiver.send; subscribers get onDataChanged without any
         * payload.
         */
        public static void sendDataChanged(Context context) {
            send(context, new Intent(ACTION_NAME));
        }

        @Override
        public void onIntent(Intent intent) {
            onDataChanged();
        }

        public abstract void onDataChanged();

        /**
         * Registers the receiver; if that returns true and now is set, notifies it right away.
         *
         * @return the result of the registration
         */
        public boolean registerAndNotify(Context context, boolean now) {
            boolean notify = super.register(context);
            if (notify && now) {
                onDataChanged();
            }
            return notify;
        }
    }

    /**
     * Receivers for notifications sent via sendCombinationChanged
     */
    public static abstract class CombinationChangedReceiver extends LocalEventReceiver {
        /**
         * Action string from this class name, separate from the data-changed action.
         */
        public static final String ACTION_NAME = CombinationChangedReceiver.class.getName() + ".ACTION";

        public CombinationChangedReceiver() {
            super(ACTION_NAME);
        }

        public static void sendCombinationChanged(Context context, String combId) {
            // The id travels as the combId extra, which onIntent reads back under the same key.
            send(context, new Intent(ACTION_NAME).putExtra("combId", combId));
        }

        @Override
        public void onIntent(Intent intent) {
            onCombinationChanged(intent.getStringExtra("combId"));
        }

        public abstract void onCombinationChanged(String combId);

        /**
         * Registers the receiver; if that returns true and now is set, notifies it right away
         * with the currently selected combination.
         *
         * @return the result of the registration
         */
        public boolean registerAndNotify(Context context, boolean now) {
            boolean notify = super.register(context);
            if (notify && now) {
                // The immediate call takes the id from BaseTaskHost settings, not from this
                // class's selectedTtId.
                onCombinationChanged(BaseTaskHost.instance.getSettings().getCombId());
            }
            return notify;
        }
    }

    /**
     * Receivers for notifications sent via sendReload
     */
    public static abstract class ReloadReceiver extends LocalEventReceiver {
        public static final String ACTION_NAME = ReloadReceiver.class.getName() + ".ACTION";

        public ReloadReceiver() {
            super(ACTION_NAME);
        }

        /**
         * Sent by setExpiryTime when shouldNotify flips; subscribers get onReload without any
         * payload.
         */
        public static void sendReload(Context context) {
            send(context, new Intent(ACTION_NAME));
        }

        @Override
        public void onIntent(Intent intent) {
            onReload();
        }

        public abstract void onReload();

        /**
         * Registers the receiver; if that returns true and now is set, notifies it right away.
         *
         * @return the result of the registration
         */
        public boolean registerAndNotify(Context context, boolean now) {
            boolean notify = super.register(context);
            if (notify && now) {
                onReload();
            }
            return notify;
        }
    }
}
