/*
 * Builds the about screen: it inflates the layout, fills in the version label and sends clicks on
 * three buttons and the surrounding layout to one onClick. That method picks by view id among
 * opening a page in a Custom Tab, composing an email through a chooser, or handing a URL to any
 * app that can view it. Every target address comes from a string resource.
 */
package com.dordaro.securitycare.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;

import com.dordaro.securitycare.R;

public class AboutFragment extends Fragment implements View.OnClickListener{

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView versionText = this.rootView.findViewById(R.id.tv_about_version);
        // The version string is passed as the format argument of R.string.version.
        versionText.setText(getString(R.string.version, "1.7.6"));

        LinearLayout parentLayout = this.rootView.findViewById(R.id.ll_about);
        Button website = this.rootView.findViewById(R.id.bt_about_us);
        Button privacy = this.rootView.findViewById(R.id.bt_about_privacy);
        Button contact = this.rootView.findViewById(R.id.bt_about_contact);

        website.setOnClickListener(this);
        privacy.setOnClickListener(this);
        contact.setOnClickListener(this);
        // Clicks on the parent layout also reach onClick, where the ll_about case opens the
        // developer URL in an external app rather than a Custom Tab.
        parentLayout.setOnClickListener(this);

        return this.rootView;
    }

    @Override
    public void onClick(View v) {
        // Each of the four registered views has a case; any other id does nothing.
        switch (v.getId()){
            case R.id.bt_about_us:
                this.openChromeView(getString(R.string.security_care_url));
                break;
            case R.id.bt_about_privacy:
                this.openChromeView(getString(R.string.politics_url));
                break;
            case R.id.bt_about_contact:
                this.openEmail();
                break;
            case R.id.ll_about:
                this.openBrowser();
                break;
        }
    }

    private void openBrowser(){
        Uri developerUrl = Uri.parse(getString(R.string.developer_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, developerUrl);
        startActivity(intent);
    }

    private void openEmail(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that handle email-style messages; EXTRA_EMAIL
        // needs a String array even for a single address.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.security_care_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_default_subject));
        this.rootView.getContext().startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_provider)));
    }

    public void openChromeView(String url){
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(getContext(), Uri.parse(url));
    }
}
