/*
 * Shows an incoming push as a full-screen pop-up that turns the screen on and appears over the
 * lock screen. It displays the message and an optional image, and its open button passes the
 * target URL, open type and check index to the main activity. Closing by button, back press or a
 * second pause always goes through finishPopup, which resets the pause flag.
 */
package com.renlavel.ltcsmobile;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import app.landing.AttrIds;
import app.landing.ColorIds;
import app.landing.LayoutIds;
import app.landing.RequestQueueHolder;
import app.landing.ViewIds;

public class PushPopupActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Records whether the activity has already been paused once. onPause uses it to close the
     * pop-up on the second pause.
     */
    private boolean pausedOnce = false;

    private void finishPopup() {
        pausedOnce = false;
        finish();
        overridePendingTransition(AttrIds.popupCloseEnter, AttrIds.popupCloseExit);
    }

    @Override
    public void onBackPressed() {
        finishPopup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the pop-up wake the device and show above the keyguard without being
        // unlocked first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(LayoutIds.activityPushPopup);

        Intent intent = getIntent();
        final String msg = intent.getStringExtra("msg");
        final String openUrl = intent.getStringExtra("openurl");
        final String imgUrl = intent.getStringExtra("imgurl");
        final String openType = intent.getStringExtra("openType");
        final String pushCheckIdx = intent.getStringExtra("pushCheckIdx");

        ImageView imageView = findViewById(ViewIds.popupFrame);
        // With 5 px corner radii and a 30 px inset on every side, the shape is a rounded ring 30
        // px thick. Only this frame is painted in the pop-up color, and the middle stays clear.
        float[] outerR = new float[]{5, 5, 5, 5, 5, 5, 5, 5};
        RectF inset = new RectF(30, 30, 30, 30);
        float[] innerR = new float[]{5, 5, 5, 5, 5, 5, 5, 5};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, inset, innerR));
        shapeDrawable.getPaint().setColor(getResources().getColor(ColorIds.popupBackground));
        shapeDrawable.getPaint().setAntiAlias(true);
        imageView.setBackground(shapeDrawable);

        TextView msgView = (findViewById(ViewIds.messageText));
        msgView.setText(msg);

        NetworkImageView networkImageView = findViewById(ViewIds.pushImage);

        // An empty image URL hides the image view; otherwise Volley's shared image loader fetches
        // and shows it.
        if (imgUrl.equals("")) {
            networkImageView.setVisibility(View.GONE);
        } else {
            networkImageView.setImageUrl(imgUrl, RequestQueueHolder.getInstance(this).getImageLoader());
        }

        Button openButton = findViewById(ViewIds.pushOpenButton);
        Button closeButton = findViewById(ViewIds.pushCloseButton);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The push data is handed to the main activity, brought to the front, before the
                // pop-up closes.
                Intent intent = new Intent(PushPopupActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("openurl", openUrl);
                intent.putExtra("openType", openType);
                intent.putExtra("pushCheckIdx", pushCheckIdx);
                startActivity(intent);
                finishPopup();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishPopup();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first pause is tolerated and only recorded. Any later pause closes the pop-up.
        if (pausedOnce) {
            finishPopup();
        } else {
            pausedOnce = true;
        }
    }

}
