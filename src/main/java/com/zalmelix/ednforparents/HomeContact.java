/*
 * Shows two addresses and opens whichever one is tapped with ACTION_VIEW.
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
 * The school's website and the parents portal, each opening in the browser.
 */
public class HomeContact extends Fragment {

    public View vRoot;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = layoutInflater.inflate(R.layout.home_contact, container, false);

        TextView tvWebsite = vRoot.findViewById(R.id.tvWebsite);
        TextView tvPortal = vRoot.findViewById(R.id.tvPortal);
        // The texts set here are also the links opened below.
        tvWebsite.setText(App.ESCHOOL_PK);
        tvPortal.setText(App.DOMAIN);

        // One listener serves both views by parsing the tapped view's own text as the URI, so the
        // shown text must be a full address with its scheme; rewording a label would change its
        // link.
        View.OnClickListener linkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((TextView) view).getText().toString())));
            }
        };
        tvWebsite.setOnClickListener(linkClickListener);
        tvPortal.setOnClickListener(linkClickListener);

        return vRoot;
    }
}
