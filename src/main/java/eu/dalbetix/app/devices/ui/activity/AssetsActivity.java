/*
 * Lets the user pick one equipment or part from a list passed in by the caller and returns it as
 * the activity result. onCreate reads the asset type and the initial list from the intent, builds
 * the matching adapter and calls refreshList. The search view created in the options menu calls
 * refreshList again on every query change, close or collapse. refreshList rebuilds the filtered
 * list that is handed to the adapter, and onItemClick looks up the clicked position in that same
 * list. Each launch uses only one asset kind, chosen by mAssetType.
 */
package eu.dalbetix.app.devices.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.ui.adapter.EquipmentAdapter;
import eu.dalbetix.app.devices.ui.adapter.PartAdapter;
import eu.dalbetix.sdk.internal.ui.widget.ITPDividerItemDecoration;
import eu.dalbetix.sdk.internal.ui.widget.ITPRecyclerItemClickListener;
import eu.dalbetix.sdk.model.ITAssetType;
import eu.dalbetix.sdk.model.ITEquipment;
import eu.dalbetix.sdk.model.ITPart;
import eu.dalbetix.sdk.model.ITUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to select an asset.
 */
public class AssetsActivity extends AppCompatActivity implements
        ITPRecyclerItemClickListener.OnItemClickListener {

    /**
     * List of the initial assets (parcelable array list extra)
     */
    public static final String EXTRA_ASSETS = "EXTRA_ASSETS";

    /**
     * Type of asset that should be displayed (type: int, ordinal from {@link eu.dalbetix.sdk.model.ITAssetType})
     */
    public static final String EXTRA_ASSET_TYPE = "EXTRA_ASSET_TYPE";

    /**
     * Selected asset (parcelable extra, response)
     */
    public static final String EXTRA_ASSET = "EXTRA_ASSET";

    /**
     * Full lists from the intent; only the one matching mAssetType is replaced, and the other
     * stays an empty list.
     */
    private List<ITPart> mParts = new ArrayList<>();
    private List<ITEquipment> mEquipments = new ArrayList<>();
    /**
     * Filtered lists; these same instances are given to the adapters, cleared and refilled in
     * place by refreshList, and read by position in onItemClick.
     */
    private List<ITPart> mFilteredParts = new ArrayList<>();
    private List<ITEquipment> mFilteredEquipments = new ArrayList<>();
    private TextView mEmptyTextView;
    private ITAssetType mAssetType;
    /**
     * Null until onCreateOptionsMenu runs; refreshList treats that as an empty query.
     */
    private SearchView mSearchView;
    private EquipmentAdapter mEquipmentAdapter;
    private PartAdapter mPartAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mEmptyTextView = findViewById(R.id.text_empty);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.addItemDecoration(new ITPDividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnItemTouchListener(new ITPRecyclerItemClickListener(this, this));

        // The extra holds an ITAssetType ordinal and must be in range of values(); without it the
        // type is UNKNOWN and the activity finishes without showing a list.
        mAssetType = ITAssetType.values()[getIntent().getIntExtra(EXTRA_ASSET_TYPE, ITAssetType.UNKNOWN.ordinal())];
        switch (mAssetType) {
            case EQUIPMENT:
                setTitle(R.string.equipments_title);
                mEquipments = getIntent().getParcelableArrayListExtra(EXTRA_ASSETS);
                mEquipmentAdapter = new EquipmentAdapter();
                recyclerView.setAdapter(mEquipmentAdapter);
                // Runs before the options menu exists, so this first pass uses an empty query and
                // shows every equipment.
                refreshList();
                break;
            case PART:
                setTitle(R.string.parts_title);
                mParts = getIntent().getParcelableArrayListExtra(EXTRA_ASSETS);
                mPartAdapter = new PartAdapter();
                recyclerView.setAdapter(mPartAdapter);
                refreshList();
                break;
            case UNKNOWN:
            default:
                finish();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.itp_search, menu);

        MenuItem searchItem = menu.findItem(R.id.itp_menu_action_search);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Nothing to do
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                refreshList();
                return true;
            }
        });

        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setQueryHint(getText(R.string.asset_search_hint));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus; the list is already filtered by onQueryTextChange
                // as the user types.
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                refreshList();
                return true;
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                refreshList();
                // Returning false keeps SearchView's default close behaviour of clearing the query
                // and collapsing.
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back, so no result is set and the caller receives
                // RESULT_CANCELED.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position indexes the filtered list, not the full one: if the query matches only the
        // third part, position 0 returns that part.
        Intent intent = new Intent();

        switch (mAssetType) {
            case EQUIPMENT:
                intent.putExtra(EXTRA_ASSET, mFilteredEquipments.get(position));
                break;
            case PART:
                intent.putExtra(EXTRA_ASSET, mFilteredParts.get(position));
                break;
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * If a search view is set, filter the list with the query.
     */
    private void refreshList() {
        String searchQuery;

        if(mSearchView != null) {
            // The query is lowercased once here and the matchers lowercase the asset text, so the
            // search ignores case.
            searchQuery = mSearchView.getQuery().toString().toLowerCase();
        } else {
            searchQuery = "";
        }

        switch (mAssetType) {
            case EQUIPMENT:
                mFilteredEquipments.clear();
                for(ITEquipment equipment : mEquipments) {
                    if(equipmentMatchesQuery(equipment, searchQuery)) {
                        mFilteredEquipments.add(equipment);
                    }
                }
                mEquipmentAdapter.setEquipments(mFilteredEquipments);
                // The empty message covers both an empty initial list and a query with no matches.
                if(mFilteredEquipments.isEmpty()) {
                    mEmptyTextView.setText(R.string.equipments_empty);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyTextView.setVisibility(View.GONE);
                }
                break;
            case PART:
                mFilteredParts.clear();
                for(ITPart part : mParts) {
                    if(partMatchesQuery(part, searchQuery)) {
                        mFilteredParts.add(part);
                    }
                }
                mPartAdapter.setParts(mFilteredParts);
                if(mFilteredParts.isEmpty()) {
                    mEmptyTextView.setText(R.string.parts_empty);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyTextView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * An empty query matches everything. Otherwise the five fields are joined with single spaces
     * and searched as one lowercased string, so with brand "Acme" and externalRef "R7" the query
     * "acme r7" matches across the field boundary.
     */
    private boolean equipmentMatchesQuery(ITEquipment equipment, String searchQuery) {
        return TextUtils.isEmpty(searchQuery)
                || TextUtils.join(" ",
                new String[] { equipment.brand, equipment.externalRef, equipment.label, equipment.model, equipment.serialNumber }
        ).toLowerCase().contains(searchQuery);
    }

    /**
     * Checks door, externalRef and label the same way as equipment; if that fails, each user's
     * full name is checked by lowercased substring, stopping at the first hit. An empty query
     * already matches, so the user loop is skipped then.
     */
    private boolean partMatchesQuery(ITPart part, String searchQuery) {
        boolean matches = TextUtils.isEmpty(searchQuery)
                || TextUtils.join(" ", new String[] { part.door, part.externalRef, part.label }).toLowerCase().contains(searchQuery);

        if(!matches) {
            for(ITUser user : part.users) {
                if(user.getFullName().toLowerCase().contains(searchQuery)) {
                    matches = true;
                    break;
                }
            }
        }

        return matches;
    }
}
