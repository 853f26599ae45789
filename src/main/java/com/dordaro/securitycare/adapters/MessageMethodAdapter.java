/*
 * Renders each message method name from a String array as a row with a matching icon, for use by
 * an AdapterView.
 */
package com.dordaro.securitycare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordaro.securitycare.R;

public class MessageMethodAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;

    public MessageMethodAdapter(Context context, String[] values) {
        // The -1 resource id is never inflated, since getView builds each row from its own layout.
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.layout_method_item, parent, false);
        ImageView imageView = rowView.findViewById(R.id.iv_method);
        TextView name = rowView.findViewById(R.id.tv_method);
        String s = values[position];
        name.setText(s);
        // The icon is picked by matching the text against the localized SMS and WhatsApp strings;
        // any other value keeps the image the layout defines.
        if(s.equals(context.getString(R.string.sms))) imageView.setImageResource(R.drawable.ic_sms);
        else if(s.equals(context.getString(R.string.whatsapp))) imageView.setImageResource(R.drawable.ic_whatsapp);
        return rowView;
    }
}
