/*
 * Single callback that ListFilterAdapter.invalidate invokes on its registered listener.
 */
package com.welvinia.magicpro.components;

public abstract class ListFilterAdapterListener {
	public abstract void onInvalidated();
}
