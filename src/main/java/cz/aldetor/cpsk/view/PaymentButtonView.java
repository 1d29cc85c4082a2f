/*
 * Shows up to two payment options side by side, each as the bundled card image, a logo loaded from
 * a URL, or plain text with its name. bindOption does the work for one container: setParam uses it
 * for the first container and for the second one, or leaves the second slot empty when there is no
 * second option. The selected option, found by equals, gets its own background and a check image
 * whose variant follows the session's daytime state. Each container's click listener receives the
 * option, the current selection and the callback. onFinishInflate binds the views and must run
 * first.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.concurrent.TaskDispatcher;
import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.ButtonClickListener;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentTypeInfo;

public class PaymentButtonView extends LinearLayout {
    public static final int defaultFlags;

    static {
        defaultFlags = 0;
    }

    public PaymentButtonView(Context context) {
        super(context);
    }

    public PaymentButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Unit 1 is COMPLEX_UNIT_DIP, so this is 12 dp in pixels, for example 36 at 3 px per dp. Field
     * initializers run in the constructor after super, when getResources is available.
     */
    public final int paddingPx = (int) TypedValue.applyDimension(1, 12.0f, getResources().getDisplayMetrics());

    public LinearLayout firstContainer;
    public LinearLayout secondContainer;

    public ImageView logoImage1;
    public ImageView logoImage2;
    public ImageView selectedImage1;
    public ImageView selectedImage2;
    public TextView tvName1;
    public TextView tvName2;

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        firstContainer = (LinearLayout) findViewById(R.id.ll_first);
        secondContainer = (LinearLayout) findViewById(R.id.ll_second);
        logoImage1 = (ImageView) findViewById(R.id.iv_logo1);
        logoImage2 = (ImageView) findViewById(R.id.iv_logo2);
        selectedImage1 = (ImageView) findViewById(R.id.iv_selected1);
        selectedImage2 = (ImageView) findViewById(R.id.iv_selected2);
        tvName1 = (TextView) findViewById(R.id.tv_name1);
        tvName2 = (TextView) findViewById(R.id.tv_name2);
    }

    public final void bindOption(
            LinearLayout container,
            ImageView logo,
            TextView nameView,
            ImageView selectedImage,
            EswsPaymentTypeInfo option,
            EswsPaymentTypeInfo selected,
            Picasso imageLoader,
            ViewEventCallback callback) {

        container.setVisibility(View.VISIBLE);

        // A card payment always shows the bundled card image. Otherwise a non-empty image URL is
        // loaded by Picasso into the logo, with a callback given the logo, the name view and the
        // option; only when both fail is the name text shown.
        if (option.isPaymentByCard()) {
            logo.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            logo.setImageResource(R.drawable.pay_cards);
        } else if (!option.getImageUrl().isEmpty()) {
            logo.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            imageLoader.load(option.getImageUrl())
                    .into(logo, new PaymentLogoCallback(logo, nameView, option));
        } else {
            nameView.setText(option.getName());
            logo.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);
        }

        boolean isSelected = option.equals(selected);
        // Scale is reset to 1 on every bind.
        container.setScaleX(1f);
        container.setScaleY(1f);
        container.setBackgroundResource(
                isSelected ? R.drawable.payment_method_background_selected : R.drawable.payment_method_background
        );
        // forces initialization of the session class
        int dummy = AppSession.OFFLINE_FEATURES_MODE;
        selectedImage.setImageResource(BaseTaskHost.instance.isDaytime() ? R.drawable.ic_payment_selected : R.drawable.ic_payment_selected_dark);
        selectedImage.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        // Padding is applied after the background because setting a background drawable can
        // replace the view's padding with the drawable's own.
        container.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        final EswsPaymentTypeInfo payType = option;
        // Listener code 6 is passed along with the option, the selection at bind time and the
        // callback.
        container.setOnClickListener(new ButtonClickListener(payType, selected, callback, 6));
    }

    /**
     * option1 is dereferenced in bindOption and must not be null; only option2 may be null.
     */
    public void setParam(
            EswsPaymentTypeInfo option1,
            EswsPaymentTypeInfo option2,
            EswsPaymentTypeInfo selected,
            Picasso imageLoader,
            ViewEventCallback callback) {

        bindOption(firstContainer, logoImage1, tvName1, selectedImage1, option1, selected, imageLoader, callback);

        // A null option2 hides the second container.
        if (option2 != null) {
            bindOption(secondContainer, logoImage2, tvName2, selectedImage2, option2, selected, imageLoader, callback);
        } else {
            // INVISIBLE keeps the second slot's space in the layout, unlike GONE.
            secondContainer.setVisibility(View.INVISIBLE);
        }
    }
}
