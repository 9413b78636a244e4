/*
 * Lists the products the current customer can pick for the current wearer, passing an optional
 * "productID" extra to the query, and lets the user filter them by typing in an expandable
 * action-bar search field. A tapped product normally leads to SelectSizeActivity. Under
 * transaction type 304, the activity first looks for a size of that product matching the replaced
 * inventory item's size. If such a size exists and the wearer does not already hold it, a yes/no
 * dialog is shown: actionYes opens ExchangeStyleActivity with that size, and actionNo falls back
 * to size selection. The current wearer, customer and wearer inventory come from IDs in
 * RouteAssistantApp, and the replaceQty, reasonCodeID and addProduct extras are passed on to the
 * next screen when present.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

/**
 * Activity class to select a product to add.  User has the option to filter product ID's if
 * he/she knows the ID.
 * 
 */
public class SelectProductActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener
{
	private CustomerDTO currentCustomer;
	private WearerDTO currentWearer;
	private List<ProductDTO> productsList;
	TextView txtCustomerName;
	TextView txtAccountNumber;
	TextView txtWearerNumber;
	TextView txtWearerName;
	private ListView listView;
	private WearerProductsAdapter wearerProductsAdapter;
	private AppCompatAutoCompleteTextView editSearch;
	private TextWatcher searchWatcher;
	/**
	 * Stays -1 when no "productID" extra was passed; the value goes to getProductsToPick unchanged
	 * in both queries.
	 */
	private long productSelectedID = -1;
	/**
	 * Overwritten on every tap and read later by openSelectSizesScreen and actionYes, so the
	 * dialog callbacks act on the most recently tapped product.
	 */
	private long selectedProductID;
	/**
	 * Set only in the type-304 branch; actionYes reads its ID, and the dialog is shown only when
	 * it is non-null.
	 */
	private SizeDTO sizeForSelectedSameAsReplaced;
	/**
	 * Its size ID is read in the type-304 branch when a product is tapped, to find the matching
	 * size.
	 */
	private WearerInventoryDTO currentInventoryDTO;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_product_to_add);

		if (RouteAssistantApp.getCurrentTransactionType() == 304)
			setTitle(R.string.titleSelectExchangeProduct);
		else
			setTitle(R.string.titleSelectProductToAdd);

		txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
		txtAccountNumber = (TextView) findViewById(R.id.accountNumberWearerProducts);
		txtWearerNumber = (TextView) findViewById(R.id.txtWearerNumber);
		txtWearerName = (TextView) findViewById(R.id.txtWearerName);

		Intent intent = getIntent();
		if (intent.hasExtra("productID"))
		{
			// The cast needs the extra to be a Long; a long passed to putExtra is boxed to Long,
			// so that works.
			productSelectedID = (Long) intent.getSerializableExtra("productID");
		}

		currentWearer = DatabaseHelper.getInstance().
				getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
		currentCustomer = DatabaseHelper.getInstance().
				getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		currentInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

		// Without a customer, no products are loaded and refreshData returns at once, so the list
		// stays empty.
		if (currentCustomer != null)
		{
			productsList = DatabaseHelper.getInstance().getProductDbMgr().getProductsToPick(currentCustomer.getId(), productSelectedID);

			if (productsList != null && !productsList.isEmpty())
			{
				initProductsListView();
			}
		}

		// The header is filled only when both the customer and the wearer were found; otherwise it
		// keeps the layout's text.
		if (currentCustomer != null && currentWearer != null)
		{
			txtCustomerName.setText(currentCustomer.getCustomerName());
			txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
			txtWearerNumber.setText(String.valueOf(currentWearer.getWearerNumber()));
			txtWearerName.setText(currentWearer.getFullName());
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void onResume()
	{
		// The list is queried again on every resume, so changes made in later screens show when
		// the user comes back.
		refreshData();
		super.onResume();
	}

	/**
     * Called by the Android framework to create the menu.
     * <p>
     * Associates an ActionExpandListener with the search item to filter
     * the products while the search field is expanded.
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		getMenuInflater().inflate(R.menu.activity_selectaddproduct_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_seach);

		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() 
        {
        	// called when an ActionView collapses
        	@Override
    		public boolean onMenuItemActionCollapse(MenuItem item) 
        	{

        		// Clearing the text and filtering with null brings back the full product list
        		// before the keyboard is hidden.
        		editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				editSearch.setText("");
				wearerProductsAdapter.getFilter().filter(null);
				

				InputMethodManager service = (InputMethodManager) getSystemService(SelectProductActivity.INPUT_METHOD_SERVICE);
				service.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
    			return true;
			}

        	// called when an ActionView expands
        	@Override
    		public boolean onMenuItemActionExpand(MenuItem item) 
        	{
        		editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);

				// The previous watcher is removed before a new one is added, so repeated expand
				// cycles do not stack watchers on the same field.
				editSearch.removeTextChangedListener(searchWatcher);
				editSearch.addTextChangedListener(searchWatcher = new TextWatcher() 
				{
					@Override
					public void afterTextChanged(Editable s) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after){}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{
	    				wearerProductsAdapter.getFilter().filter(s);
					}
				});
				
				editSearch.requestFocus();
		        
	    		InputMethodManager keyboard = (InputMethodManager) 
	    				getSystemService(SelectProductActivity.INPUT_METHOD_SERVICE);
	    		// SHOW_FORCED makes the keyboard appear for the focused search field even though
	    		// the user did not tap it.
	    		keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    			return true;
			}
		}); 
		return super.onCreateOptionsMenu(menu);
    }
    
	private void initProductsListView()
	{
		wearerProductsAdapter = new WearerProductsAdapter(this, productsList);
		wearerProductsAdapter.notifyDataSetChanged();
		listView = (ListView) findViewById(R.id.listWearerProducts);
		listView.setAdapter(wearerProductsAdapter);

		// Under transaction type 304 the tap may open a dialog instead of the size screen; any
		// other type goes straight to sizes.
		listView.setOnItemClickListener((parent, view, position, id) -> {
            selectedProductID = wearerProductsAdapter.getItemId(position);
            if (RouteAssistantApp.getCurrentTransactionType() != 304)
            {
                openSelectSizesScreen();
            }
            else
            {
                // This is the same ID as selectedProductID, read again from the adapter.
                long selProductId = wearerProductsAdapter.getItemId(position);
                sizeForSelectedSameAsReplaced = DatabaseHelper.getInstance().getSizeDBMgr().
                        getSelectedProdSizeSameAsReplaced(selProductId, currentInventoryDTO.getSizeDTO().getId());

                // The size screen opens when the product has no size matching the replaced item,
                // or when the wearer already holds this product in that size; only a match the
                // wearer does not hold reaches the dialog.
                if (sizeForSelectedSameAsReplaced == null ||
                        DatabaseHelper.getInstance().getWearerInventoryDBMgr().
                                existWearerInventory(currentWearer.getId(), selProductId,
                                        sizeForSelectedSameAsReplaced.getId()))
                {
                    openSelectSizesScreen();
                }
                else
                {
                    QuestionYesNoDialog qyndf = new QuestionYesNoDialog();

                    qyndf.setBntNoMessage(getResources().getString(R.string.msgNo));
                    qyndf.setBntYesMessage(getResources().getString(R.string.msgYes));
                    Bundle bundleArg = new Bundle();
                    bundleArg.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
                    // The question is the msgUseSameSize text followed by the size description in
                    // parentheses and " ?"; the same string is used as the fragment tag.
                    bundleArg.putString("PARAM_MESSAGE", getResources().getString(R.string.msgUseSameSize) +
                            "(" + sizeForSelectedSameAsReplaced.getSizeDescription() + ") ?");
                    qyndf.setArguments(bundleArg);
                    qyndf.show(getSupportFragmentManager(), getResources().getString(R.string.msgUseSameSize) +
                            "(" + sizeForSelectedSameAsReplaced.getSizeDescription() + ") ?");
                }
            }
        });
	}

	private void openSelectSizesScreen()
	{
		Intent selectSizesScreen = new Intent(getApplicationContext(),
				SelectSizeActivity.class);
		// Passed as a primitive long extra.
		selectSizesScreen.putExtra("productID", selectedProductID);

		Intent myIntent = getIntent();
		// Each extra is copied only if this activity received it, so the size screen sees the same
		// keys the caller set.
		if (myIntent.hasExtra("replaceQty"))
		{
			selectSizesScreen.putExtra("replaceQty", myIntent.getSerializableExtra("replaceQty"));
		}

		if (myIntent.hasExtra("reasonCodeID"))
		{
			selectSizesScreen.putExtra("reasonCodeID", myIntent.getSerializableExtra("reasonCodeID"));
		}
		if (myIntent.hasExtra("addProduct"))
		{
			selectSizesScreen.putExtra("addProduct", myIntent.getSerializableExtra("addProduct"));
		}


		startActivity(selectSizesScreen);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	private void refreshData()
	{
		if (currentCustomer == null) return;

		// Runs the same query as onCreate, with the same customer and productSelectedID.
		List<ProductDTO> tmp = DatabaseHelper.getInstance().getProductDbMgr().getProductsToPick(currentCustomer.getId(), productSelectedID);

		// When onCreate built no adapter because the first query was empty, one is created here,
		// but without the item click handler.
		if (wearerProductsAdapter == null)
		{
			wearerProductsAdapter = new WearerProductsAdapter(this, tmp);
			listView = (ListView) findViewById(R.id.listWearerProducts);
			listView.setAdapter(wearerProductsAdapter);
		}

		wearerProductsAdapter.productsList = tmp;
		runOnUiThread(() -> wearerProductsAdapter.notifyDataSetChanged());
	}

	@Override
	public void actionYes()
	{
		// Goes straight to the exchange screen with the size matched earlier, skipping size
		// selection; only replaceQty is passed on here, not reasonCodeID or addProduct.
		Intent exchangeStyle = new Intent(getApplicationContext(), ExchangeStyleActivity.class);
		exchangeStyle.putExtra("productID", selectedProductID);
		exchangeStyle.putExtra("sizeID", sizeForSelectedSameAsReplaced.getId());
		Intent i = getIntent();

		if (i.hasExtra("replaceQty"))
		{
			exchangeStyle.putExtra("replaceQty", i.getSerializableExtra("replaceQty"));
		}
		startActivity(exchangeStyle);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void actionNo()
	{
		// Declining the same size leaves the user to choose one on the normal size screen.
		openSelectSizesScreen();
	}
}
