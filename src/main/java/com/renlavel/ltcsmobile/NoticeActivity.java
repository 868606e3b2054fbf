/*
 * Shows a dimmed, toast-animated notice with the app name filled into its message, and the user
 * can leave it only by confirming. Confirming stores today's date under "notice_confirm" and
 * closes with the dialog-close animation. The result for permission request code 2020 also goes
 * through this same confirm-and-close path.
 */
package com.renlavel.ltcsmobile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.LayoutIds;
import app.landing.PrefUtils;
import app.landing.StringIds;
import app.landing.ViewIds;

public class NoticeActivity extends AppCompatActivity {
    private Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // These attributes replace the window's parameters: the content behind is dimmed to 30%.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        setContentView(LayoutIds.noticeActivity);
        appContext = NoticeActivity.this;

        TextView text = findViewById(ViewIds.noticeText);
        // String.format fills the app name into the notice message resource.
        text.setText(String.format(getString(StringIds.noticeMessage), getString(StringIds.appName)));

        Button confirm = findViewById(ViewIds.confirmButton);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfirmAndClose();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void saveConfirmAndClose() {
        // The confirmation is stored as today's date string from AppUtil.todayDateString.
        PrefUtils.putStringPreference(appContext, "notice_confirm", AppUtil.todayDateString());
        finish();
        overridePendingTransition(AttrIds.dialogCloseEnter, AttrIds.dialogCloseExit);
    }

    @Override
    public void onBackPressed() { }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            // For request code 2020 the notice is confirmed and closed whatever the grant result
            // is.
            case 2020: {
                if(grantResults.length > 0) {
                    int result = grantResults[0];
                }
                saveConfirmAndClose();
                break;
            }
        }
    }
}
