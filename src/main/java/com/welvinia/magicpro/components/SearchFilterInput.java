/*
 * Provides a filter row that opens SearchableListActivity to pick one or more items, shows up to
 * five picks, and writes them into a list, text or name/value condition. The constructor registers
 * a listener with the shared ListenerProxy and sends the returned id in the Intent so the opened
 * activity can report back. On completion, selectedItems is replaced with the checked items, the
 * text is refreshed and the outer Listener is notified. selectedItems is the state shared by
 * updateValueText, getSelectedItems, setSelectedItem and setConditionValue.
 */
package com.welvinia.magicpro.components;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.SearchableListActivity;
import com.welvinia.magicpro.common.ListenerProxy;
import com.welvinia.magicpro.data.filters.Condition;
import com.welvinia.magicpro.data.filters.ListCondition;
import com.welvinia.magicpro.data.filters.NameValuePairCondition;
import com.welvinia.magicpro.data.filters.TextCondition;

import java.util.ArrayList;
import java.util.Collections;

public class SearchFilterInput extends FilterInput {
    /**
     * Outer callbacks: onChange fires after a pick has been stored, and onSearchTextChanged passes
     * the activity through so the owner can react to typing in its search box.
     */
    public static abstract class Listener {
        public abstract void onChange(SearchFilterInput filterInput);
        public abstract void onSearchTextChanged(SearchFilterInput filterInput, SearchableListActivity searchableListActivity);
    }

    protected String label = "";
    protected TextView labelTextView = null;
    protected TextView valueTextView = null;
    protected boolean allowMultipleSelection = false;
    protected Listener listener = null;
    protected SearchableListActivity.SearchableListActivityListener searchableListListener;
    /**
     * Holds the current picks in the order the activity returned them; its package-private access
     * also lets other classes in this package reach it.
     */
    ArrayList<ListFilterAdapter.ListItemInterface> selectedItems = new ArrayList<>();

    public SearchFilterInput(String conditionName, final AppCompatActivity context, int conditionId) {
        super(conditionName, context, R.layout.search_filter);

        this.conditionId = conditionId;
        labelTextView = (TextView)view.findViewById(R.id.labelTextView);
        valueTextView = (TextView)view.findViewById(R.id.valueTextView);
        searchableListListener = new SearchableListActivity.SearchableListActivityListener() {
            @Override
            public void onComplete(SearchableListActivity searchableListActivity) {
                // When no Listener is set, the whole completion is skipped, so selectedItems and
                // the shown text stay as they were. setListener must therefore be called before
                // the user picks.
                if(listener != null) {
                    SearchableListActivity.ListItem[] items = searchableListActivity.getListAdapter().getCheckedItems();
                    // The list is cleared before adding, so each completion replaces the earlier
                    // selection instead of merging with it.
                    selectedItems.clear();

                    Collections.addAll(selectedItems, items);

                    updateValueText();

                    listener.onChange(SearchFilterInput.this);
                }
            }

            @Override
            public void onSearchTextChanged(SearchableListActivity searchableListActivity) {
                if(listener != null) {
                    listener.onSearchTextChanged(SearchFilterInput.this, searchableListActivity);
                }
            }
        };

        // Registration happens once per instance, at construction, and every later click sends the
        // same id.
        final String listenerId = ListenerProxy.getSharedInstance().addListener(searchableListListener);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open the searchable list activity
                Intent intent = new Intent(context, SearchableListActivity.class);
                intent.putExtra("listenerId", listenerId);
                // The flag is read at click time, so calling setAllowMultipleSelection after
                // construction still affects the next time the list opens.
                intent.putExtra("allowMultipleSelection", allowMultipleSelection);
                context.startActivity(intent);

                context.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        });
    }

    public SearchFilterInput(String conditionName, AppCompatActivity context) {
        this(conditionName, context, FilterInput.EMPTY_CONDITION_ID);
    }

    protected void updateValueText() {
        ArrayList<String> displayedValues = new ArrayList<>();

        // Shows at most five items through toString. For example, 7 picks give five names followed
        // by "+2 more", and an empty selection clears the text.
        for(int i = 0; i < selectedItems.size() && i < 5; ++i) {
            Object o = selectedItems.get(i);
            displayedValues.add(o.toString());
        }

        if(selectedItems.size() > 5) {
            displayedValues.add(String.format("+%d more", selectedItems.size() - 5));
        }

        valueTextView.setText(TextUtils.join(", ", displayedValues));
    }

    public SearchableListActivity.ListItem[] getSelectedItems() {
        // Returns a new array, so changing it does not alter the selection.
        return selectedItems.toArray(new SearchableListActivity.ListItem[selectedItems.size()]);
    }

    /**
     * Replaces the selection with one item, or empties it on null, then refreshes the text; unlike
     * a completion, the Listener is not notified.
     */
    public void setSelectedItem(SearchableListActivity.ListItem listItem) {
        selectedItems.clear();

        if(listItem != null) {
            selectedItems.add(listItem);
        }

        updateValueText();
    }

    public SearchFilterInput setAllowMultipleSelection(boolean allowMultipleSelection) {
        this.allowMultipleSelection = allowMultipleSelection;
        return this;
    }

    public boolean getAllowMultipleSelection() {
        return this.allowMultipleSelection;
    }

    public SearchFilterInput setLabel(String label) {
        this.label = label;
        labelTextView.setText(label);
        return this;
    }

    public SearchFilterInput setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setConditionValue(Condition condition) {
        // A ListCondition gets every pick's value, while text and name/value conditions take only
        // the first pick, or "" when nothing is picked. The casts assume each item's getValue
        // returns a String.
        if(condition instanceof ListCondition) {
            ((ListCondition)condition).values.clear();

            for(ListFilterAdapter.ListItemInterface item : selectedItems) {
                ((ListCondition)condition).values.add((String)item.getValue());
            }
        }
        else if(condition instanceof TextCondition) {
            if(selectedItems.size() == 0) {
                ((TextCondition)condition).setValue("");
            }
            else {
                ((TextCondition) condition).setValue((String) selectedItems.get(0).getValue());
            }
        }
        else if(condition instanceof NameValuePairCondition) {
            if(selectedItems.size() == 0) {
                ((NameValuePairCondition) condition).setName("").setValue("");
            }
            else {
                ((NameValuePairCondition) condition).setValue((String) selectedItems.get(0).getValue()).setName(selectedItems.get(0).toString());
            }
        }
        else {
            throw new RuntimeException(String.format("Unable to set condition from filter input: %s -> %s", this.getClass().toString(), condition.getClass().toString()));
        }
    }
}
