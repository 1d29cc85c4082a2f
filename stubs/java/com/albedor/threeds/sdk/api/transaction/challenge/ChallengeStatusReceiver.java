// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.transaction.challenge;

import com.albedor.threeds.sdk.api.transaction.challenge.events.CompletionEvent;
import com.albedor.threeds.sdk.api.transaction.challenge.events.ProtocolErrorEvent;
import com.albedor.threeds.sdk.api.transaction.challenge.events.RuntimeErrorEvent;

public interface ChallengeStatusReceiver
{
	void completed(CompletionEvent completionEvent);

	void cancelled();

	void timedout();

	void protocolError(ProtocolErrorEvent protocolErrorEvent);

	void runtimeError(RuntimeErrorEvent runtimeErrorEvent);
}
