/*
 * Lists the sizes of a product so the user can pick one for the current wearer, then routes the
 * choice by the transaction type held in RouteAssistantApp. onCreate reads the productID and
 * listWI extras, loads wearer, customer and product for the header and builds the size list;
 * onResume reloads the sizes through refreshData, and a search action filters the adapter. A click
 * first checks whether the wearer already has that product and size, then opens
 * AddWearerProductActivity, ExchangeStyleActivity or ExchangeSizeActivity with extras forwarded
 * from this activity's intent. In add-alike or add-by-function mode it instead writes the size to
 * a static field of SelectWearerInvSizesActivity and finishes.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.regex.Pattern;

public class SelectSizeActivity extends AppCompatActivity
{
    private List<SizeDTO> sizesList;
    TextView txtWearerNumber, txtWearerName, txtCustomerName, txtAccountNumber, txtProductDescription;
    private WearerDTO currentWearer;
    private CustomerDTO currentCustomer;
    private ProductDTO selectedProduct;
    /**
     * -1 means no product was passed; no product is loaded and no list is built in onCreate then.
     */
    long productSelectedID = -1;
    /**
     * Text holding product/size pairs written as "productID/sizeID", used in add-alike and
     * add-by-function modes to reject sizes already listed.
     */
    String listWI = null;
    private SizesAdapter sizesAdapter;
    private ListView listView;
    private AppCompatAutoCompleteTextView editSearch;
    private TextWatcher searchWatcher;
    /**
     * Set in onStart and cleared in onStop; the click handler finishes the activity through it.
     */
    protected Activity currentAct;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        registerOnBackPressed();
        setContentView(R.layout.activity_selectsize);
        txtCustomerName = findViewById(R.id.txtSelectSizeCustomerName);
        txtAccountNumber = findViewById(R.id.txtSelectSizeAccountNumber);
        txtWearerNumber = findViewById(R.id.txtSelectSizeWearerNumber);
        txtWearerName = findViewById(R.id.txtSelectSizeWearerName);
        txtProductDescription = findViewById(R.id.txtSelectSizeProductDesc);
        Intent intent = getIntent();
        if(intent.hasExtra("productID"))
            productSelectedID = (long) intent.getSerializableExtra("productID");
        if(intent.hasExtra("listWI"))
            listWI = (String) intent.getSerializableExtra("listWI");

        currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        if (productSelectedID != -1)
        {
            selectedProduct = DatabaseHelper.getInstance().getProductDbMgr().queryForId(productSelectedID);
        }

        if (currentWearer != null && currentCustomer != null)
        {
            txtCustomerName.setText(currentCustomer.getCustomerName());
            txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
            txtWearerNumber.setText(String.valueOf(currentWearer.getWearerNumber()));
            txtWearerName.setText(currentWearer.getFullName());
        }
        if(selectedProduct!=null)
        {
            txtProductDescription.setText(selectedProduct.getProductDescription());
            // Uses the same -1 second argument as refreshData.
            sizesList = DatabaseHelper.getInstance().getSizeDBMgr().getSizesToPick(productSelectedID,-1);
            // The list view is only set up here when sizes exist; otherwise refreshData creates
            // the adapter on resume.
            if(sizesList!=null && !sizesList.isEmpty())
                initSizeListView();
        }
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
    }

    private void registerOnBackPressed()
    {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                // Disabling this callback first lets the dispatcher fall through to default back
                // handling rather than calling it again; type 305 keeps the default transition.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                if (RouteAssistantApp.getCurrentTransactionType() != 305) {
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        refreshData();
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        currentAct = this;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        currentAct = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_selectsize_menu, menu);
        menu.findItem(R.id.action_seach).setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // Collapsing clears the text, filter(null) restores the full list and the keyboard
                // is hidden.
                editSearch = item.getActionView().findViewById(R.id.actvSearch);
                editSearch.setText("");
                sizesAdapter.getFilter().filter(null);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                editSearch = item.getActionView().findViewById(R.id.actvSearch);
                // The old watcher is removed before a new one is added and stored in
                // searchWatcher, so repeated expands do not stack watchers.
                editSearch.removeTextChangedListener(searchWatcher);
                editSearch.addTextChangedListener(searchWatcher = new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        sizesAdapter.getFilter().filter(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                });
                editSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Forces the keyboard open for the focused search field.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void initSizeListView()
    {
        sizesAdapter = new SizesAdapter(this, sizesList);
        sizesAdapter.notifyDataSetChanged();
        listView = findViewById(R.id.listSizesToPick);
        listView.setAdapter(sizesAdapter);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            long pID = selectedProduct.getId();
            long szID = sizesAdapter.getItemId(position);
            // If the wearer already has this product and size, no screen opens and a toast shows
            // instead.
            boolean exist = DatabaseHelper.getInstance().getWearerInventoryDBMgr().existWearerInventory(
                    currentWearer.getId(), pID, szID);
            if(!exist)
            {
                Intent intent;
                int transactionType = RouteAssistantApp.getCurrentTransactionType();
                // Routing: 300 outside both modes, or 302, adds the product; 304 opens style
                // exchange; 305 opens size exchange with only the size ID; 300 in either mode with
                // listWI checks for duplicates. Any other type does nothing.
                if ((transactionType == 300 && !RouteAssistantApp.isAddALikeMode()
                        && !RouteAssistantApp.isAddByFunctionMode()) || transactionType == 302)
                {
                    intent = new Intent(getApplicationContext(), AddWearerProductActivity.class);
                    intent.putExtra("productID", pID);
                    intent.putExtra("sizeID", szID);
                    Intent mainIntent = getIntent();
                    // reasonCodeID and addProduct are passed on only when this activity received
                    // them.
                    if (mainIntent.hasExtra("reasonCodeID"))
                    {
                        intent.putExtra("reasonCodeID", mainIntent.getSerializableExtra("reasonCodeID"));
                    }
                    if (mainIntent.hasExtra("addProduct"))
                    {
                        intent.putExtra("addProduct", mainIntent.getSerializableExtra("addProduct"));
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else if (transactionType == 304)
                {
                    intent = new Intent(getApplicationContext(), ExchangeStyleActivity.class);
                    intent.putExtra("productID", pID);
                    intent.putExtra("sizeID", szID);

                    Intent mainIntent = getIntent();
                    if (mainIntent.hasExtra("replaceQty"))
                    {
                        intent.putExtra("replaceQty", mainIntent.getSerializableExtra("replaceQty"));
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                } else if (transactionType == 305)
                {
                    intent = new Intent(getApplicationContext(), ExchangeSizeActivity.class);
                    // Unlike the other branches no productID is passed, only sizeID and
                    // replaceQty.
                    intent.putExtra("sizeID", szID);
                    Intent mainIntent = getIntent();
                    if (mainIntent.hasExtra("replaceQty"))
                    {
                        intent.putExtra("replaceQty", mainIntent.getSerializableExtra("replaceQty"));
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else if (transactionType == 300 && (RouteAssistantApp.isAddALikeMode()
                        || RouteAssistantApp.isAddByFunctionMode()) && listWI != null)
                {
                    // Example: product 12, size 3 gives "12/3"; the lookarounds forbid a digit on
                    // either side, so "5/1,12/3" matches but "112/3" and "12/34" do not, and
                    // Pattern.quote makes the text match literally.
                    String itemToFind = pID + "/" + szID ;
                    if (Pattern.compile("(?<!\\d)" + Pattern.quote(itemToFind) + "(?!\\d)").matcher(listWI).find())
                    {
                        CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgWearerInventoryExists));
                    } else
                    {
                        // The picked size goes back through this static field, then the activity
                        // closes with a slide-right transition.
                        SelectWearerInvSizesActivity.selectedSizeID = szID;
                        currentAct.finish();
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                    }
                }
            } else
            {
                CustomToast.showLong(getApplicationContext(), R.string.msgWearerInventoryExists);
            }
        });
    }

    private void refreshData()
    {
        // Only re-queried when still missing.
        if (currentCustomer == null)
        {
            currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        }
        if (productSelectedID == -1)
        {
            Intent intent = getIntent();
            if (intent.hasExtra("productID"))
                productSelectedID = (long) intent.getSerializableExtra("productID");
        }
        // This local list replaces the adapter's list on every resume; the adapter is created here
        // when onCreate did not build one.
        List<SizeDTO> sizesList = DatabaseHelper.getInstance().getSizeDBMgr().getSizesToPick(productSelectedID,-1);
        if (sizesAdapter == null)
        {
            sizesAdapter = new SizesAdapter(this, sizesList);
            listView = findViewById(R.id.listSizesToPick);
            listView.setAdapter(sizesAdapter);
        }
        sizesAdapter.sizesList = sizesList;
        // The adapter is refreshed through runOnUiThread after its list is swapped.
        runOnUiThread(() -> sizesAdapter.notifyDataSetChanged());
    }
}
