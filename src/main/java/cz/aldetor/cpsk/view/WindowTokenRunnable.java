/*
 * Runnable that shows one of two popups of the extended parameters screen: kind 0 shows the
 * max-changes popup and any other value the min-interchange popup.
 */
package cz.aldetor.cpsk.view;

public final class WindowTokenRunnable implements Runnable
{
    public final FjParamExtParams params;
    public final int kind; //0= maxChangesRoot.getWindowToken(), otherwise minInterchangeRoot.getWindowToken()
    public WindowTokenRunnable(FjParamExtParams params, int kind) {
        this.kind = kind;
        this.params = params;
    }

    @Override
    public void run()
    {
        switch (kind) {
            case 0:
                // The popup is shown only when its anchor view has a window token, that is, it is
                // attached to a window; otherwise the run does nothing.
                if ( params.maxChangesRoot.getWindowToken() != null ) {
                    FjParamExtParams.showMaxChangesPopup(params);
                }
                break;
            default:
                if ( params.minInterchangeRoot.getWindowToken() != null ) {
                    FjParamExtParams.showMinInterchangePopup(params);
                }
                break;
        }
    }
}
