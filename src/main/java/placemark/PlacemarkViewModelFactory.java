/*
 * Creates a PlaceViewModel from the Application and the single Placemark given to the constructor,
 * so every model this factory builds carries that same place.
 */
package placemark;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.dravaza.map.Placemark;
import app.dravaza.map.PlaceViewModel;

public final class PlacemarkViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {
    private final Application application;
    private final Placemark place;

    public PlacemarkViewModelFactory(Application application, Placemark place) {
        super(application);
        this.application = application;
        this.place = place;
    }

    @Override
    public ViewModel create(Class modelClass) {
        // A request for PlaceViewModel or one of its supertypes passes this check; any other class
        // throws IllegalArgumentException.
        if (!modelClass.isAssignableFrom(PlaceViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        return new PlaceViewModel(this.application, this.place);
    }
}
