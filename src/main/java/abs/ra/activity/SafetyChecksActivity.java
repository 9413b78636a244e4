package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SafetyDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Vehicle safety checks of the current route: each downloaded check is marked OK and/or as needing
 * maintenance. Submitting stores the checks and writes one safety check transaction (102) per check.
 */
public class SafetyChecksActivity extends BasicActivity {

    private static final String TAG = SafetyChecksActivity.class.getName();

    private RouteDTO routeDTO;
    private List<SafetyDTO> safetyChecks;
    private ListView listSafetyChecks;
    private boolean readOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_safetychecks);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void init() {
        listSafetyChecks = findViewById(R.id.listSafetyChecks);
        routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        readOnly = DatabaseHelper.getInstance().getRouteDbMgr().isCurrentRouteExported(routeDTO.getId());
        safetyChecks = DatabaseHelper.getInstance().getSafetyDbMgr().getAllSafetyChecksForRoute(routeDTO.getId());
        if (safetyChecks == null) {
            safetyChecks = new ArrayList<>();
        }
    }

    @Override
    public void initListeners() {
        // the check boxes of each row have their own listeners (see SafetyChecksAdapter)
    }

    @Override
    public void mapObjectToView() {
        if (listSafetyChecks.getAdapter() == null) {
            listSafetyChecks.setAdapter(new SafetyChecksAdapter());
        }
    }

    @Override
    public Object mapViewToObject() {
        return safetyChecks;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        onCreateOptionsMenu(R.menu.activity_safety_menu, menu);
        menu.findItem(R.id.action_submit).setEnabled(!readOnly);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_submit) {
            saveSafetyChecks();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveSafetyChecks() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                DatabaseHelper.getInstance().getSafetyDbMgr().storeSafetyChecks(safetyChecks);
                DatabaseHelper.getInstance().getTransactionDBManager().deleteTransactionForRouteIDAndTransactionType(routeDTO.getId(), 102L);
                for (SafetyDTO safety : safetyChecks) {
                    TransactionDTO trans = new TransactionDTO();
                    trans.setRouteDto(routeDTO);
                    trans.setRouteID(routeDTO.getOriginalRouteID());
                    trans.setType(102);
                    trans.setStatus(1);
                    trans.setMobileDeviceData(routeDTO.getMobileDeviceData());
                    trans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
                    trans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
                    trans.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
                    trans.setString1(safety.getCode());
                    trans.setString2(safety.getDescription());
                    trans.setLong1((long) (safety.isOk() ? 1 : 0));
                    trans.setLong2((long) (safety.isMaintenance() ? 1 : 0));
                    DatabaseHelper.getInstance().getTransactionDBManager().create(trans);
                }
                return null;
            });
            finish();
        } catch (Exception e) {
            RaLog.e(TAG, e);
            CustomToast.showLong(getApplicationContext(), e.getMessage());
        }
    }

    private class SafetyChecksAdapter extends ArrayAdapter<SafetyDTO> {

        SafetyChecksAdapter() {
            super(SafetyChecksActivity.this, R.layout.list_safetychecks, safetyChecks);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.list_safetychecks, parent, false);
            SafetyDTO safety = getItem(position);
            ((TextView) row.findViewById(R.id.txtSafetyDescription)).setText(safety.getDescription());
            CheckBox chkOk = row.findViewById(R.id.chkSafetyOk);
            CheckBox chkMaintenance = row.findViewById(R.id.chkSafetyMaintenance);
            chkOk.setOnCheckedChangeListener(null);
            chkMaintenance.setOnCheckedChangeListener(null);
            chkOk.setChecked(safety.isOk());
            chkMaintenance.setChecked(safety.isMaintenance());
            chkOk.setEnabled(!readOnly);
            chkMaintenance.setEnabled(!readOnly);
            chkOk.setOnCheckedChangeListener((button, checked) -> safety.setOk(checked));
            chkMaintenance.setOnCheckedChangeListener((button, checked) -> safety.setMaintenance(checked));
            return row;
        }
    }
}
