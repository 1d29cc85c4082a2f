/*
 * Callback that checks a timetable's CRC, given a native disposer.
 */
package cz.aldetor.cpsk.cpp;

public interface CrcCheckTask {
    Boolean checkTimetableCrc(CppNatObjects.CppDisposer disposer);
}
