/*
 * Passes a billing fragment state through a local event: sendState puts it as a parcelable extra
 * on an Intent with ACTION, and onIntent reads it back under the same decoded key and hands it to
 * the subclass's onBillingState.
 */
package cz.aldetor.cpsk.billing;

import android.content.Context;
import android.content.Intent;

import app.container.LocalEventReceiver;
import app.crypto.StringDecoder;

public abstract class BillingStateReceiver extends LocalEventReceiver {

    public BillingStateReceiver(String classNameKey) {
        super(classNameKey);
    }

    public static final String ACTION = BillingStateReceiver.class.getName()
            .concat(StringDecoder.decode(-12908162294584L, StringDecoder.table));

    public static void sendState(Context context, BillingFragment.BillingFragmentState state) {
        send(context, new Intent(ACTION)
                .putExtra(StringDecoder.decode(-12856622687032L, StringDecoder.table), state));
    }

    /**
     * Final, so subclasses only ever see the unpacked state.
     */
    @Override
    public final void onIntent(Intent intent) {
        BillingFragment.BillingFragmentState state =
                intent.getParcelableExtra(StringDecoder.decode(-12856622687032L, StringDecoder.table));
        onBillingState(state);
    }

    public abstract void onBillingState(BillingFragment.BillingFragmentState state);
}
