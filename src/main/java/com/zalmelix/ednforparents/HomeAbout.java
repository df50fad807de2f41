/*
 * Fills in the version from the build configuration. Two text views open their addresses through
 * ACTION_VIEW, which lets the system choose the app that views them.
 */
package com.zalmelix.ednforparents;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The app's name and version, with links to its Play Store page and to its developer.
 */
public class HomeAbout extends Fragment {

    public View vRoot;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        vRoot = layoutInflater.inflate(R.layout.home_about, container, false);

        ((TextView) vRoot.findViewById(R.id.tvVersion)).setText("Version: " + BuildConfig.VERSION_NAME);

        vRoot.findViewById(R.id.tvPlayStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // App.PLAYSTORE must be a full URI that some installed app can view, or
                // startActivity throws.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.PLAYSTORE)));
            }
        });
        vRoot.findViewById(R.id.tvDeveloper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.SW3_SOLUTIONS)));
            }
        });

        return vRoot;
    }
}
