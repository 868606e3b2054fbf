/*
 * Shows a message dialog built from launch extras, and when a URL was supplied, lets the user
 * confirm to open it in MainActivity. onCreate picks a one-button or two-button MessageDialog.
 * Each listener dismisses the dialog and then finishes this activity.
 */
package com.renlavel.ltcsmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.landing.MessageDialog;
import app.landing.StringIds;

public class ShowMSGActivity extends AppCompatActivity {
    /**
     * Copied from the launch extras in onCreate and read later by the confirm listener.
     */
    private String openUrl,openType,pushCheckIdx;
    private MessageDialog messageDialog;
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

                Intent intent = new Intent(ShowMSGActivity.this, MainActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // The URL is forwarded under the key "openurl", along with openType and
                // pushCheckIdx.
                intent.putExtra("openurl", openUrl);
                intent.putExtra("openType", openType);
                intent.putExtra("pushCheckIdx", pushCheckIdx);

                startActivity(intent);

                // The dialog is dismissed before finish so its window is not left attached to a
                // finishing activity.
                messageDialog.dismiss();
                finish();

        }
    };
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            messageDialog.dismiss();
            finish();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        Intent intent = getIntent();

        // 데이터 전달받기
        String message = intent.getStringExtra("msg");
        String imgUrl = intent.getStringExtra("imgUrl");
        openUrl = intent.getStringExtra("openUrl");
        openType = intent.getStringExtra("openType");
        pushCheckIdx = intent.getStringExtra("pushCheckIdx");

        // The "openUrl" extra must be present, since equals is called on it. An empty URL gets a
        // single yes button that only closes.
        if(openUrl.equals("")) {
            messageDialog = new MessageDialog(this, getString(StringIds.dialogTitle), message, imgUrl, Gravity.CENTER, getString(android.R.string.yes), cancelClickListener);
        }else{
            messageDialog = new MessageDialog(this,getString(StringIds.dialogTitle), message,imgUrl, Gravity.CENTER,getString(StringIds.confirmLabel), getString(StringIds.cancelLabel), confirmClickListener, cancelClickListener);
        }

        messageDialog.show();

    }
}
