/*
 * Base for a filter control that inflates its own layout, carries a name and a condition id, and
 * writes its current value into a Condition on request. Subclasses reach their widgets through
 * `view` once the constructor has inflated it.
 */
package com.welvinia.magicpro.components;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welvinia.magicpro.data.filters.Condition;

// Abstract base class for filter inputs
public abstract class FilterInput {
	public static final int QCONDITION_ID = -1;
	public static final int EMPTY_CONDITION_ID = 0;

	protected String name = "";
	protected int conditionId = EMPTY_CONDITION_ID;
	protected AppCompatActivity context = null;
	protected View view = null;


	public FilterInput(String name, AppCompatActivity context, int viewId) {
		this(name, context, viewId, EMPTY_CONDITION_ID);
	}

	public FilterInput(String name, AppCompatActivity context, int viewId, int conditionId) {
		this.name = name;
		this.context = context;
		// Inflating with a null parent drops the root element's layout parameters until the view
		// is added to a parent.
		view = context.getLayoutInflater().inflate(viewId, null);
		this.conditionId = conditionId;
	}

	public FilterInput setConditionId(int conditionId) {
		this.conditionId = conditionId;
		return this;
	}

	public int getConditionId() {
		return conditionId;
	}

	public View getView() {
		return view;
	}

	public abstract void setConditionValue(Condition condition);
}
