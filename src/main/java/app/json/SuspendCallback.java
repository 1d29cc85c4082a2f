/*
 * Continuation object for the suspending TransferClickListener.readObject call. invokeSuspend
 * stores the resumed value in result, sets the top bit of labelState, and re-enters readObject
 * with scope and this callback.
 */
package app.json;

import coroutines.Completion;
import coroutines.TicketDetailListener;

import decoder.JsonDecoder;

import jsonio.TransferClickListener;

import java.util.LinkedHashMap;

public final class SuspendCallback extends TicketDetailListener {
    public int labelState;
    public JsonDecoder decoder;
    public String lastName;
    public LinkedHashMap fieldMap;
    public TransferClickListener tokenBuffer;
    public Object result;
    public final TransferClickListener scope;

    public SuspendCallback(TransferClickListener scope, Completion completion) {
        // The completion goes to TicketDetailListener; scope is kept so invokeSuspend resumes on
        // the same object.
        super(completion);
        this.scope = scope;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flags that the suspended call is being resumed
        this.labelState |= Integer.MIN_VALUE;
        return TransferClickListener.readObject(this.scope, null, this);
    }
}
