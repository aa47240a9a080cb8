package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alrovik.moon.pro.android.R;

/** View binding for layout place_details (written by hand: no build plugin makes bindings here). */
public final class PlaceDetailsBinding {
    private final View rootView;
    public final TextView translation;
    public final TextView distance;
    public final TextView distanceLabel;
    public final TextView coordinates;
    public final TextView featureType;
    public final View sideView;

    private PlaceDetailsBinding(View rootView) {
        this.rootView = rootView;
        translation = rootView.findViewById(R.id.translation);
        distance = rootView.findViewById(R.id.distance);
        distanceLabel = rootView.findViewById(R.id.distance_label);
        coordinates = rootView.findViewById(R.id.coordinates);
        featureType = rootView.findViewById(R.id.feature_type);
        sideView = rootView.findViewById(R.id.side_view);
    }

    public View getRoot() {
        return rootView;
    }

    public static PlaceDetailsBinding inflate(LayoutInflater inflater) {
        return new PlaceDetailsBinding(inflater.inflate(R.layout.place_details, null, false));
    }
}
