/*
 * Popup shows a picture, details and link passed in as intent extras, which onCreate reads once.
 * It then waits for one of two buttons: openLink opens the stored link, and proceed moves on to
 * Home.
 */
package com.zalmelix.ednforparents;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown after a login whose answer holds a Popup: its picture, details and link, then on to Home.
 */
public class Popup extends AppCompatActivity {

    /**
     * All three are filled from the intent in onCreate, and openLink reads sLink later, so a tap
     * only works after onCreate has run.
     */
    public String sPicture, sLink, sDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup);

        sPicture = getIntent().getStringExtra("Picture");
        sLink = getIntent().getStringExtra("Link");
        sDetails = getIntent().getStringExtra("Details");

        GlideApp.with(this).load(sPicture).into((ImageView) findViewById(R.id.ivPicture));
        ((TextView) findViewById(R.id.tvDetails)).setText(sDetails);
        ((TextView) findViewById(R.id.tvLink)).setText(sLink);
    }

    public void openLink(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sLink)));
        } catch (Exception e) {
        }
    }

    public void proceed(View view) {
        startActivity(new Intent(getApplicationContext(), Home.class));
        // Finishing takes this screen off the back stack, so pressing Back from Home does not
        // return to the popup.
        finish();
    }
}
