/*
 * Generic list screen with a search box, supporting single or multiple selection, driven by a
 * listener the caller registers elsewhere. The caller passes a listener id and a
 * multiple-selection flag as intent extras; the listener is looked up through ListenerProxy. It is
 * told when the search text changes and when Done is tapped. The adapter starts empty, and rows
 * arrive through getListAdapter().setListItems. Taps toggle the isChecked flag kept on each
 * ListItem, and getCheckedItems reads the selection back. In single-selection mode the
 * select-all/none header is hidden and each tap clears the other rows first.
 */
package com.welvinia.magicpro;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.welvinia.magicpro.common.ListenerProxy;
import com.welvinia.magicpro.components.ListFilterAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class SearchableListActivity extends BaseActivity {

    protected Button cancelButton;
    protected Button doneButton;
    protected Button selectAllButton;
    protected Button selectNoneButton;
    protected ListView listView;
    protected EditText searchEditText;
    /**
     * Stays false when there are no extras, and Bundle.getBoolean also returns false when the key
     * is missing.
     */
    protected boolean allowMultipleSelection = false;
    protected View headerContainer;
    protected SearchableListActivityListener listener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable_list);

        // With no extras the listener stays null and the list allows a single selection.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String listenerId = extras.getString("listenerId");
            if (listenerId != null) {
                // The object stored under this id must be a SearchableListActivityListener, or
                // this cast throws ClassCastException.
                listener = (SearchableListActivityListener) ListenerProxy.getSharedInstance().getListener(listenerId);
            }
            allowMultipleSelection = extras.getBoolean("allowMultipleSelection");
        }

        // The adapter is created before the buttons so that the select-all and select-none
        // listeners can capture it as a final local.
        final ListAdapter adapter = new ListAdapter(new ArrayList<ListItem>());
        headerContainer = findViewById(R.id.headerContainer);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchableListActivity.this.finish();
                SearchableListActivity.this.overridePendingTransition(
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right
                );
            }
        });
        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before finish, so it can read the checked items and the
                // search text while the activity still holds them.
                listener.onComplete(SearchableListActivity.this);
                SearchableListActivity.this.finish();
                SearchableListActivity.this.overridePendingTransition(
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right
                );
            }
        });
        selectAllButton = (Button) findViewById(R.id.selectAllButton);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkAll only changes the flags, so notifyDataSetChanged is needed to redraw the
                // check marks.
                adapter.checkAll();
                adapter.notifyDataSetChanged();
            }
        });
        selectNoneButton = (Button) findViewById(R.id.selectNoneButton);
        selectNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.uncheckAll();
                adapter.notifyDataSetChanged();
            }
        });
        if (!allowMultipleSelection) {
            headerContainer.setVisibility(View.GONE);
        }
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Fires after every change to the text, including changes made by setText as well as
            // typing.
            @Override
            public void afterTextChanged(Editable editable) {
                if (listener != null) {
                    listener.onSearchTextChanged(SearchableListActivity.this);
                }
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
                // In single-selection mode every row is cleared before the toggle. Tapping the
                // checked row clears it and then toggles it back on, so it stays checked; tapping
                // another row moves the check there.
                if (!allowMultipleSelection) {
                    adapter.uncheckAll();
                }
                ListItem item = (ListItem) adapter.getItem(i);
                item.isChecked = !item.isChecked;
                adapter.notifyDataSetChanged();
            }
        });
    }

    public ListView getListView() {
        return listView;
    }

    public ListAdapter getListAdapter() {
        // The cast holds because onCreate installs a ListAdapter, and nothing else in this class
        // replaces it.
        return (ListAdapter) listView.getAdapter();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(
                R.anim.slide_in_from_left, R.anim.slide_out_to_right
        );
    }

    public void setSearchText(String text) {
        searchEditText.setText(text);
        if (listener != null) {
            listener.onSearchTextChanged(this);
        }
    }

    public String getSearchText() {
        return searchEditText.getText().toString();
    }

    /**
     * Callbacks that the caller supplies through ListenerProxy, receiving this activity so it can
     * read the search text and the adapter.
     */
    public static abstract class SearchableListActivityListener {
        abstract public void onComplete(SearchableListActivity activity);
        abstract public void onSearchTextChanged(SearchableListActivity activity);
    }

    /**
     * Row model: text is what the row shows and what toString returns, value is what getValue
     * returns, and isChecked is the selection state the adapter reads and writes.
     */
    public static class ListItem implements ListFilterAdapter.ListItemInterface {

        public String value;
        public String text;
        public boolean isChecked;

        public ListItem(String value, String text) {
            // Rows built without a flag start unchecked.
            this(value, text, false);
        }

        public ListItem(String value, String text, boolean isChecked) {
            this.value = value;
            this.text = text;
            this.isChecked = isChecked;
        }

        @Override
        public String toString() {
            return this.text;
        }

        @Override
        public Object getValue() {
            return this.value;
        }
    }

    public class ListAdapter extends BaseAdapter {

        ArrayList<ListItem> listItems;
        LayoutInflater inflater;

        public ListAdapter(ArrayList<ListItem> listItems) {
            this.listItems = listItems;
            this.inflater = (LayoutInflater) SearchableListActivity.this.getSystemService(SearchableListActivity.this.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        /**
         * Clears and refills the same list object in place instead of replacing it. It does not
         * call notifyDataSetChanged, so the caller must do so for the rows to redraw.
         */
        public void setListItems(ListItem[] listItems) {
            this.listItems.clear();
            Collections.addAll(this.listItems, listItems);
        }

        @Override
        public Object getItem(int i) {
            return listItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
                v = inflater.inflate(R.layout.checkable_list_item, null);
            }
            ListItem item = listItems.get(i);

            CheckedTextView labelTextView = (CheckedTextView) v.findViewById(R.id.labelTextView);
            labelTextView.setText(item.text);
            labelTextView.setChecked(item.isChecked);

            return v;
        }

        public void checkAll() {
            for (ListItem item : listItems) {
                item.isChecked = true;
            }
        }

        public void uncheckAll() {
            for (ListItem item : listItems) {
                item.isChecked = false;
            }
        }

        /**
         * Collects checked rows in list order, and the array is empty when none are checked.
         */
        public ListItem[] getCheckedItems() {
            ArrayList<ListItem> selectedItems = new ArrayList<>();
            for (ListItem item : listItems) {
                if (item.isChecked == true) {
                    selectedItems.add(item);
                }
            }
            return selectedItems.toArray(new ListItem[selectedItems.size()]);
        }
    }
}
