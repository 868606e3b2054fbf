/*
 * Full-screen translucent dialog that shows a title, a message, an optional network picture and
 * one or two buttons, with texts and click listeners taken from the constructor. onCreate inflates
 * the layout, looks up the views once, then fills the texts, message and picture and wires the
 * buttons. Every bind step reads the view fields, so each depends on bindViews having run first.
 */
package app.landing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class MessageDialog extends Dialog {

    /**
     * Used only to reach the image loader when a picture URL is given.
     */
    private Context context;
    private String titleText;
    private String messageText;
    /**
     * An empty string means no picture. It must not be null, since bindMessage calls equals on it.
     */
    private String pictureUrl;
    private String positiveText;
    private String negativeText;
    /**
     * Gravity constant applied to the message text only; the title is centered only in the layout
     * without a picture.
     */
    private int gravity;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    private String logTag = "*>CustomDialog";

    private TextView messageView;
    private ImageView iconView;
    private NetworkImageView pictureView;
    private TextView titleView;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Two-button form without a picture; pictureUrl is set to "" so the text-only layout is
     * chosen.
     */
    public MessageDialog(Context context, String title, String message, int gravity, String positiveText,
                         String negativeText, View.OnClickListener positiveClick, View.OnClickListener negativeClick) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.titleText = title;
        this.messageText = message;
        this.pictureUrl = "";
        this.gravity = gravity;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.positiveListener = positiveClick;
        this.negativeListener = negativeClick;
    }

    /**
     * One-button form: negativeText and negativeListener stay null. With a non-null positiveClick,
     * bindClickListeners then hides the negative button and its divider.
     */
    public MessageDialog(Context context, String title, String message, String pictureUrl,
                         int gravity, String positiveText, View.OnClickListener positiveClick) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.titleText = title;
        this.messageText = message;
        this.pictureUrl = pictureUrl;
        this.gravity = gravity;
        this.positiveText = positiveText;
        this.positiveListener = positiveClick;
    }

    public MessageDialog(Context context, String title, String message, String pictureUrl,
                         int gravity, String positiveText, String negativeText,
                         View.OnClickListener positiveClick, View.OnClickListener negativeClick) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.titleText = title;
        this.messageText = message;
        this.pictureUrl = pictureUrl;
        this.gravity = gravity;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.positiveListener = positiveClick;
        this.negativeListener = negativeClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dark overlay
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // FLAG_DIM_BEHIND with dimAmount 0.3 darkens whatever lies behind the dialog by 30%;
        // setAttributes applies this fresh LayoutParams to the window.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.3f;
        getWindow().setAttributes(lpWindow);

        // Window content
        setContentView(LayoutIds.customDialog);

        // Must come after setContentView, because findViewById finds nothing until the layout is
        // inflated. It must also come before the bind calls, which use the fields it fills.
        bindViews();
        bindTexts(this.titleText);
        bindMessage(messageText);
        Log.d("coldddaa>>", this.titleText);
        bindClickListeners(positiveListener, negativeListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(this.logTag, "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false; // back key is ignored, the dialog stays open
        }
        return super.onKeyDown(keyCode, event);
    }

    private void bindViews() {
        this.iconView = this.findViewById(ViewIds.dialogIcon);
        this.titleView = this.findViewById(ViewIds.dialogTitle);
        this.messageView = this.findViewById(ViewIds.dialogMessage);
        this.pictureView = this.findViewById(ViewIds.dialogPicture);
        this.positiveButton = this.findViewById(ViewIds.positiveButton);
        this.negativeButton = this.findViewById(ViewIds.negativeButton);
    }

    private void bindMessage(String message) {
        this.messageView.setText(message);
        this.messageView.setGravity(this.gravity);
        // Text-only case: both image views are hidden and the title is centered and made bold. The
        // early return skips the image load.
        if (this.pictureUrl.equals("")) {
            this.iconView.setVisibility(View.GONE);
            this.pictureView.setVisibility(View.GONE);

            this.titleView.setGravity(Gravity.CENTER);
            this.titleView.setTypeface(this.titleView.getTypeface(), Typeface.BOLD);
            return;
        }
        // With a picture, the title keeps the layout's gravity and typeface, and pictureView keeps
        // whatever visibility the layout gives it while the loader fetches the URL.
        this.iconView.setVisibility(View.VISIBLE);

        ImageLoader imageLoader = RequestQueueHolder.getInstance(this.context).getImageLoader();
        this.pictureView.setImageUrl(this.pictureUrl, imageLoader);
    }

    private void bindTexts(String text) {
        this.titleView.setText(text);
        // A null negativeText leaves this button blank; that only shows if the button stays
        // visible.
        this.positiveButton.setText(this.positiveText);
        this.negativeButton.setText(this.negativeText);
    }

    /**
     * Only the two cases with a non-null positive listener do anything here. A null positive
     * listener leaves both buttons visible with no handler set by this method.
     */
    private void bindClickListeners(View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        Log.d(this.logTag, "setClickListener");
        if (positiveListener != null && negativeListener != null) {
            this.positiveButton.setOnClickListener(positiveListener);
            this.negativeButton.setOnClickListener(negativeListener);
            return;
        }
        // The divider is hidden as well, so the positive button stands alone.
        if (positiveListener != null && negativeListener == null) {
            this.positiveButton.setOnClickListener(positiveListener);
            this.negativeButton.setVisibility(View.GONE);
            this.findViewById(ViewIds.buttonDivider).setVisibility(View.GONE);
        }
    }
}
