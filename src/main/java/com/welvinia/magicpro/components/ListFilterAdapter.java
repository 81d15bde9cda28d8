package com.welvinia.magicpro.components;

/**
 * Defines the selection model behind a list filter: access by position or item, selection by item,
 * position or string id, and a display string from `getValue`. `invalidate` is where the single
 * listener, if one is set, is told to refresh its display.
 */
public abstract class ListFilterAdapter {
	protected ListFilterAdapterListener listener = null;

	/**
	 * Only one listener is kept; setting another replaces the previous one.
	 */
	public void setListener(ListFilterAdapterListener listener) {
		this.listener = listener;
	}
	public void invalidate() {
		if (listener != null) {
			listener.onInvalidated();
		}
	}

	abstract public int getCount();
	abstract public int getItemPosition(ListItemInterface item);
	abstract public Object getItem(int position);
	abstract public ListItemInterface[] getItems();
	abstract public ListItemInterface[] getSelectedItems();
	abstract public String[] getSelectedItemIds();
	abstract public boolean isItemSelected(ListItemInterface item);
	abstract public boolean isItemSelected(int position);
	abstract public void selectItem(ListItemInterface item);
	abstract public void selectItem(int position);
	abstract public String getItemId(int position);
	abstract public void selectAll();
	abstract public void selectItemById(String id);
	abstract public void deselectItem(int position);
	abstract public void deselectItem(ListItemInterface item);
	abstract public void deselectAll();
	abstract public String getValue();

	public interface ListItemInterface {
		public Object getValue();
	}
}
