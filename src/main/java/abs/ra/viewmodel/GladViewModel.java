/*
 * Holds a one-shot Boolean event that screens can observe to learn when to return to the previous
 * screen; setReturnToPreviousScreen writes it through setValue.
 */
package abs.ra.viewmodel;

import abs.ra.viewmodel.util.SingleLiveEvent;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public class GladViewModel extends AndroidViewModel {
	
	private final SingleLiveEvent<Boolean> returnToPreviousScreen = new SingleLiveEvent<>();
	
	/**
	 * @param application
	 */
	public GladViewModel(@NonNull Application application) {
		super(application);
		// Starts the event at false so it holds a defined value from construction on.
		returnToPreviousScreen.setValue(false);
	}

	/**
	 * @return the returnToPreviousScreen
	 */
	public SingleLiveEvent<Boolean> getReturnToPreviousScreen() {
		return returnToPreviousScreen;
	}

	/**
	 * @param returnToPreviousScreen the returnToPreviousScreen to set
	 */
	public void setReturnToPreviousScreen(boolean returnToPreviousScreen) {
		this.returnToPreviousScreen.setValue(returnToPreviousScreen);
	}

	
}
