/*
 * Builds a single-line text filter row from the text_filter layout and copies the typed text into
 * a TextCondition on request. The constructor finds the label and edit field inside the view the
 * superclass inflated, and the chained setters and the getter work on those views directly.
 */
package com.welvinia.magicpro.components;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.filters.Condition;
import com.welvinia.magicpro.data.filters.TextCondition;

public class TextFilterInput extends FilterInput {
    protected String label = "";
    protected TextView labelTextView = null;
    protected EditText valueEditText = null;

    public TextFilterInput(String conditionName, AppCompatActivity context, int conditionId) {
        super(conditionName, context, R.layout.text_filter);
        this.conditionId = conditionId;
        labelTextView = (TextView)view.findViewById(R.id.labelTextView);
        valueEditText = (EditText)view.findViewById(R.id.valueEditText);
    }

    public TextFilterInput(String conditionName, AppCompatActivity context) {
        this(conditionName, context, FilterInput.EMPTY_CONDITION_ID);
    }

    public TextFilterInput setLabel(String label) {
        this.label = label;
        labelTextView.setText(label);
        return this;
    }

    public TextFilterInput setValue(String value) {
        valueEditText.setText(value);
        return this;
    }

    public String getValue() {
        // Returns the raw text as typed; an empty field gives "".
        return valueEditText.getText().toString();
    }

    public TextFilterInput setInputType(int type) {
        // The type is passed straight to the EditText as Android InputType flags, for example to
        // show a numeric keyboard.
        valueEditText.setInputType(type);
        return this;
    }

    public void setConditionValue(Condition condition) {
        // Only a TextCondition is accepted; any other type throws with both class names in the
        // message.
        if(condition instanceof TextCondition) {
            ((TextCondition)condition).setValue(getValue());
        }
        else {
            throw new RuntimeException(String.format("Unable to set condition from filter input: %s -> %s", this.getClass().toString(), condition.getClass().toString()));
        }
    }
}
