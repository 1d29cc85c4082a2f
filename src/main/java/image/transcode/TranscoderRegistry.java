/*
 * Synchronized lookups over one ordered list of entries. getTranscoder and getTranscodeClasses
 * read the list as c_2 entries (source a, result b, transcoder c), while getEncoder reads it as e
 * entries (class a, encoder b). Both constructor branches create the same empty list.
 */
package image.transcode;

import java.util.ArrayList;
import java.util.Iterator;

import image.transcode.c_2;

import e0.e;

import n.n_2;

public final class TranscoderRegistry {
    public final ArrayList entries;

    public TranscoderRegistry(int i) {
        switch (i) {
            case 1:
                entries = new ArrayList();
                return;
            default:
                entries = new ArrayList();
                return;
        }
    }

    public synchronized Transcoder getTranscoder(Class cls, Class cls2) {
        // If the target already accepts the source type, for example Object for String, the shared
        // identity transcoder is returned without a search.
        if (cls2.isAssignableFrom(cls)) {
            return ByteBufferTranscoder.IDENTITY;
        }
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            c_2 transcoderEntry = (c_2) it.next();
            // Entries are tried in list order, so the first one that accepts the source and yields
            // a type the target accepts wins. With no match, the method throws.
            if (transcoderEntry.a.isAssignableFrom(cls) && cls2.isAssignableFrom(transcoderEntry.b)) {
                return transcoderEntry.c;
            }
        }
        throw new IllegalArgumentException("No transcoder registered to transcode from " + cls + " to " + cls2);
    }

    public synchronized n_2 getEncoder(Class cls) {
        ArrayList arrayList;
        arrayList = entries;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            e encoderEntry = (e) arrayList.get(i);
            if (encoderEntry.a.isAssignableFrom(cls)) {
                return encoderEntry.b;
            }
        }
        // Unlike getTranscoder, a missing encoder gives null rather than an exception.
        return null;
    }

    public synchronized ArrayList getTranscodeClasses(Class cls, Class cls2) {
        ArrayList arrayList;
        arrayList = new ArrayList();
        if (cls2.isAssignableFrom(cls)) {
            arrayList.add(cls2);
            return arrayList;
        }
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            c_2 transcoderEntry = (c_2) it.next();
            // Each result class is listed once, even when several entries produce it.
            if (transcoderEntry.a.isAssignableFrom(cls) && cls2.isAssignableFrom(transcoderEntry.b) && !arrayList.contains(transcoderEntry.b)) {
                arrayList.add(transcoderEntry.b);
            }
        }
        return arrayList;
    }
}
