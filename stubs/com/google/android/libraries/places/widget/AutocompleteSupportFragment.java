// Stand-in for Google Places' AutocompleteSupportFragment (not served, and a server): a search box whose
// query is looked up here, a "latitude,longitude" pair being the only place it can find.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutocompleteSupportFragment extends Fragment {
    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    private List<Place.Field> placeFields;
    private PlaceSelectionListener listener;

    public void setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText search = new EditText(inflater.getContext());
        search.setHint("Search");
        search.setSingleLine();
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, actionId, event) -> {
            find(view.getText().toString());
            return true;
        });
        return search;
    }

    private void find(String query) {
        Matcher m = LAT_LNG.matcher(query);
        if (!m.matches()) {
            listener.onError(new Status(CommonStatusCodes.ERROR, "No place found for " + query));
            return;
        }
        LatLng latLng = new LatLng(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
        // Unlike Google Places, which gives the place's own name, this stub names the place with
        // the trimmed query text, for example "48.8, 2.3".
        listener.onPlaceSelected(new Place(placeFields.contains(Place.Field.NAME) ? query.trim() : null,
                placeFields.contains(Place.Field.LAT_LNG) ? latLng : null));
    }
}
