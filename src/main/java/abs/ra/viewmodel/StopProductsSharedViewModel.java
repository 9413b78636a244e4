/*
 * Shares one show-details flag through LiveData: setShowDetails writes it with setValue, and
 * getShowDetails exposes it read-only.
 */
package abs.ra.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class StopProductsSharedViewModel extends AndroidViewModel {

    /**
     * Starts with no value, so observers receive nothing until setShowDetails is first called.
     */
    private final MutableLiveData<Boolean> showDetails = new MutableLiveData<>();

    /**
     * @param application
     */
    public StopProductsSharedViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Boolean> getShowDetails() {
        return showDetails;
    }
    
    public void setShowDetails(boolean showDetails) {
        this.showDetails.setValue(showDetails);
    }
}
