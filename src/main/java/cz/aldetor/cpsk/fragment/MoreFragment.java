/*
 * Builds the "More" screen. The layout holds menu entries and a login header, and each entry is
 * wired to a MoreMenuClickListener by index. The header shows the profile's name and email, or a
 * login prompt when there is no profile. onCreateView sets the views and onViewCreated sets
 * appState, and updateLoginInfo runs again whenever navigation is restored.
 */
package cz.aldetor.cpsk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;

import app.fragment.MainFragment;
import app.container.BaseTaskHost;

public class MoreFragment extends MainFragment {
    public TextView nameView;
    public TextView mailView;
    public View rootView;
    public AppSession appState;

    @Override
    public final String getScreenTag() {
        return "More";
    }

    @Override
    public final int getTitleRes() {
        return R.string.title_more;
    }

    @Override
    public final void restoreNavigation() {
        super.restoreNavigation();
        // The login header is refreshed only while the fragment is attached.
        if (isAdded()) {
            updateLoginInfo();
        }
    }

    public final void updateLoginInfo() {
        // Does nothing until onCreateView has set both text views.
        if (nameView != null && mailView != null) {
            // With a profile, the name shows as first name, a space and surname, and the email row
            // is visible; otherwise the login text appears and the email row is set to GONE.
            if (appState != null && appState.getSettings() != null && appState.getSettings().userProfile != null) {
                nameView.setText(appState.getSettings().userProfile.getName() + " " + appState.getSettings().userProfile.getSurname());
                mailView.setText(appState.getSettings().userProfile.getEmail());
                mailView.setVisibility(View.VISIBLE);
                return;
            }
            nameView.setText(R.string.login_normal);
            mailView.setVisibility(View.GONE);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_more, container, false);
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        mailView = (TextView) rootView.findViewById(R.id.tv_mail);

        return rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int mode = AppSession.OFFLINE_FEATURES_MODE;
        // appState comes from the static BaseTaskHost instance, and it must be set before the menu
        // listeners read passenger settings.
        appState = BaseTaskHost.instance;

        View smsTicket = rootView.findViewById(R.id.sms_ticket);
        View passengers = rootView.findViewById(R.id.passengers);
        View settings = rootView.findViewById(R.id.settings);
        View help = rootView.findViewById(R.id.help);
        View support = rootView.findViewById(R.id.support);
        View about = rootView.findViewById(R.id.about);
        View loginContainer = rootView.findViewById(R.id.ll_login);

        // Called after appState is assigned, so the profile check sees the current session.
        updateLoginInfo();

        // Indices 0 to 5 must match the switch cases in MoreMenuClickListener.
        smsTicket.setOnClickListener(new MoreMenuClickListener(this, 0));
        passengers.setOnClickListener(new MoreMenuClickListener(this, 1));
        settings.setOnClickListener(new MoreMenuClickListener(this, 2));
        help.setOnClickListener(new MoreMenuClickListener(this, 3));
        support.setOnClickListener(new MoreMenuClickListener(this, 4));
        about.setOnClickListener(new MoreMenuClickListener(this, 5));
        loginContainer.setOnClickListener(new com.google.android.material.datepicker.ViewClickListener(this, 12));
    }
}
