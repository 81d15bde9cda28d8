/*
 * Builds a screen of search filters whose values live in a shared FilterManager. Each input is
 * created bound to a condition id, wrapped in a bordered frame inside filtersContainer, and shown
 * or hidden according to the selected report type. On first resume, initializeInputs copies saved
 * values into the inputs and posts a batch request for report types and states. That request
 * chains to statesChanged (counties), which chains to countiesChanged (cities, mast plans,
 * builders, prod types). The results buttons write the inputs back through applyFilters and fire a
 * filters-updated event. Subdivision search runs its own background HTTP request that returns a
 * JSON array wrapped in an XML string element.
 */
package com.welvinia.magicpro;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvinia.magicpro.api.Responses.GetBuildersResponse;
import com.welvinia.magicpro.api.Responses.GetCitiesResponse;
import com.welvinia.magicpro.api.Responses.GetCountiesResponse;
import com.welvinia.magicpro.api.Responses.GetMastPlansResponse;
import com.welvinia.magicpro.api.Responses.GetProdTypesResponse;
import com.welvinia.magicpro.api.Responses.GetReportTypesResponse;
import com.welvinia.magicpro.api.Responses.GetStatesResponse;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.EventDispatcher;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.common.Util;
import com.welvinia.magicpro.components.BorderFrameLayout;
import com.welvinia.magicpro.components.DateRangeFilterInput;
import com.welvinia.magicpro.components.FilterInput;
import com.welvinia.magicpro.components.ListFilterAdapter;
import com.welvinia.magicpro.components.ListFilterArrayAdapter;
import com.welvinia.magicpro.components.ListFilterInput;
import com.welvinia.magicpro.components.MinMaxFilterInput;
import com.welvinia.magicpro.components.RadioButtonsFilterInput;
import com.welvinia.magicpro.components.SearchFilterInput;
import com.welvinia.magicpro.components.TextFilterInput;
import com.welvinia.magicpro.data.filters.Builder;
import com.welvinia.magicpro.data.filters.City;
import com.welvinia.magicpro.data.filters.Condition;
import com.welvinia.magicpro.data.filters.County;
import com.welvinia.magicpro.data.filters.DateRangeCondition;
import com.welvinia.magicpro.data.filters.FilterManager;
import com.welvinia.magicpro.data.filters.ListCondition;
import com.welvinia.magicpro.data.filters.MastPlan;
import com.welvinia.magicpro.data.filters.MinMaxCondition;
import com.welvinia.magicpro.data.filters.NameValuePairCondition;
import com.welvinia.magicpro.data.filters.ProdType;
import com.welvinia.magicpro.data.filters.SourceTable;
import com.welvinia.magicpro.data.filters.State;
import com.welvinia.magicpro.data.filters.TextCondition;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds each input and its list adapter as fields, because the network callbacks and applyFilters
 * reach them long after onCreate has returned.
 */
public class FilterActivity extends BaseActivity {
    public static final String TAG = "FilterActivity";

    /**
     * Closes the screen without calling applyFilters, so edits made here are dropped.
     */
    Button backButton;
    /**
     * The header and footer results buttons do the same thing: apply the filters, then close.
     */
    Button headerResultsButton;
    Button footerResultsButton;
    Button resetButton;

    LinearLayout filtersContainer;

    /**
     * The four radio inputs share FilterInput.QCONDITION_ID. Their values go into
     * filterManager.qConditions under their own keys instead of into a Condition.
     */
    RadioButtonsFilterInput levelsInput;
    RadioButtonsFilterInput bedsInput;
    RadioButtonsFilterInput bathsInput;
    RadioButtonsFilterInput garageInput;
    /**
     * The list inputs take their items from the adapters below. Those adapters stay empty until
     * the web service replies.
     */
    ListFilterInput reportTypeInput;
    ListFilterInput statesInput;
    ListFilterInput countiesInput;
    ListFilterInput citiesInput;
    ListFilterInput mastPlansInput;
    ListFilterInput buildersInput;
    ListFilterInput prodTypesInput;
    MinMaxFilterInput sqftFilterInput;
    MinMaxFilterInput coePriceInput;
    MinMaxFilterInput basePriceInput;
    MinMaxFilterInput lotWidthInput;
    DateRangeFilterInput dateInput;
    SearchFilterInput subdivisionInput;
    TextFilterInput zipCodeInput;

    /**
     * Each adapter is a subclass from the bottom of this class whose getItemId gives the string
     * id. selectItemById and getSelectedItemIds use that id.
     */
    ListFilterArrayAdapter reportTypeAdapter;
    ListFilterArrayAdapter statesAdapter;
    ListFilterArrayAdapter countiesAdapter;
    ListFilterArrayAdapter citiesAdapter;
    ListFilterArrayAdapter mastPlansAdapter;
    ListFilterArrayAdapter buildersAdapter;
    ListFilterArrayAdapter prodTypesAdapter;

    /**
     * Holds every input in the order it was added, which is also its order on screen.
     * makeApplicableFiltersVisible walks this list.
     */
    ArrayList<FilterInput> filterInputs = new ArrayList<FilterInput>();
    /**
     * Rebuilt by makeApplicableFiltersVisible to hold only the visible inputs. applyFilters writes
     * back only these, so a hidden input's Condition keeps its earlier value.
     */
    ArrayList<FilterInput> activeInputs = new ArrayList<FilterInput>();

    /**
     * Guards onResume so initializeInputs and its network requests run only on the first resume of
     * this instance.
     */
    boolean isInitialized = false;

    /**
     * The shared manager from SharedData. Inputs take their initial values from it, and
     * applyFilters writes into it.
     */
    FilterManager filterManager;

    /**
     * Builds the buttons and every input but loads no list data. The list adapters stay empty
     * until initializeInputs runs from the first onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // Must be set before the inputs are built, because several of their setters read
        // conditions from it.
        this.filterManager = SharedData.getSharedInstance().getFilterManager();

        this.backButton = (Button)findViewById(R.id.backButton);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so the closing slide plays in place of the default
                // transition.
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        });

        this.headerResultsButton = (Button)findViewById(R.id.headerResultsButton);
        this.headerResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // applyFilters runs before finish, so the manager is updated and the event fired
                // while this screen still exists.
                FilterActivity.this.applyFilters();
                finish();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        });

        this.footerResultsButton = (Button)findViewById(R.id.footerResultsButton);
        this.footerResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterActivity.this.applyFilters();
                finish();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        });

        this.resetButton = (Button)findViewById(R.id.resetButton);
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared manager and reloads every input and list from it.
                FilterActivity.this.resetFilters();
            }
        });

        this.filtersContainer = (LinearLayout)findViewById(R.id.filtersContainer);


        this.reportTypeAdapter = new SourceTableAdapter();
        // Single selection, so getSelectedSourceTable has at most one item to return. Each change
        // re-runs visibility and reloads the lists that depend on the report type.
        this.reportTypeInput = new ListFilterInput("report_type", this)
                .setLabel("Report Type")
                .setAllowMultipleSelection(false)
                .setAdapter(this.reportTypeAdapter)
                .setListener(new ListFilterInput.Listener() {
                    @Override
                    public void onChange(ListFilterInput input) {
                        FilterActivity.this.reportTypeChanged();
                    }
                });

        this.statesAdapter = new StatesAdapter();
        // Multiple states can be chosen. Each change reloads the county list, which then reloads
        // the lists below it.
        this.statesInput = new ListFilterInput("state", this)
                .setLabel("State")
                .setAllowMultipleSelection(true)
                .setAdapter(this.statesAdapter)
                .setListener(new ListFilterInput.Listener() {
                    @Override
                    public void onChange(ListFilterInput input) {
                        FilterActivity.this.statesChanged();
                    }
                });

        this.countiesAdapter = new CountiesAdapter();
        // A county change reloads cities, mast plans, builders and prod types, since every one of
        // those requests filters by the selected counties.
        this.countiesInput = new ListFilterInput("county", this)
                .setLabel("County")
                .setAllowMultipleSelection(true)
                .setAdapter(this.countiesAdapter)
                .setListener(new ListFilterInput.Listener() {
                    @Override
                    public void onChange(ListFilterInput input) {
                        FilterActivity.this.countiesChanged();
                    }
                });

        this.citiesAdapter = new CitiesAdapter();
        // The third argument is the condition id: the bit the report type mask is tested against,
        // and the key used with getCondition.
        this.citiesInput = new ListFilterInput("city", this, FilterManager.CONDITION_CITY_ID)
                .setLabel("City")
                .setAllowMultipleSelection(true)
                .setAdapter(this.citiesAdapter);

        // The mast plan, builder and prod type lists have no listener. Their selections are read
        // only when applyFilters calls setConditionValue.
        this.mastPlansAdapter = new MastPlansAdapter();
        this.mastPlansInput = new ListFilterInput("mast_plan", this, FilterManager.CONDITION_MAST_PLAN_ID)
                .setLabel("Mast Plan")
                .setAllowMultipleSelection(true)
                .setAdapter(this.mastPlansAdapter);

        this.buildersAdapter = new BuildersAdapter();
        this.buildersInput = new ListFilterInput("builder", this, FilterManager.CONDITION_BUILDER_ID)
                .setLabel("Builder")
                .setAllowMultipleSelection(true)
                .setAdapter(this.buildersAdapter);

        this.prodTypesAdapter = new ProdTypesAdapter();
        this.prodTypesInput = new ListFilterInput("prod_type", this, FilterManager.CONDITION_PROD_TYPE_ID)
                .setLabel("Prod Type")
                .setAllowMultipleSelection(true)
                .setAdapter(this.prodTypesAdapter);

        // A TextFilterInput takes its initial value from the zip condition of the shared
        // FilterManager.
        // The cast assumes that condition is a TextCondition.
        this.zipCodeInput = new TextFilterInput("zip_code", this, FilterManager.CONDITION_ZIP_ID)
                .setLabel("Zip")
                .setValue(((TextCondition) this.filterManager.getCondition(FilterManager.CONDITION_ZIP_ID)).value)
                .setInputType(InputType.TYPE_CLASS_NUMBER);

        // Min and max start from the saved MinMaxCondition. initializeInputs sets them again from
        // the same conditions.
        this.sqftFilterInput = new MinMaxFilterInput("sqft", this, FilterManager.CONDITION_SQFT_ID)
                .setLabel("Sq Ft")
                .setMinValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_SQFT_ID)).minValue)
                .setMaxValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_SQFT_ID)).maxValue);

        this.coePriceInput = new MinMaxFilterInput("coe_price", this, FilterManager.CONDITION_COE_PRICE_ID)
                .setLabel("COE Price")
                .setMinValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_COE_PRICE_ID)).minValue)
                .setMaxValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_COE_PRICE_ID)).maxValue);

        this.basePriceInput = new MinMaxFilterInput("base_price", this, FilterManager.CONDITION_BASE_PRICE_ID)
                .setLabel("Base Price")
                .setMinValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_BASE_PRICE_ID)).minValue)
                .setMaxValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_BASE_PRICE_ID)).maxValue);

        this.lotWidthInput = new MinMaxFilterInput("lot_width", this, FilterManager.CONDITION_LOT_WIDTH_ID)
                .setLabel("Lot Width")
                .setMinValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_LOT_WIDTH_ID)).minValue)
                .setMaxValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_LOT_WIDTH_ID)).maxValue);

        // Gets no initial range here. initializeInputs fills it from the DateRangeCondition.
        this.dateInput = new DateRangeFilterInput("date", this, FilterManager.CONDITION_DATE_ID)
                .setLabel("Date");

        // QCONDITION_ID marks an input shown only for report type "2". Its value is stored in
        // qConditions, not in a Condition.
        this.levelsInput = new RadioButtonsFilterInput("levels", this, FilterInput.QCONDITION_ID)
                .setLabel("Levels")
                .addOption("", "All")
                .addOption("1", "1")
                .addOption("2", "2")
                .addOption("3", "3")
                .addOption("4", "4")
                .addOption("5", "5")
                .setValue(this.filterManager.qConditions.get(FilterManager.QCONDITION_NUM_LEVELS));

        // Same options and storage rules as levelsInput, under the beds key.
        this.bedsInput = new RadioButtonsFilterInput("beds", this, FilterInput.QCONDITION_ID)
                .setLabel("Beds")
                .addOption("", "All")
                .addOption("1", "1")
                .addOption("2", "2")
                .addOption("3", "3")
                .addOption("4", "4")
                .addOption("5", "5")
                .setValue(this.filterManager.qConditions.get(FilterManager.QCONDITION_NUM_BEDS));

        this.bathsInput = new RadioButtonsFilterInput("baths", this, FilterInput.QCONDITION_ID)
                .setLabel("Baths")
                .addOption("", "All")
                .addOption("1", "1")
                .addOption("2", "2")
                .addOption("3", "3")
                .addOption("4", "4")
                .addOption("5", "5")
                .setValue(this.filterManager.qConditions.get(FilterManager.QCONDITION_NUM_BATHS));

        this.garageInput = new RadioButtonsFilterInput("garage", this, FilterInput.QCONDITION_ID)
                .setLabel("Garage")
                .addOption("", "All")
                .addOption("1", "1")
                .addOption("2", "2")
                .addOption("3", "3")
                .addOption("4", "4")
                .addOption("5", "5")
                .setValue(this.filterManager.qConditions.get(FilterManager.QCONDITION_NUM_GARAGE));

        // onChange does nothing. Results come only from the search text callback, which fills the
        // list in the SearchableListActivity that is passed in.
        this.subdivisionInput = new SearchFilterInput("subdivision", this, FilterManager.CONDITION_SUBDIVISION_ID)
                .setLabel("Subdivision")
                .setListener(new SearchFilterInput.Listener() {
                    @Override
                    public void onChange(SearchFilterInput input) {}

                    @Override
                    public void onSearchTextChanged(SearchFilterInput input, final SearchableListActivity activity) {
                        // A new task starts on every change to the search text. Network and
                        // parsing run in doInBackground, and the list is filled in onPostExecute
                        // on the UI thread.
                        new AsyncTask<Void, Void, Void>() {
                            // Filled on the background thread and read in onPostExecute after
                            // doInBackground has returned.
                            ArrayList<SearchableListActivity.ListItem> items = new ArrayList<SearchableListActivity.ListItem>();

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    String searchText = activity.getSearchText();

                                    // Each query value is passed through Uri.encode, so commas in
                                    // the joined county ids are escaped too. For example, ids 12
                                    // and 34 join to "12,34" and are sent as "12%2C34". With no
                                    // report type selected, tableid is empty.
                                    URL requestUrl = new URL(String.format(
                                        "%s?tableid=%s&counties=%s&term=%s",
                                        getResources().getString(R.string.subdivision_api_url),
                                        Uri.encode(FilterActivity.this.getSelectedSourceTableId()),
                                        Uri.encode(TextUtils.join(",", FilterActivity.this.countiesAdapter.getSelectedItemIds())),
                                        Uri.encode(searchText)
                                    ));

                                    HttpURLConnection conn = (HttpURLConnection)requestUrl.openConnection();
                                    // Both timeouts come from integer resources and are in
                                    // milliseconds.
                                    conn.setReadTimeout(getResources().getInteger(R.integer.api_read_timeout));
                                    conn.setConnectTimeout(getResources().getInteger(R.integer.api_connect_timeout));
                                    conn.setRequestMethod("GET");

                                    int responseCode = conn.getResponseCode();

                                    // Only status codes below 400 are read. For any other code
                                    // items stays empty, and onPostExecute clears the list.
                                    if (responseCode < 400) {
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                                        StringBuilder responseString = new StringBuilder();
                                        // Lines are joined without their line breaks. That does
                                        // not matter for JSON between tokens.
                                        for (String line; (line = reader.readLine()) != null; ) {
                                            responseString.append(line);
                                        }
                                        reader.close();

                                        // Namespace handling is off, so the root element is
                                        // matched by its plain name "string".
                                        XmlPullParser parser = Xml.newPullParser();
                                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                        parser.setInput(new ByteArrayInputStream(responseString.toString().getBytes("UTF-8")), "UTF-8");
                                        parser.nextTag();

                                        // Throws if the first tag is not "string". The exception
                                        // is caught below and items stays empty.
                                        parser.require(XmlPullParser.START_TAG, null, "string");

                                        // An empty string element yields no TEXT event, so no
                                        // items are added.
                                        if (parser.next() == XmlPullParser.TEXT) {
                                            String jsonString = parser.getText();

                                            JSONTokener tokener = new JSONTokener(jsonString);
                                            JSONArray arr = new JSONArray(tokener);
                                            for (int i = 0; i < arr.length(); i++) {
                                                JSONObject obj = arr.getJSONObject(i);
                                                // Each array element needs "value" and "name".
                                                // getString throws on a missing key, which ends
                                                // parsing with the items gathered so far.
                                                items.add(new SearchableListActivity.ListItem(obj.getString("value"), obj.getString("name")));
                                            }
                                        }
                                    }
                                    // Reached only when nothing above threw.
                                    conn.disconnect();

                                    return null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Replaces the list's items and then refreshes it.
                                activity.getListAdapter().setListItems(items.toArray(new SearchableListActivity.ListItem[items.size()]));
                                activity.getListAdapter().notifyDataSetChanged();
                            }
                        }.execute();
                    }
                });

        // The report type input is left off the screen for the "vinbs" flavour. reportTypeAdapter
        // is still filled and selected in initializeInputs and still drives which inputs are
        // visible.
        if (!BuildConfig.FLAVOR.equals("vinbs")) {
            this.addFilterInput(this.reportTypeInput);
        }
        // The order of these calls is the order the filters appear in filtersContainer.
        this.addFilterInput(this.levelsInput);
        this.addFilterInput(this.bedsInput);
        this.addFilterInput(this.bathsInput);
        this.addFilterInput(this.garageInput);

        this.addFilterInput(this.statesInput);
        this.addFilterInput(this.countiesInput);
        this.addFilterInput(this.citiesInput);
        this.addFilterInput(this.zipCodeInput);
        this.addFilterInput(this.mastPlansInput);
        this.addFilterInput(this.buildersInput);
        this.addFilterInput(this.subdivisionInput);
        this.addFilterInput(this.prodTypesInput);

        this.addFilterInput(this.sqftFilterInput);
        this.addFilterInput(this.dateInput);
        this.addFilterInput(this.coePriceInput);
        this.addFilterInput(this.basePriceInput);
        this.addFilterInput(this.lotWidthInput);

        // At this point reportTypeAdapter is empty. Every frame is hidden and activeInputs stays
        // empty until initializeInputs gets the report types.
        this.makeApplicableFiltersVisible();
    }

    /**
     * Hides every input, then shows the inputs matching each selected report type, so the visible
     * set is the union over all selections. With no report type selected, nothing is visible and
     * nothing will be applied.
     */
    protected void makeApplicableFiltersVisible() {
        this.activeInputs.clear();

        // getParent is the BorderFrameLayout made in addFilterInput, so the border is hidden
        // together with the input.
        for (FilterInput input : this.filterInputs) {
            ((View)input.getView().getParent()).setVisibility(View.GONE);
        }

        for (ListFilterAdapter.ListItemInterface sourceTable : this.reportTypeAdapter.getSelectedItems()) {
            // The cast assumes reportTypeAdapter holds only SourceTable items, which is all
            // initializeInputs adds.
            int conditionsMask = ((SourceTable)sourceTable).sourceTableConditions;

            for (FilterInput input : this.filterInputs) {
                // An input is shown when its condition id is EMPTY_CONDITION_ID (every report
                // type), when it is QCONDITION_ID and the report type id is "2", or when its id
                // shares a bit with the report type's conditions mask. For example, a mask of 12
                // (4 | 8) shows COE Price (4) and Sq Ft (8) and hides Base Price (2) and Lot Width
                // (1).
                if (input.getConditionId() == FilterInput.EMPTY_CONDITION_ID || ((input.getConditionId() != FilterInput.QCONDITION_ID && (input.getConditionId() & conditionsMask) != 0) || (input.getConditionId() == FilterInput.QCONDITION_ID && ((SourceTable)sourceTable).sourceTableId.equals("2")))) {
                    ((View)input.getView().getParent()).setVisibility(View.VISIBLE);

                    // The contains check keeps each input only once when more than one selected
                    // report type matches it.
                    if (!this.activeInputs.contains(input))
                        this.activeInputs.add(input);
                }
            }
        }
    }

    /**
     * Wraps the input's view in a newly inflated frame, appends the frame to filtersContainer and
     * records the input. An input can be added only once, because Android rejects adding a view
     * that already has a parent.
     */
    protected void addFilterInput(FilterInput input) {
        BorderFrameLayout v = (BorderFrameLayout)this.getLayoutInflater().inflate(R.layout.filter_list_item, null);

        v.addView(input.getView());
        this.filtersContainer.addView(v);

        this.filterInputs.add(input);
    }

    /**
     * Writes the screen into the FilterManager in a fixed order: report type, the four
     * qConditions, states and counties. Then each visible input writes its own Condition, and the
     * update event fires last. The radio, state and county values are written whether or not their
     * inputs are visible.
     */
    protected void applyFilters() {
        // Becomes null when no report type is selected.
        this.filterManager.sourceTable = this.getSelectedSourceTable();
        this.filterManager.qConditions.put(FilterManager.QCONDITION_NUM_LEVELS, this.levelsInput.getValue());
        this.filterManager.qConditions.put(FilterManager.QCONDITION_NUM_BEDS, this.bedsInput.getValue());
        this.filterManager.qConditions.put(FilterManager.QCONDITION_NUM_BATHS, this.bathsInput.getValue());
        this.filterManager.qConditions.put(FilterManager.QCONDITION_NUM_GARAGE, this.garageInput.getValue());

        // Clearing and refilling makes each list match the adapter's current selection exactly. An
        // empty selection saves an empty list, which the next load treats as "everything
        // selected".
        this.filterManager.locationStates.clear();
        Collections.addAll(this.filterManager.locationStates, this.statesAdapter.getSelectedItemIds());

        this.filterManager.locationCounties.clear();
        Collections.addAll(this.filterManager.locationCounties, this.countiesAdapter.getSelectedItemIds());

        for (FilterInput input: this.activeInputs) {
            // EMPTY_CONDITION_ID and QCONDITION_ID have no Condition in the FilterManager. The
            // level, bed, bath and garage inputs use QCONDITION_ID and were already written into
            // qConditions above, so they are skipped here.
            if (input.getConditionId() == FilterInput.EMPTY_CONDITION_ID || input.getConditionId() == FilterInput.QCONDITION_ID)
                continue;

            // Looks up the shared Condition object by the input's id. The input then mutates it in
            // place.
            Condition condition = this.filterManager.getCondition(input.getConditionId());

            input.setConditionValue(condition);
        }

        // Fired after every write, so listeners read the finished state.
        EventDispatcher.getSharedInstance().trigger(EventDispatcher.EVENT_FILTERS_UPDATED);
    }

    /**
     * Runs the full reload in initializeInputs, including its network requests, against the
     * cleared manager.
     */
    protected void resetFilters() {
        SharedData.getSharedInstance().getFilterManager().clearAll();
        this.initializeInputs();
    }

    /**
     * Loading is deferred to the first resume. isInitialized stops later resumes from reloading
     * and overwriting selections made on this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!this.isInitialized) {
            this.isInitialized = true;
            this.initializeInputs();
        }
    }

    /**
     * First pushes every saved value into the inputs. Then it posts one batch with two commands,
     * report types and states, whose replies come back in the same order under "d". On success it
     * rebuilds both lists, recomputes visibility and starts the state, county and list chain.
     */
    public void initializeInputs() {
        this.sqftFilterInput
            .setMinValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_SQFT_ID)).minValue)
            .setMaxValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_SQFT_ID)).maxValue);

        this.coePriceInput
            .setMinValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_COE_PRICE_ID)).minValue)
            .setMaxValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_COE_PRICE_ID)).maxValue);

        this.basePriceInput
            .setMinValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_BASE_PRICE_ID)).minValue)
            .setMaxValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_BASE_PRICE_ID)).maxValue);

        this.lotWidthInput
            .setMinValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_LOT_WIDTH_ID)).minValue)
            .setMaxValue(((MinMaxCondition) this.filterManager.getCondition(FilterManager.CONDITION_LOT_WIDTH_ID)).maxValue);

        this.dateInput
            .setMinValue(((DateRangeCondition) this.filterManager.getCondition(FilterManager.CONDITION_DATE_ID)).minValue)
            .setMaxValue(((DateRangeCondition) this.filterManager.getCondition(FilterManager.CONDITION_DATE_ID)).maxValue);

        this.zipCodeInput.setValue(((TextCondition) this.filterManager.getCondition(FilterManager.CONDITION_ZIP_ID)).value);

        this.levelsInput.setValue(this.filterManager.qConditions.get(FilterManager.QCONDITION_NUM_LEVELS));
        this.bedsInput.setValue(this.filterManager.qConditions.get(FilterManager.QCONDITION_NUM_BEDS));
        this.bathsInput.setValue(this.filterManager.qConditions.get(FilterManager.QCONDITION_NUM_BATHS));
        this.garageInput.setValue(this.filterManager.qConditions.get(FilterManager.QCONDITION_NUM_GARAGE));

        // An empty saved value means no subdivision, so the selection is cleared. Otherwise a list
        // item is rebuilt from the saved value and name, in the same value-then-name order the
        // search results use.
        if (!((NameValuePairCondition)this.filterManager.getCondition(FilterManager.CONDITION_SUBDIVISION_ID)).value.equals("")) {
            this.subdivisionInput.setSelectedItem(new SearchableListActivity.ListItem(((NameValuePairCondition)this.filterManager.getCondition(FilterManager.CONDITION_SUBDIVISION_ID)).value, ((NameValuePairCondition)this.filterManager.getCondition(FilterManager.CONDITION_SUBDIVISION_ID)).name));
        }
        else {
            this.subdivisionInput.setSelectedItem(null);
        }

        try {
            // The order of the entries in this array sets the index of each reply in responseData
            // "d".
            JSONArray arr = new JSONArray();

            arr.put(new JSONObject()
                .put("cmdCode", "Custom")
                .put("args", new JSONObject()
                    .put("cmdCode", "SrcTables")
                    .put("objName", "")
                    .put("args", new JSONObject())
                )
            );

            arr.put(new JSONObject()
                .put("cmdCode", "GetPDTable")
                .put("objName", "StateDD")
                .put("args", new JSONObject()
                    .put("args", new JSONObject())
                    .put("pdName", "State")
                )
            );

            WebServiceConnection conn = new WebServiceConnection();
            // Each callback path dismisses this dialog.
            final ProgressDialog progressDialog = Util.showProgressDialog(this, "Loading", "Please wait");

            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), arr, new WebServiceCallback() {
                @Override
                public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                    try {
                        // Index 0 and index 1 match the order the two commands were added.
                        JSONObject reportTypesResponseObj = responseData.getJSONArray("d").getJSONObject(0);
                        JSONObject statesResponseObj = responseData.getJSONArray("d").getJSONObject(1);

                        GetReportTypesResponse reportTypesResponse = GetReportTypesResponse.createFromJSONResponse(reportTypesResponseObj);

                        FilterActivity.this.reportTypeAdapter.removeAllItems();
                        for (SourceTable sourceTable : reportTypesResponse.sourceTables) {
                            // A source table with id "8" is never listed.
                            if (sourceTable.sourceTableId.equals("8")) continue;

                            // A report type is listed when its data role bits overlap the user's
                            // dataRoles. For example, a role of 6 with dataRoles 2 gives 2, so it
                            // is listed, while a role of 4 gives 0 and it is dropped. Id "2" is
                            // listed whatever its roles.
                            if ((sourceTable.sourceTableDataRole & SharedData.getSharedInstance().dataRoles) != 0 || sourceTable.sourceTableId.equals("2"))
                                FilterActivity.this.reportTypeAdapter.addItem(sourceTable);
                        }

                        // Restores the report type saved by an earlier applyFilters.
                        if (FilterActivity.this.filterManager.sourceTable != null)
                            FilterActivity.this.reportTypeAdapter.selectItemById(FilterActivity.this.filterManager.sourceTable.sourceTableId);

                        FilterActivity.this.reportTypeAdapter.invalidate();

                        GetStatesResponse statesResponse = GetStatesResponse.createFromJSONResponse(statesResponseObj);

                        FilterActivity.this.statesAdapter.removeAllItems();
                        for (State state: statesResponse.states) {
                            // The second argument adds each state already selected, so with no
                            // saved states every state starts selected.
                            FilterActivity.this.statesAdapter.addItem(state, true);
                        }
                        // Saved states replace the default of everything selected.
                        if (FilterActivity.this.filterManager.locationStates.size() > 0) {
                            FilterActivity.this.statesAdapter.deselectAll();

                            for (String stateId : FilterActivity.this.filterManager.locationStates) {
                                FilterActivity.this.statesAdapter.selectItemById(stateId);
                            }
                        }
                        FilterActivity.this.statesAdapter.invalidate();

                        // Dismissed before the chained calls, which open their own dialogs.
                        progressDialog.dismiss();

                        // Visibility can only be worked out now that the report type is known.
                        // statesChanged then loads the counties, and through them the dependent
                        // lists.
                        FilterActivity.this.makeApplicableFiltersVisible();
                        FilterActivity.this.statesChanged();
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        Util.showAlert(FilterActivity.this, "Error", "An application error has occurred");
                    }
                }

                @Override
                public void onError(WebServiceConnection request, Exception exception) {
                    progressDialog.dismiss();
                    Util.showAlert(FilterActivity.this, "Error", "An application error has occurred");
                }
            });
        } catch (JSONException e) {
            Util.showAlert(this, "Error", "An application error has occurred");
        }
    }

    /**
     * Report type changes do not refetch counties. countiesChanged reloads only the four lists
     * whose requests carry the source table id.
     */
    public void reportTypeChanged() {
        this.makeApplicableFiltersVisible();

        this.countiesChanged();
    }

    /**
     * Sends one command for the counties of the selected states. The ids are quoted and
     * comma-joined: AZ and NV become "'AZ','NV'", and no selection becomes "''". On success it
     * rebuilds the county list and then calls countiesChanged.
     */
    public void statesChanged()
    {
        try {
            JSONArray arr = new JSONArray();

            arr.put(new JSONObject()
                .put("cmdCode", "GetPDTable")
                .put("objName", "CountyDD")
                .put("args", new JSONObject()
                    .put("args", new JSONObject()
                        .put("States", "'"+TextUtils.join("','", this.statesAdapter.getSelectedItemIds())+"'")
                    )
                    .put("pdName", "Counties")
                )
            );

            WebServiceConnection conn = new WebServiceConnection();
            final ProgressDialog progressDialog = Util.showProgressDialog(this, "Loading", "Please wait");

            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), arr, new WebServiceCallback() {
                @Override
                public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                    try {
                        JSONObject countiesResponseObj = responseData.getJSONArray("d").getJSONObject(0);

                        GetCountiesResponse countiesResponse = GetCountiesResponse.createFromJSONResponse(countiesResponseObj);

                        // Rebuilt the same way as the states: every county starts selected unless
                        // counties were saved.
                        FilterActivity.this.countiesAdapter.removeAllItems();

                        for (County county: countiesResponse.counties) {
                            FilterActivity.this.countiesAdapter.addItem(county, true);
                        }
                        if (FilterActivity.this.filterManager.locationCounties.size() > 0) {
                            FilterActivity.this.countiesAdapter.deselectAll();

                            for (String countyId : FilterActivity.this.filterManager.locationCounties) {
                                FilterActivity.this.countiesAdapter.selectItemById(countyId);
                            }
                        }
                        FilterActivity.this.countiesAdapter.invalidate();

                        progressDialog.dismiss();

                        // Called after the county selection is final, so the dependent requests
                        // use the new county ids.
                        FilterActivity.this.countiesChanged();
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        Util.showAlert(FilterActivity.this, "Error", "An application error has occurred");
                    }
                }

                @Override
                public void onError(WebServiceConnection request, Exception exception) {
                    progressDialog.dismiss();
                    Util.showAlert(FilterActivity.this, "Error", "An application error has occurred");
                }
            });
        } catch (JSONException e) {
            Util.showAlert(this, "Error", "An application error has occurred");
        }
    }

    /**
     * Returns the first selected report type, or null when none is selected.
     */
    public SourceTable getSelectedSourceTable() {
        Object[] sourceTables = this.reportTypeAdapter.getSelectedItems();
        return sourceTables.length > 0 ? (SourceTable)sourceTables[0] : null;
    }

    /**
     * Returns an empty string when none is selected. That value is what the requests and the
     * subdivision URL send.
     */
    public String getSelectedSourceTableId() {
        SourceTable sourceTable = this.getSelectedSourceTable();
        return sourceTable == null ? "" : sourceTable.sourceTableId;
    }

    /**
     * Posts four commands that share the same county list and source table id and differ only in
     * object name and condition id. Their replies come back in the same order under "d". Counties
     * are comma-joined without quotes, for example "12,34", unlike the quoted state list.
     */
    public void countiesChanged()
    {
        try {
            JSONArray arr = new JSONArray();

            String sourceTableId = this.getSelectedSourceTableId();

            arr.put(new JSONObject()
                .put("cmdCode", "GetPDTable")
                .put("objName", "ctl00_Filter1_ctl00_ValueDD")
                .put("args", new JSONObject()
                    .put("args", new JSONObject()
                        .put("Counties", TextUtils.join(",", this.countiesAdapter.getSelectedItemIds()))
                        .put("conditionId", FilterManager.CONDITION_CITY_ID)
                        .put("sourceTableId", sourceTableId)
                    )
                    .put("pdName", "Condition")
                )
            );

            arr.put(new JSONObject()
                .put("cmdCode", "GetPDTable")
                .put("objName", "ctl00_Filter1_ctl02_ValueDD")
                .put("args", new JSONObject()
                    .put("args", new JSONObject()
                        .put("Counties", TextUtils.join(",", this.countiesAdapter.getSelectedItemIds()))
                        .put("conditionId", FilterManager.CONDITION_MAST_PLAN_ID)
                        .put("sourceTableId", sourceTableId)
                    )
                    .put("pdName", "Condition")
                )
            );

            arr.put(new JSONObject()
                .put("cmdCode", "GetPDTable")
                .put("objName", "ctl00_Filter1_ctl03_ValueDD")
                .put("args", new JSONObject()
                    .put("args", new JSONObject()
                        .put("Counties", TextUtils.join(",", this.countiesAdapter.getSelectedItemIds()))
                        .put("conditionId", FilterManager.CONDITION_BUILDER_ID)
                        .put("sourceTableId", sourceTableId)
                    )
                    .put("pdName", "Condition")
                )
            );

            arr.put(new JSONObject()
                .put("cmdCode", "GetPDTable")
                .put("objName", "ctl00_Filter1_ctl06_ValueDD")
                .put("args", new JSONObject()
                    .put("args", new JSONObject()
                        .put("Counties", TextUtils.join(",", this.countiesAdapter.getSelectedItemIds()))
                        .put("conditionId", FilterManager.CONDITION_PROD_TYPE_ID)
                        .put("sourceTableId", sourceTableId)
                    )
                    .put("pdName", "Condition")
                )
            );

            WebServiceConnection conn = new WebServiceConnection();
            final ProgressDialog progressDialog = Util.showProgressDialog(this, "Loading", "Please wait");

            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), arr, new WebServiceCallback() {
                @Override
                public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                    try {
                        // Indexes 0 to 3 match the order of the city, mast plan, builder and prod
                        // type commands above.
                        JSONArray responseArr = responseData.getJSONArray("d");

                        JSONObject citiesResponseObj = responseArr.getJSONObject(0);
                        JSONObject mastPlanResponseObj = responseArr.getJSONObject(1);
                        JSONObject buildersResponseObj = responseArr.getJSONObject(2);
                        JSONObject prodTypesResponseObj = responseArr.getJSONObject(3);

                        GetCitiesResponse citiesResponse = GetCitiesResponse.createFromJSONResponse(citiesResponseObj);
                        // Only a condition saved as all selected takes every returned id. Otherwise the
                        // ids it holds decide the selection below; with none, every item stays selected.
                        if (((ListCondition)filterManager.getCondition(FilterManager.CONDITION_CITY_ID)).allSelected) {
                            for (City city: citiesResponse.cities) {
                                ((ListCondition)filterManager.getCondition(FilterManager.CONDITION_CITY_ID)).values.add(city.id);
                            }
                        }

                        // Same all-selected rule as for cities, applied to mast plans.
                        GetMastPlansResponse mastPlansResponse = GetMastPlansResponse.createFromJSONResponse(mastPlanResponseObj);
                        if (((ListCondition)filterManager.getCondition(FilterManager.CONDITION_MAST_PLAN_ID)).allSelected) {
                            for (MastPlan mastPlan : mastPlansResponse.mastPlans) {
                                ((ListCondition)filterManager.getCondition(FilterManager.CONDITION_MAST_PLAN_ID)).values.add(mastPlan.id);
                            }
                        }

                        // Same all-selected rule, applied to builders.
                        GetBuildersResponse buildersResponse = GetBuildersResponse.createFromJSONResponse(buildersResponseObj);
                        if (((ListCondition)filterManager.getCondition(FilterManager.CONDITION_BUILDER_ID)).allSelected) {
                            for (Builder builder: buildersResponse.builders) {
                                ((ListCondition)filterManager.getCondition(FilterManager.CONDITION_BUILDER_ID)).values.add(builder.id);
                            }
                        }

                        // Same all-selected rule, applied to prod types.
                        GetProdTypesResponse prodTypesResponse = GetProdTypesResponse.createFromJSONResponse(prodTypesResponseObj);
                        if (((ListCondition)filterManager.getCondition(FilterManager.CONDITION_PROD_TYPE_ID)).allSelected) {
                            for (ProdType prodType: prodTypesResponse.prodTypes) {
                                ((ListCondition)filterManager.getCondition(FilterManager.CONDITION_PROD_TYPE_ID)).values.add(prodType.id);
                            }
                        }

                        // Items are added already selected, then narrowed to the saved ids when
                        // the condition holds any.
                        FilterActivity.this.citiesAdapter.removeAllItems();
                        for (City city: citiesResponse.cities) {
                            FilterActivity.this.citiesAdapter.addItem(city, true);
                        }
                        ListCondition citiesCondition = ((ListCondition)filterManager.getCondition(FilterManager.CONDITION_CITY_ID));
                        // Ids saved in the condition decide the selection. With an empty list
                        // every new city stays selected.
                        if (citiesCondition.values.size() > 0) {
                            FilterActivity.this.citiesAdapter.deselectAll();

                            for (String cityId : citiesCondition.values) {
                                FilterActivity.this.citiesAdapter.selectItemById(cityId);
                            }
                        }
                        FilterActivity.this.citiesAdapter.invalidate();

                        // Rebuilt with the same add-selected-then-narrow steps as the cities.
                        FilterActivity.this.mastPlansAdapter.removeAllItems();
                        for (MastPlan mastPlan: mastPlansResponse.mastPlans) {
                            FilterActivity.this.mastPlansAdapter.addItem(mastPlan, true);
                        }
                        ListCondition mastPlansCondition = ((ListCondition)filterManager.getCondition(FilterManager.CONDITION_MAST_PLAN_ID));
                        if (mastPlansCondition.values.size() > 0) {
                            FilterActivity.this.mastPlansAdapter.deselectAll();

                            for (String mastPlanId : mastPlansCondition.values) {
                                FilterActivity.this.mastPlansAdapter.selectItemById(mastPlanId);
                            }
                        }
                        FilterActivity.this.mastPlansAdapter.invalidate();

                        // Rebuilt with the same steps, against the builder condition.
                        FilterActivity.this.buildersAdapter.removeAllItems();
                        for (Builder builder: buildersResponse.builders) {
                            FilterActivity.this.buildersAdapter.addItem(builder, true);
                        }
                        ListCondition buildersCondition = ((ListCondition)filterManager.getCondition(FilterManager.CONDITION_BUILDER_ID));
                        if (buildersCondition.values.size() > 0) {
                            FilterActivity.this.buildersAdapter.deselectAll();

                            for (String builderId : buildersCondition.values) {
                                FilterActivity.this.buildersAdapter.selectItemById(builderId);
                            }
                        }
                        FilterActivity.this.buildersAdapter.invalidate();

                        // Rebuilt with the same steps, against the prod type condition.
                        FilterActivity.this.prodTypesAdapter.removeAllItems();
                        for (ProdType prodType: prodTypesResponse.prodTypes) {
                            FilterActivity.this.prodTypesAdapter.addItem(prodType, true);
                        }
                        ListCondition prodTypesCondition = ((ListCondition)filterManager.getCondition(FilterManager.CONDITION_PROD_TYPE_ID));
                        if (prodTypesCondition.values.size() > 0) {
                            FilterActivity.this.prodTypesAdapter.deselectAll();

                            for (String prodTypeId : prodTypesCondition.values) {
                                FilterActivity.this.prodTypesAdapter.selectItemById(prodTypeId);
                            }
                        }
                        FilterActivity.this.prodTypesAdapter.invalidate();

                        // Dismissed only after all four lists are rebuilt. Any JSON failure above
                        // goes to the catch instead, which also dismisses it.
                        progressDialog.dismiss();
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        Util.showAlert(FilterActivity.this, "Error", "An application error has occurred");
                    }
                }

                @Override
                public void onError(WebServiceConnection request, Exception exception) {
                    progressDialog.dismiss();
                    Util.showAlert(FilterActivity.this, "Error", "An application error has occurred");
                }
            });
        } catch (JSONException e) {
            Util.showAlert(this, "Error", "An application error has occurred");
        }
    }

    /**
     * The system back key also closes without applyFilters and uses the same slide as the back
     * button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Each adapter casts getItem to its own item type and returns that item's string id. Selection
     * by id and getSelectedItemIds depend on this value, so it has to match the ids saved in the
     * FilterManager.
     */
    protected class ProdTypesAdapter extends ListFilterArrayAdapter {
        @Override
        public String getItemId(int position) {
            ProdType prodType = (ProdType)this.getItem(position);

            return prodType.id;
        }
    }

    protected class BuildersAdapter extends ListFilterArrayAdapter {
        @Override
        public String getItemId(int position) {
            Builder builder = (Builder)this.getItem(position);

            return builder.id;
        }
    }

    protected class MastPlansAdapter extends ListFilterArrayAdapter {
        @Override
        public String getItemId(int position) {
            MastPlan mastPlan = (MastPlan)this.getItem(position);

            return mastPlan.id;
        }
    }

    protected class CitiesAdapter extends ListFilterArrayAdapter {
        @Override
        public String getItemId(int position) {
            City city = (City)this.getItem(position);

            return city.id;
        }
    }

    protected class CountiesAdapter extends ListFilterArrayAdapter {
        @Override
        public String getItemId(int position) {
            County county = (County)this.getItem(position);

            return county.id;
        }
    }

    protected class StatesAdapter extends ListFilterArrayAdapter {
        @Override
        public String getItemId(int position) {
            State state = (State)this.getItem(position);

            // States are identified by their abbreviation. That is what locationStates stores and
            // what the county request sends.
            return state.abbreviation;
        }
    }

    protected class SourceTableAdapter extends ListFilterArrayAdapter {
        @Override
        public String getItemId(int position) {
            SourceTable sourceTable = (SourceTable)this.getItem(position);

            // The id returned here is matched by selectItemById when restoring
            // filterManager.sourceTable, and is compared against "2".
            return sourceTable.sourceTableId;
        }
    }
}
