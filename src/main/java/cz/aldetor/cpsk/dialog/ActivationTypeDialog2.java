/*
 * Shows a dialog that offers the activation types an activation info allows, as radio buttons,
 * next to a help icon that carries a localized HTML page read from assets. build reads the
 * activation info, the back-part flag and the connection index from the fragment arguments into
 * public fields. It then styles the builder, inflates the layout and fills the radio group. Each
 * radio button's id is its position in the list of possible types. OK and Cancel both go to
 * ActivationTypeClickListener2, with codes 0 and 1.
 */
package cz.aldetor.cpsk.dialog;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.circlegate.roboto.RobotoRadioButton;
import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsActivationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.container.BaseTaskHost;

public class ActivationTypeDialog2 extends eu.inmite.android.lib.dialogs.b {

    public static final String TAG = ActivationTypeDialog2.class.getName() + ".ACTIVATION_TYPE_DIALOG";
    /**
     * Filled in build; the checked id equals the position in getPossibleActivationTypes(), so it
     * can index that list.
     */
    public RadioGroup typeRadioGroup;
    /**
     * Holds -1 when the arguments carry no connection index.
     */
    public int connectionIndex;
    public boolean isBackPart;
    public EswsBasket.EswsActivationInfo activationInfo;

    @Override
    public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle state) {
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.activation_type_dialog, null);
        typeRadioGroup = content.findViewById(R.id.root_radio_group);
        RobotoTextView tv = content.findViewById(R.id.tv_title);
        tv.setTextColor(ContextCompat.getColor(getActivity(), CustomApplication.getTextPrimaryColor()));

        // The arguments must hold the activation info, because the loop below calls
        // getPossibleActivationTypes on it without a null check.
        activationInfo = getArguments().getParcelable("BUNDLE_ACTIVATION_INFO");
        isBackPart = getArguments().getBoolean("BUNDLE_IS_BACK_PART", false);
        connectionIndex = getArguments().getInt("BUNDLE_CONNECTION_INDEX", -1);
        BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "ActivationOptions");

        // Load the localized help page from assets; stays empty if it cannot be read
        StringBuilder buffer = new StringBuilder();
        String sCurrentLine = "";
        // The language code picks the asset, so "cs" opens webviews/activation_type_help.cs.html;
        // a missing file throws IOException and leaves the text empty.
        String language = BaseTaskHost.instance.getLanguageCode();
        try {
            AssetManager assets = getContext().getAssets();
            InputStream is = assets.open("webviews/activation_type_help." + language + ".html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            // readLine strips line endings, so the page is joined into one string with no
            // separators between its lines.
            while ((sCurrentLine = reader.readLine()) != null) {
                buffer.append(sCurrentLine);
            }
            reader.close();
            sCurrentLine = buffer.toString();
        } catch (IOException ioe) {
            sCurrentLine = "";
        }
        String finalSCurrentLine = sCurrentLine;

        ImageView moreInfoButton = content.findViewById(R.id.iv_more_info);
        moreInfoButton.setVisibility(View.VISIBLE);
        // The listener gets this dialog and the whole page text, which is empty when reading
        // failed.
        moreInfoButton.setOnClickListener(new ActionClickListener(0, this, finalSCurrentLine));

        List<Integer> activationTypes = activationInfo.getPossibleActivationTypes();
        for (int i = 0; i < activationTypes.size(); i++) {
            RobotoRadioButton radioButton = (RobotoRadioButton) getActivity().getLayoutInflater().inflate(R.layout.radio_button_item, null);
            // The id is the index i, so the first type gets id 0, the second id 1, and so on.
            radioButton.setId(i);
            int activationType = activationTypes.get(i).intValue();
            // Every type other than 1 is labelled automatic.
            int stringId = R.string.tickets_summary_activation_options_automatic;
            // activation type 1 is the manual one
            if (activationType == 1) {
                stringId = R.string.tickets_summary_activation_options_manual;
            }
            radioButton.setText(stringId);
            // Pre-checks the current type; if it is not among the possible types, no button starts
            // checked.
            if (activationType == activationInfo.getActivationType()) {
                radioButton.setChecked(true);
            }
            typeRadioGroup.addView(radioButton);
        }
        builder.d(content);
        builder.b(R.string.passengers_dialog_ok, new ActivationTypeClickListener2(this, 0));
        builder.a(R.string.passengers_dialog_cancel, new ActivationTypeClickListener2(this, 1));
        return builder;
    }
}
