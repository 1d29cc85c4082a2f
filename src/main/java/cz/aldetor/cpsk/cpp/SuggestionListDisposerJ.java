/*
 * Release hook for the single suggestion list built by AcSuggestionsTask; passes the pointer to
 * the wrapper's dispose.
 */
package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.wrp.WrpAcAlg;

/**
 * Releases a native suggestion list.
 */
public final class SuggestionListDisposerJ implements PointerReleaser {
    @Override
    public final void release(long pointer) {
        WrpAcAlg.WrpSuggestionList.dispose(pointer);
    }
}
