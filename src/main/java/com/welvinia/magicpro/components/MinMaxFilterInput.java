/*
 * Builds a filter row from the min_max_filter layout, with a label and two text fields, and copies
 * the typed bounds into a MinMaxCondition on request. The constructor looks up the three views
 * inside the view the superclass inflated. The setters and getters then work on those views
 * directly, and the setters return this so that calls can be chained.
 */
package com.welvinia.magicpro.components;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.filters.Condition;
import com.welvinia.magicpro.data.filters.MinMaxCondition;

public class MinMaxFilterInput extends FilterInput {
    protected String label = "";
    protected TextView labelTextView = null;
    protected EditText minEditText = null;
    protected EditText maxEditText = null;

    public MinMaxFilterInput(String conditionName, AppCompatActivity context, int conditionId) {
        super(conditionName, context, R.layout.min_max_filter);
        this.conditionId = conditionId;
        // The view lookups rely on min_max_filter holding these ids with these widget types;
        // otherwise a cast fails here or a later call hits a null field.
        labelTextView = (TextView)view.findViewById(R.id.labelTextView);
        minEditText = (EditText)view.findViewById(R.id.minEditText);
        maxEditText = (EditText)view.findViewById(R.id.maxEditText);
    }

    public MinMaxFilterInput(String conditionName, AppCompatActivity context) {
        this(conditionName, context, FilterInput.EMPTY_CONDITION_ID);
    }

    public MinMaxFilterInput setLabel(String label) {
        this.label = label;
        labelTextView.setText(label);
        return this;
    }

    public MinMaxFilterInput setMinValue(String value) {
        minEditText.setText(value);
        return this;
    }

    public MinMaxFilterInput setMaxValue(String value) {
        maxEditText.setText(value);
        return this;
    }

    public String getMinValue() {
        // Returns the raw field text, which may be empty or not numeric; nothing is parsed here,
        // so the condition receives exactly what was typed.
        return minEditText.getText().toString();
    }

    public String getMaxValue() {
        return maxEditText.getText().toString();
    }

    public void setConditionValue(Condition condition) {
        // Only a MinMaxCondition is accepted. A null condition fails the instanceof test and
        // reaches the else branch, where condition.getClass() throws a NullPointerException rather
        // than the formatted error.
        if(condition instanceof MinMaxCondition) {
            ((MinMaxCondition)condition).setMinValue(getMinValue()).setMaxValue(getMaxValue());
        }
        else {
            throw new RuntimeException(String.format("Unable to set condition from filter input: %s -> %s", this.getClass().toString(), condition.getClass().toString()));
        }
    }
}
