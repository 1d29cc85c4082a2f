package app.location;

/**
 * Any value other than 0, 1 or 2 makes dispatchCallback throw RuntimeException.
 */
public interface CallbackDecider {

    /**
     * Vrací 0 = zastavit task, 1 = pozastavit callbacky, 2 = obnovit callbacky.
     */
    int decideCallback(LocationTaskInfo task, int provider);
}
