/*
 * Opened from a notification, it shows the title above a web view that loads the message as an
 * address. Both values come from the launching intent's extras, and the close button ends the
 * screen.
 */
package com.zalmelix.ednforparents;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A notification whose Message is a link (request code App.BIRTHDAY_NOTIFICATION): its Title and
 * the page at that address.
 */
public class FcmBirthday extends AppCompatActivity {

    public String sTitle, sMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_birthday);

        sTitle = getIntent().getStringExtra("Title");
        sMessage = getIntent().getStringExtra("Message");

        ((TextView) findViewById(R.id.tvTitle)).setText(sTitle);

        WebView wvMessage = findViewById(R.id.wvMessage);
        wvMessage.getSettings().setJavaScriptEnabled(true);
        wvMessage.setWebViewClient(new WebViewClient());
        // Links followed on the page stay in this view instead of opening the browser.
        wvMessage.loadUrl(sMessage);
    }

    public void close(View view) {
        finish();
    }
}
