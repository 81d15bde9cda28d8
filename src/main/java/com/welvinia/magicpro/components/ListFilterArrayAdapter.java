/*
 * Implements the list filter selection model over two lists: all items in insertion order, and the
 * selected items in the order they were selected. Item ids are the decimal position strings, so
 * selection by id maps straight back to positions. None of the mutators call `invalidate`, so
 * callers must call it themselves for a listener to see changes.
 */
package com.welvinia.magicpro.components;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

public class ListFilterArrayAdapter extends ListFilterAdapter {
	protected ArrayList<ListItemInterface> items = null;
	protected ArrayList<ListItemInterface> selectedItems = new ArrayList<>();

	public ListFilterArrayAdapter() {
		items = new ArrayList<>();
	}
	public void addItem(ListItemInterface item) {
		addItem(item, false);
	}
	public void addItem(ListItemInterface item, boolean selected) {
		items.add(item);
		if (selected) {
			selectedItems.add(item);
		}
	}
	/**
	 * Items added this way are never selected, unlike addItem(item, true).
	 */
	public void addItems(ListItemInterface[] items) {
		Collections.addAll(this.items, items);
	}
	public void removeAllItems() {
		items.clear();
		selectedItems.clear();
	}
	public int getCount() {
		return items.size();
	}
	public int getItemPosition(ListItemInterface item) {
		return items.indexOf(item);
	}
	public ListItemInterface getItem(int position) {
		return items.get(position);
	}
	public ListItemInterface[] getItems() {
		return items.toArray(new ListItemInterface[items.size()]);
	}
	public ListItemInterface[] getSelectedItems() {
		return selectedItems.toArray(new ListItemInterface[selectedItems.size()]);
	}
	/**
	 * Ids follow selection order, not list order, and a selected item not found in items is
	 * skipped; selecting position 3 and then position 1 yields {"3", "1"}.
	 */
	public String[] getSelectedItemIds() {
		ArrayList<String> selectedIds = new ArrayList<>();
		for (ListItemInterface item : selectedItems) {
			int idx = getItemPosition(item);
			if (idx != -1) {
				selectedIds.add(getItemId(idx));
			}
		}
		return selectedIds.toArray(new String[selectedIds.size()]);
	}
	public boolean isItemSelected(ListItemInterface item) { return selectedItems.contains(item); }
	public boolean isItemSelected(int position) { return isItemSelected(getItem(position)); }
	public void selectItem(ListItemInterface item) {
		if (!selectedItems.contains(item)) {
			selectedItems.add(item);
		}
	}
	public String getItemId(int position) {
		return String.format("%d", position);
	}
	public void selectItem(int position) {
		ListItemInterface obj = getItem(position);
		if (!selectedItems.contains(obj)) {
			selectedItems.add(obj);
		}
	}
	@Override
	public void selectAll() {
		selectedItems.clear();
		selectedItems.addAll(items);
	}
	@Override
	public void selectItemById(String id) {
		// Each position whose id equals the argument is selected; a non-numeric or out-of-range id
		// selects nothing, and a null id throws a NullPointerException.
		for (int i=0; i<items.size(); i++) {
			if (id.equals(getItemId(i))) {
				selectItem(i);
			}
		}
	}
	@Override
	public void deselectItem(int position) {
		ListItemInterface obj = getItem(position);
		selectedItems.remove(obj);
	}
	@Override
	public void deselectItem(ListItemInterface item) {
		selectedItems.remove(item);
	}
	@Override
	public void deselectAll() {
		selectedItems.clear();
	}
	public String getValue() {
		ArrayList<String> values = new ArrayList<>();

		// At most five selected items are named, in selection order, through toString; seven
		// selections give five names followed by "+2 more", and no selection gives an empty
		// string.
		for (int i=0; i<selectedItems.size() && i < 5; i++) {
			ListItemInterface item = selectedItems.get(i);
			values.add(item.toString());
		}
		if (selectedItems.size() > 5) {
			values.add(String.format("+%d more", selectedItems.size() - 5));
		}
		return TextUtils.join(", ", values);
	}
}
