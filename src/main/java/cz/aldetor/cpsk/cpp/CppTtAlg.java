/*
 * Native-backed timetable algorithm that exposes its id, its data file and a timetable index.
 */
package cz.aldetor.cpsk.cpp;

public interface CppTtAlg extends NativeHandle {
    CppCommon.ICppTtAlgId getAlgId();

    CppDataFileClasses.CppDataFile getDataFile();

    int getTtInd();
}
