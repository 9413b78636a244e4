/*
 * Lists the ordered items returned by the transaction database manager; they are loaded once in
 * onCreate and handed to OrderedItemsAdapter, with no editing or save step on this screen.
 */
package abs.ra.activity.oneoffordering.delivernow;

import abs.ra.R;
import abs.ra.dao.OrderedItem;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DividerItemDecoration;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class OrderedItemsActivity extends AppCompatActivity {

    private RecyclerView rvOrderedItems;

    private List<OrderedItem> orderedItems;
    private OrderedItemsAdapter orderedItemsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordered_items);
        initViewsAndData();
    }

    private void initViewsAndData() {

        // Fetched once; the list is not reloaded while the screen stays open.
        orderedItems = DatabaseHelper.getInstance().getTransactionDBManager().getOrderedItems();

        orderedItemsAdapter = new OrderedItemsAdapter(orderedItems);

        initializeAndPopulateRecyclerView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Vertical linear list with default animations and a divider between rows, the same setup as
     * the order delivery screen.
     */
    private void initializeAndPopulateRecyclerView() {
        rvOrderedItems = (RecyclerView) findViewById(R.id.rvOrderedItems);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvOrderedItems.setLayoutManager(linearLayoutManager);
        rvOrderedItems.setItemAnimator(new DefaultItemAnimator());
        rvOrderedItems.addItemDecoration(new DividerItemDecoration(this, 1));
        rvOrderedItems.setAdapter(orderedItemsAdapter);
    }
}
