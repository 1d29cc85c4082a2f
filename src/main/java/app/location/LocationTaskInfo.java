package app.location;

import cz.aldetor.cpsk.lib.location.LocPointEx;

public interface LocationTaskInfo {

    /**
     * ID tasku.
     */
    String getId();

    /**
     * Never null for a constructed task; starts as LocPointEx.INVALID.
     */
    LocPointEx getLocation();
}
