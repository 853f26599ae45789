/*
 * Shows a bottom sheet listing two ways to send the predefined message to the number in
 * SecurityCare.phoneNumberRef. Row 0 opens an SMS composer and row 1 opens a WhatsApp link, and
 * each closes the sheet afterwards. However the sheet is dismissed, the shared
 * SecurityCare.isBottomSheetOpen flag is cleared.
 */
package com.dordaro.securitycare.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.adapters.MessageMethodAdapter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BottomSheetFragment extends BottomSheetDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_bottom_sheet, container, false);

        ListView options = rootView.findViewById(R.id.sheet_list);
        // List positions follow this array's order, so the click handler's 0 and 1 map to SMS and
        // WhatsApp.
        String[] optionsArray = new String[]{getString(R.string.sms), getString(R.string.whatsapp)};

        MessageMethodAdapter adapter = new MessageMethodAdapter(rootView.getContext(), optionsArray);
        options.setAdapter(adapter);
        options.setOnItemClickListener((parent, view, position, id) -> {
            if(position == 0){
                sendSMS();
                dismiss();
            } else if(position == 1){
                String uri = "";
                // Spaces, plus signs and hyphens are stripped before the number goes into the
                // phone parameter, e.g. "+12 345-678" becomes "12345678".
                String phone = SecurityCare.phoneNumberRef.replaceAll(" ", "");
                        phone = phone.replaceAll("\\+", "");
                        phone = phone.replaceAll("-", "");

                try {
                    // The message is URL-encoded so spaces and symbols survive as the text query
                    // parameter; if encoding fails, uri stays empty and the link carries no text.
                    uri = URLEncoder.encode(getString(R.string.sms_message), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                uri = "https://api.whatsapp.com/send?phone="+ phone +"&text="+ uri;
                Uri uriObj = Uri.parse(uri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uriObj);
                startActivity(intent);
                dismiss();
            }
        });

        return rootView;
    }

    private void sendSMS(){
        Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("smsto:"));
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address"  , SecurityCare.phoneNumberRef);
        smsIntent.putExtra("sms_body", getString(R.string.sms_message));
        startActivity(smsIntent);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Resetting the shared flag here covers both item clicks, which call dismiss, and the user
        // swiping the sheet away.
        SecurityCare.isBottomSheetOpen = false;
    }
}
