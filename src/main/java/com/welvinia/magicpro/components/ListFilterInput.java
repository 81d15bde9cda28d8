/*
 * Shows a labelled list filter whose selection lives in a ListFilterAdapter and is edited in a
 * CheckableListActivity. Tapping the row puts the adapter's ids, texts and checked states into the
 * Intent, together with a ListenerProxy key. When the listener stored under that key gets
 * `onComplete`, the selection is rebuilt from the checked ids, the value text refreshes through
 * `invalidate`, and the optional Listener is told. `setConditionValue` copies the selected values
 * into a ListCondition.
 */
package com.welvinia.magicpro.components;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.welvinia.magicpro.CheckableListActivity;
import com.welvinia.magicpro.R;
import com.welvinia.magicpro.common.ListenerProxy;
import com.welvinia.magicpro.data.filters.Condition;
import com.welvinia.magicpro.data.filters.ListCondition;

import java.util.ArrayList;

public class ListFilterInput extends FilterInput {
	protected String label = "";
	protected ListFilterAdapter adapter = null;
	protected TextView labelTextView = null;
	protected TextView valueTextView = null;
	protected boolean allowMultipleSelection = false;
	protected Listener listener = null;
	/**
	 * Kept in a field because ListenerProxy holds only a weak reference; while this input is
	 * reachable, the key given to the activity stays valid.
	 */
	protected CheckableListActivity.CheckableListActivityListener checkableListListener;

	public ListFilterInput(String name, final AppCompatActivity context, int conditionId) {
		super(name, context, R.layout.list_filter);
		this.conditionId = conditionId;
		labelTextView = (TextView)view.findViewById(R.id.labelTextView);
		valueTextView = (TextView)view.findViewById(R.id.valueTextView);
		checkableListListener = new CheckableListActivity.CheckableListActivityListener() {
			@Override
			public void onComplete(CheckableListActivity activity) {
				CheckableListActivity.ListItem[] selectedItems = activity.getListAdapter().getCheckedItems();
				// The selection is replaced, not merged: everything is deselected, then each
				// checked item's value is used as an adapter id.
				adapter.deselectAll();
				for (CheckableListActivity.ListItem item : selectedItems) {
					adapter.selectItemById(item.value);
				}
				adapter.invalidate();
				if (listener != null) {
					listener.onChange(ListFilterInput.this);
				}
			}
		};

		final String listenerId = ListenerProxy.getSharedInstance().addListener(checkableListListener);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CheckableListActivity.class);
				ArrayList<CheckableListActivity.ListItem> listItems = new ArrayList<>();
				// setAdapter must have been called before the row is tapped, or adapter is null
				// here.
				Object[] items = adapter.getItems();

				for (int i=0; i<items.length; i++) {
					// The adapter id becomes the item's value, its toString becomes the displayed
					// text, and the checkbox starts from the current selection.
					listItems.add(new CheckableListActivity.ListItem(adapter.getItemId(i), items[i].toString(), adapter.isItemSelected(i)));
				}
				intent.putParcelableArrayListExtra("items", listItems);
				intent.putExtra("listenerId", listenerId);
				intent.putExtra("allowMultipleSelection", allowMultipleSelection);
				context.startActivity(intent);
				context.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			}
		});
	}
	public ListFilterInput(String name, final AppCompatActivity context) {
		this(name, context, FilterInput.EMPTY_CONDITION_ID);
	}

	public ListFilterInput setAllowMultipleSelection(boolean value) {
		this.allowMultipleSelection = value;
		return this;
	}
	public boolean getAllowMultipleSelection() {
		return allowMultipleSelection;
	}
	public ListFilterInput setAdapter(final ListFilterAdapter adapter) {
		this.adapter = adapter;
		// This replaces any listener already on the adapter, so when several inputs share one
		// adapter, only the last one's text is updated.
		adapter.setListener(new ListFilterAdapterListener() {
			@Override
			public void onInvalidated() {
				valueTextView.setText(adapter.getValue());
			}
		});
		valueTextView.setText(adapter.getValue());
		return this;
	}
	public ListFilterInput setLabel(String label) {
		this.label = label;
		labelTextView.setText(label);
		return this;
	}
	public ListFilterInput setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void setConditionValue(Condition condition) {
		if (!(condition instanceof ListCondition)) {
			throw new RuntimeException(String.format("Unable to set condition from filter input: %s -> %s", this.getClass().toString(), condition.getClass().toString()));
		}

		((ListCondition)condition).values.clear();
		// After values is cleared, it receives exactly the selected items in the order
		// getSelectedItems returns them; each item's getValue must return a String, or the cast
		// throws a ClassCastException.
		for (ListFilterAdapter.ListItemInterface item : adapter.getSelectedItems()) {
			((ListCondition)condition).values.add((String)item.getValue());
		}
	}

	public static abstract class Listener {
		public abstract void onChange(ListFilterInput filter);
	}
}
