/*
 * Shows a fixed list of ListItems from the intent extras as a check list, in single- or
 * multi-select mode. Taps and the select all/none buttons change the items' isChecked flags in
 * place and then redraw the list. Done calls the listener found under the extras' listenerId,
 * which reads the choice through getListAdapter().getCheckedItems(), and then closes the screen.
 * Cancel and Back close it without calling the listener, and every close uses the same
 * slide-out-to-the-right animation.
 */
package com.welvinia.magicpro;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.welvinia.magicpro.common.ListenerProxy;

import java.util.ArrayList;

/**
 * Pick-from-list screen for a fixed list of items passed in the extras; the sibling of
 * SearchableListActivity without the search box. The listener reads the result on Done.
 */
public class CheckableListActivity extends BaseActivity {

    protected Button cancelButton;
    protected Button doneButton;
    protected Button selectAllButton;
    protected Button selectNoneButton;
    protected ListView listView;
    /**
     * Read from the extras, where getBoolean gives false when the key is absent, so single-select
     * is the default.
     */
    protected boolean allowMultipleSelection = false;
    protected View headerContainer;
    /**
     * Set only when the extras carry a listenerId; Done calls it.
     */
    protected CheckableListActivityListener listener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkable_list);

        // Replaced by the extras' "items" list; it stays empty only when the intent carries no
        // extras.
        ArrayList<ListItem> items = new ArrayList<>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String listenerId = extras.getString("listenerId");
            if (listenerId != null) {
                // The object registered under this id must be a CheckableListActivityListener, or
                // this cast throws.
                listener = (CheckableListActivityListener) ListenerProxy.getSharedInstance().getListener(listenerId);
            }
            allowMultipleSelection = extras.getBoolean("allowMultipleSelection");
            items = extras.getParcelableArrayList("items");
        }

        // Final so the click listeners below can reach it; the list view gets it as its adapter
        // further down.
        final ListAdapter adapter = new ListAdapter(items);
        headerContainer = findViewById(R.id.headerContainer);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckableListActivity.this.finish();
                // Called right after finish so this exit uses the slide animation instead of the
                // default one.
                CheckableListActivity.this.overridePendingTransition(
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right
                );
            }
        });
        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called before finish, while the activity and its adapter still hold the checked
                // state that the listener reads.
                listener.onComplete(CheckableListActivity.this);
                CheckableListActivity.this.finish();
                CheckableListActivity.this.overridePendingTransition(
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right
                );
            }
        });
        selectAllButton = (Button) findViewById(R.id.selectAllButton);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.checkAll();
                // checkAll only changes the items; this redraws the rows so the checkmarks follow.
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
        // Single-select mode removes the select all/none header, and GONE also frees its space.
        if (!allowMultipleSelection) {
            headerContainer.setVisibility(View.GONE);
        }
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItem(i) is listItems.get(i), the same object the adapter draws, so changing
                // it here changes that row.
                ListItem item = (ListItem) adapter.getItem(i);
                // In single-select mode the tapped item stays checked and every other is cleared.
                if (!allowMultipleSelection) {
                    adapter.uncheckAll();
                    // Tapping the already checked item again leaves it checked, so a second tap
                    // cannot empty the choice.
                    item.isChecked = true;
                } else {
                    // Multi-select toggles, so a second tap on a row unchecks it.
                    item.isChecked = !item.isChecked;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Valid only after onCreate has set the adapter; until then listView is null.
     */
    public ListAdapter getListAdapter() {
        return (ListAdapter) listView.getAdapter();
    }

    @Override
    public void onBackPressed() {
        // The default Back finishes the activity without calling the listener, so nothing is
        // applied.
        super.onBackPressed();
        overridePendingTransition(
                R.anim.slide_in_from_left, R.anim.slide_out_to_right
        );
    }

    /**
     * Callback for Done; it gets the activity and reads the result from it.
     */
    public static abstract class CheckableListActivityListener {
        abstract public void onComplete(CheckableListActivity activity);
    }

    /**
     * SearchableListActivity's item made Parcelable, so a list of them can travel in the extras.
     */
    public static class ListItem extends SearchableListActivity.ListItem implements Parcelable {

        public ListItem(String value, String text, boolean isChecked) {
            super(value, text, isChecked);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Writes value, then text, then the flag as 1 or 0; createFromParcel must read them
            // back in this same order.
            parcel.writeString(value);
            parcel.writeString(text);
            parcel.writeInt(isChecked ? 1 : 0);
        }

        public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
            @Override
            public ListItem createFromParcel(Parcel parcel) {
                // Java evaluates arguments left to right, so the reads come back as value, text
                // and flag, matching writeToParcel.
                return new ListItem(parcel.readString(), parcel.readString(), parcel.readInt() != 0);
            }

            @Override
            public ListItem[] newArray(int size) {
                return new ListItem[size];
            }
        };
    }

    /**
     * An inner class, so it can reach the activity for getSystemService.
     */
    public class ListAdapter extends BaseAdapter {

        /**
         * The same ListItem objects the extras delivered; check changes are made on them, and
         * getCheckedItems reads them.
         */
        ArrayList<ListItem> listItems;
        LayoutInflater inflater;

        public ListAdapter(ArrayList<ListItem> listItems) {
            this.listItems = listItems;
            this.inflater = (LayoutInflater) CheckableListActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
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

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
                // A recycled row is reused as it is; otherwise the layout is inflated with no
                // parent.
                v = inflater.inflate(R.layout.checkable_list_item, null);
            }
            ListItem item = listItems.get(i);

            CheckedTextView labelTextView = (CheckedTextView) v.findViewById(R.id.labelTextView);
            labelTextView.setText(item.text);
            // Set on every call, because a recycled row still shows the previous item's checkmark.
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
         * Keeps the list order and returns an empty array when nothing is checked.
         */
        public ListItem[] getCheckedItems() {
            ArrayList<ListItem> checkedItems = new ArrayList<>();
            for (ListItem item : listItems) {
                if (item.isChecked) {
                    checkedItems.add(item);
                }
            }
            return checkedItems.toArray(new ListItem[checkedItems.size()]);
        }
    }
}
