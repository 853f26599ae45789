// Stand-in for the Places SDK's autocomplete fragment: no Places server exists here, so the address the user types and confirms is the place picked.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.R;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AutocompleteSupportFragment extends Fragment {

    private List<Place.Field> placeFields = new ArrayList<>();
    private PlaceSelectionListener listener;
    private CharSequence text;
    private EditText input;

    public AutocompleteSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setId(R.id.places_autocomplete_search_input);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setText(text);
        input.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter comes as a down and an up event; only the down one confirms.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                confirm(v.getText().toString().trim());
            }
            return true;
        });
        // A <fragment> tag gives the fragment's root view the tag's id, so the text field sits
        // inside a container to keep its own id.
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        input = null;
    }

    private void confirm(String typed) {
        if (listener == null) {
            return;
        }
        if (typed.isEmpty()) {
            listener.onError(new Status(CommonStatusCodes.CANCELED, "No address was entered"));
            return;
        }
        // Only the fields asked for with setPlaceFields are filled in, as the real widget does.
        String id = placeFields.contains(Place.Field.ID) ? UUID.randomUUID().toString() : null;
        String address = placeFields.contains(Place.Field.ADDRESS) ? typed : null;
        listener.onPlaceSelected(new Place(id, address));
    }

    public void setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = new ArrayList<>(placeFields);
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null) {
            input.setText(text);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }
}
