/*
 * Restores saved extended search parameters when run, copying each value from the saved state back
 * into the params object.
 */
package cz.aldetor.cpsk.view;

public final class SavedStateRestorer implements Runnable
{
    public final FjParamExtParams.SavedState state;
    public final FjParamExtParams params;

    public SavedStateRestorer(FjParamExtParams params, FjParamExtParams.SavedState state) {
        this.params = params;
        this.state = state;
    }
    @Override
    public void run()
    {
        // The timetable id is assigned directly and the other values go through setters; setOpen
        // and applyMinInterchangeTime both receive false as their second argument.
        params.timetableId = state.optCombId;
        params.setOpen(state.open, false);
        params.setVia(state.via);
        params.setMaxChanges(state.maxChanges);
        params.applyMinInterchangeTime(state.minInterchangeTime, false);
        params.setVehicles(state.vehicles);
        params.setAgencies(state.agencies);
    }
}
