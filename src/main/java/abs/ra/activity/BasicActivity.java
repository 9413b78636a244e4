package abs.ra.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BasicActivity extends AppCompatActivity {

	/**
	 * Control every element from your view, get a reference to every {@link View}
	 */
	public abstract void init();

	/**
	 * The initialize listeners part
	 */
	public abstract void initListeners();

	/**
	 * Map the given {@link Object} to the {@link View}
	 */
	public abstract void mapObjectToView();

	/**
	 * Map the given {@link View} to your object
	 */
	public abstract Object mapViewToObject();

	/**
	 * Initialize the default behavior of the {@link View}
	 * By design: called when activity is showing onResume()
	 */
	public void defaultValues() {
		//Only declare when implemented
	}

	protected AppCompatActivity currentAct;

	protected void onCreate(Bundle savedInstanceState, int layoutResID){
		super.onCreate(savedInstanceState);
		currentAct = this;
		setContentView(layoutResID);

		init();
		initListeners();
	}

	/**
	 * Standard call for creating an action bar menu item
	 * @param menuResID identifier for the menu resource file
	 */
	public boolean onCreateOptionsMenu(int menuResID, Menu menu) {
		super.getMenuInflater().inflate(menuResID, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		defaultValues();
		mapObjectToView();
	}
}
