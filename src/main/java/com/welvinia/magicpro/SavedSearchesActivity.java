/*
 * Fetches the user's saved searches from the web service and shows them in reverse of the server's
 * order, with buttons on each row to load, email or delete that search. refreshList runs on every
 * resume and after each successful delete, and each time it replaces the list view's adapter with
 * one built from the new response. The adapter holds one listener per action, shared by all rows,
 * and each listener finds its row by asking the list view for the position of the tapped button's
 * parent. Loading a search takes two requests in sequence, first the saved list and then the
 * report types. Only when both succeed is the shared FilterManager rewritten, a filters-updated
 * event fired and the screen closed.
 */
package com.welvinia.magicpro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvinia.magicpro.api.Responses.GetListsResponse;
import com.welvinia.magicpro.api.Responses.GetReportTypesResponse;
import com.welvinia.magicpro.api.Responses.LoadListResponse;
import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.EventDispatcher;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.common.Util;
import com.welvinia.magicpro.data.SavedSearch;
import com.welvinia.magicpro.data.filters.Condition;
import com.welvinia.magicpro.data.filters.FilterManager;
import com.welvinia.magicpro.data.filters.SourceTable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lists saved searches; the back button and the load path both close it.
 */
public class SavedSearchesActivity extends BaseActivity {
    Button backButton;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_searches);

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish comes first because overridePendingTransition only applies to a
                // transition already started by startActivity or finish.
                SavedSearchesActivity.this.finish();
                SavedSearchesActivity.this.overridePendingTransition(
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right
                );
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        // Each row holds its own buttons, so rows may pass focus to their children while the list
        // itself takes neither focus nor clicks; taps then reach the load, send and delete buttons
        // instead of being used as row clicks.
        listView.setItemsCanFocus(true);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        listView.setClickable(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling refreshList here rather than in onCreate reloads the list each time the screen
        // comes back to the foreground, for example when a dialog-free return from another
        // activity happens.
        this.refreshList();
    }

    /**
     * Shows a progress dialog and requests the saved lists. Every branch of both callbacks
     * dismisses that dialog before showing any alert. On a parse failure or a network error the
     * current adapter stays as it was.
     */
    protected void refreshList() {
        final ProgressDialog progressDialog = Util.showProgressDialog(this, "Loading", "Please wait");
        WebService ws = new WebService();
        ws.getLists(new WebServiceCallback() {
            @Override
            public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                GetListsResponse response = GetListsResponse.createFromJSONResponse(responseData);
                // A null parse result is treated as a load error; an empty list gets its own
                // message and an empty adapter, so no deleted row stays on screen.
                if (response == null) {
                    progressDialog.dismiss();
                    Util.showAlert(SavedSearchesActivity.this,
                            "Error",
                            "There was an error loading the saved searches"
                    );
                } else if (response.lists.size() == 0) {
                    listView.setAdapter(new SavedSearchesActivity.ListAdapter(response.lists));
                    progressDialog.dismiss();
                    Util.showAlert(SavedSearchesActivity.this,
                            "No Results",
                            "There are no saved searches to load"
                    );
                } else {
                    // The list is reversed in place and then handed to the adapter, so the adapter
                    // and the response share one list object; with server order [a, b, c], row 0
                    // shows c.
                    Collections.reverse(response.lists);
                    SavedSearchesActivity.ListAdapter adapter = new SavedSearchesActivity.ListAdapter(response.lists);
                    listView.setAdapter(adapter);
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(WebServiceConnection request, Exception exception) {
                progressDialog.dismiss();
                Util.showAlert(SavedSearchesActivity.this,
                        "Error",
                        "There was an error loading the saved searches"
                );
            }
        });
    }

    /**
     * Adapter over the list it is given, with no copy made; position i maps to index i, and i is
     * also used as the item id. The three click listeners are fields, so every row reuses the same
     * three instances.
     */
    public class ListAdapter extends BaseAdapter {

        ArrayList<SavedSearch> listItems;
        LayoutInflater inflater;

        public ListAdapter(ArrayList<SavedSearch> listItems) {
            this.listItems = listItems;
            // The inflater comes from the enclosing activity, because the adapter has no context
            // of its own.
            this.inflater = (LayoutInflater) SavedSearchesActivity.this.getSystemService(SavedSearchesActivity.this.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int i) {
            return listItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A shared listener has no row position of its own, so it passes the tapped button's
         * parent view to getPositionForView to find the row.
         */
        private View.OnClickListener onLoadClickListener = new  View.OnClickListener() {
            public void onClick(View v) {
                int position = listView.getPositionForView((View) v.getParent());
                final SavedSearch item = listItems.get(position);
                WebService ws = new WebService();
                final ProgressDialog progressDialog = Util.showProgressDialog(SavedSearchesActivity.this, "Loading", "Please wait");
                // Starts the first of two chained requests. item is captured as final so that
                // later callbacks act on the row that was tapped.
                ws.loadList(item.listId, new WebServiceCallback() {
                    @Override
                    public void onSuccess(WebServiceConnection request, final JSONObject responseData) {
                        try {
                            // Reads the first object of the "d" array. A missing array or element
                            // throws JSONException, and the catch at the end of this callback
                            // reports a generic load error.
                            LoadListResponse loadListResponse =
                                    LoadListResponse.createFromJSONResponse(
                                            responseData.getJSONArray("d").getJSONObject(0),
                                            SavedSearchesActivity.this
                                    );
                            final FilterManager filterManager = SharedData.getSharedInstance().getFilterManager();
                            // Only a non-empty source table other than "8" goes on to the
                            // report-types request. Any other value gets the Invalid Search alert
                            // from the else branch without touching the filters.
                            if (!"8".equals(loadListResponse.sourceTable) && !"".equals(loadListResponse.sourceTable) && loadListResponse.sourceTable != null) {
                                WebService ws = new WebService();
                                // The second request fetches the report types, so the saved source
                                // table id can be matched to a SourceTable object.
                                // loadListResponse is captured from the enclosing callback.
                                ws.getReportTypes(new WebServiceCallback() {
                                    @Override
                                    public void onSuccess(WebServiceConnection request, final JSONObject responseData) {
                                        try {
                                            GetReportTypesResponse reportTypesResponse = GetReportTypesResponse.createFromJSONResponse(responseData.getJSONArray("d").getJSONObject(0));
                                            SourceTable sourceTable = null;
                                            // This is a linear search by id in which the first
                                            // match wins. If nothing matches, the saved table is
                                            // not among the current report types.
                                            for (SourceTable st : reportTypesResponse.sourceTables) {
                                                if (loadListResponse.sourceTable.equals(st.sourceTableId)) {
                                                    sourceTable = st;
                                                    break;
                                                }
                                            }
                                            if (sourceTable == null) {
                                                progressDialog.dismiss();
                                                Util.showAlert(SavedSearchesActivity.this,
                                                        "Invalid Search",
                                                        "Please select a different list"
                                                );
                                            } else {
                                                // Filter state changes only on this path, after the
                                                // lookup has succeeded. clearAll runs before any
                                                // field is assigned, so it cannot wipe the values
                                                // set below.
                                                filterManager.clearAll();
                                                filterManager.shapes = loadListResponse.shapes;
                                                filterManager.sourceTable = sourceTable;
                                                // A saved condition whose id getCondition does not
                                                // recognise comes back as null and is skipped. One
                                                // unknown id therefore does not stop the rest from
                                                // loading.
                                                for (LoadListResponse.ConditionObject conditionObject : loadListResponse.conditions) {
                                                    Condition condition = filterManager.getCondition(conditionObject.conditionId);
                                                    if (condition != null) {
                                                        condition.loadData(conditionObject);
                                                    }
                                                }
                                                filterManager.locationCounties = loadListResponse.locationCounties;
                                                filterManager.locationStates = loadListResponse.locationStates;
                                                // Other screens are told through this event that the
                                                // filters changed. The progress dialog is
                                                // dismissed before the activity finishes.
                                                progressDialog.dismiss();
                                                EventDispatcher.getSharedInstance().trigger(EventDispatcher.EVENT_FILTERS_UPDATED);
                                                SavedSearchesActivity.this.finish();
                                            }
                                        } catch (JSONException e) {
                                            progressDialog.dismiss();
                                            Util.showAlert(SavedSearchesActivity.this,
                                                    "Error",
                                                    "There was an error loading your search, please try again later"
                                            );
                                        }
                                    }

                                    @Override
                                    public void onError(WebServiceConnection request, Exception exception) {
                                        progressDialog.dismiss();
                                        Util.showAlert(SavedSearchesActivity.this,
                                                "Error",
                                                "There was an error loading your search, please try again later"
                                        );
                                    }
                                });
                            } else {
                                progressDialog.dismiss();
                                Util.showAlert(SavedSearchesActivity.this,
                                        "Invalid Search",
                                        "Please select a different list"
                                );
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            Util.showAlert(SavedSearchesActivity.this,
                                    "Error",
                                    "There was an error loading your search, please try again later"
                            );
                        }
                    }

                    @Override
                    public void onError(WebServiceConnection request, Exception exception) {
                        progressDialog.dismiss();
                        Util.showAlert(SavedSearchesActivity.this,
                                "Error",
                                "There was an error loading your search, please try again later"
                        );
                    }
                });
            }
        };

        /**
         * Opens an email prompt for the tapped row, built from the input_dialog layout. The row is
         * resolved at tap time, and item is final so that the send request uses that row.
         */
        private View.OnClickListener onSendClickListener = new  View.OnClickListener() {
            public void onClick(View v) {
                int position = listView.getPositionForView((View) v.getParent());
                final SavedSearch item = listItems.get(position);
                // getLayoutInflater resolves to the activity's method, because BaseAdapter does
                // not declare one.
                View dialogView = getLayoutInflater().inflate(R.layout.input_dialog, null);
                final EditText inputEditText = (EditText) dialogView.findViewById(R.id.inputEditText);
                TextView promptTextView = (TextView) dialogView.findViewById(R.id.promptTextView);

                AlertDialog.Builder builder = new AlertDialog.Builder(SavedSearchesActivity.this);
                builder.setTitle("Send Saved Search");
                promptTextView.setText("Enter the email address of the user you wish to send this saved search to");
                inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                builder.setView(dialogView);

                builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The input is trimmed, so an entry of only spaces counts as empty and
                        // shows the required-address alert instead of sending. Either way the
                        // prompt dialog closes when its button is pressed.
                        final String email = inputEditText.getText().toString().trim();
                        if ("".equals(email)) {
                            Util.showAlert(SavedSearchesActivity.this,
                                    "Error",
                                    "An email address is required"
                            );
                        } else {
                            final ProgressDialog progressDialog = Util.showProgressDialog(SavedSearchesActivity.this, "Sending", "Please wait");
                            WebService ws = new WebService();
                            // Sends the saved list id with the trimmed address, and the success
                            // alert repeats that address back to the user.
                            ws.sendSavedSearch(item.listId, email, new WebServiceCallback() {
                                @Override
                                public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                                    progressDialog.dismiss();
                                    Util.showAlert(SavedSearchesActivity.this,
                                            "Success",
                                            String.format("Search successfully sent to: \"%s\"", email)
                                    );
                                }

                                @Override
                                public void onError(WebServiceConnection request, Exception exception) {
                                    progressDialog.dismiss();
                                    Util.showAlert(SavedSearchesActivity.this, "Error", "There was an error sending your search, please try again later");
                                }
                            });
                        }
                    }
                });

                // The Cancel listener does nothing extra, because AlertDialog dismisses itself
                // when one of its buttons is pressed.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                builder.show();
            }
        };

        /**
         * Nothing is deleted until the listener passed to showConfirmationDialog runs; that
         * listener closes the confirmation and then issues the delete request.
         */
        private View.OnClickListener onDeleteClickListener = new  View.OnClickListener() {
            public void onClick(View v) {
                int position = listView.getPositionForView((View) v.getParent());
                final SavedSearch item = listItems.get(position);
                Util.showConfirmationDialog(
                        SavedSearchesActivity.this,
                        "Confirm",
                        "Are you sure you want to delete this saved search",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                final ProgressDialog progressDialog = Util.showProgressDialog(
                                        SavedSearchesActivity.this, "Loading", "Please wait"
                                );
                                WebService ws = new WebService();
                                ws.deleteList(item.listId, new WebServiceCallback() {
                                    @Override
                                    public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                                        progressDialog.dismiss();
                                        // On success the list is reloaded from the server instead
                                        // of removing the row locally. refreshList shows its own
                                        // progress dialog, so this one is dismissed first to avoid
                                        // two dialogs on screen.
                                        SavedSearchesActivity.this.refreshList();
                                    }
                                    @Override
                                    public void onError(WebServiceConnection request, Exception exception) {
                                        progressDialog.dismiss();
                                        Util.showAlert(SavedSearchesActivity.this,
                                                "Error",
                                                "There was an error deleting your saved search"
                                        );
                                    }
                                });
                            }
                        }
                );
            }
        };

        /**
         * A recycled row view is reused when one is given. Every label and all three listeners are
         * bound again, so a recycled row never shows another item's text.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
                v = inflater.inflate(R.layout.saved_searches_list_item, null);
            }
            SavedSearch item = listItems.get(i);

            TextView labelTextView = (TextView) v.findViewById(R.id.labelTextView);
            labelTextView.setText(item.name);

            TextView dateTextView = (TextView) v.findViewById(R.id.dateTextView);
            dateTextView.setText(Util.formatDate(item.requestDate));

            Button loadButton = (Button) v.findViewById(R.id.loadButton);
            loadButton.setOnClickListener(onLoadClickListener);

            Button sendButton = (Button) v.findViewById(R.id.sendButton);
            sendButton.setOnClickListener(onSendClickListener);

            Button deleteButton = (Button) v.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(onDeleteClickListener);

            return v;
        }
    }

}
