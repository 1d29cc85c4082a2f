/*
 * A runnable whose fixed action code either queues buy price requests (0) or refreshes buy buttons
 * (any other code) on a FjResultFragment. It does nothing if the fragment is no longer added or
 * visible when it runs.
 */
package cz.aldetor.cpsk.fragment;

public final class FjResultRunnable
implements Runnable {

   public final int action;
   public final FjResultFragment fragment;

   public FjResultRunnable(final FjResultFragment fragment, final int action) {
      this.action = action;
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      switch (action) {
      case 0:
         queueBuyPricesHandler(fragment);
         break;
      default:
         refreshBuyButtonsHandler(fragment);
         break;
      }
   }

   private static void queueBuyPricesHandler(FjResultFragment f) {
      if (f.isAdded() && f.isVisible()) {
         f.queueBuyPrices();
      }
   }

   private static void refreshBuyButtonsHandler(FjResultFragment f) {
      if (f.isAdded() && f.isVisible()) {
         f.refreshBuyButtons();
      }
   }

}
