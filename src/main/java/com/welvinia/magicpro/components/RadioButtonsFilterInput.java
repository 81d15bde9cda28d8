/*
 * Builds a filter row of segmented radio options and copies the chosen option's key into a
 * TextCondition. addOption inflates one button per key and maps the key to it. Clicking a button
 * calls setValue with that key, and setValue also checks the matching button when the value is set
 * from code. The value field, not the group's checked state, is what getValue and
 * setConditionValue read.
 */
package com.welvinia.magicpro.components;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.filters.Condition;
import com.welvinia.magicpro.data.filters.TextCondition;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.HashMap;

public class RadioButtonsFilterInput extends FilterInput {
    protected String label = "";
    protected String value = "";
    protected TextView labelTextView = null;
    protected SegmentedGroup valueRadioGroup = null;
    /**
     * Maps each option key to its button so that setValue can check it. Adding a second option
     * with the same key replaces the map entry, but the earlier button stays in the group.
     */
    protected HashMap<String, RadioButton> radioButtons = new HashMap<>();

    public RadioButtonsFilterInput(String conditionName, AppCompatActivity context, int conditionId) {
        super(conditionName, context, R.layout.radio_buttons_filter);

        this.conditionId = conditionId;
        labelTextView = (TextView)view.findViewById(R.id.labelTextView);
        valueRadioGroup = (SegmentedGroup)view.findViewById(R.id.valueRadioGroup);
    }

    public void setConditionValue(Condition condition) {
        // Only a TextCondition is accepted, and it receives the stored key, which is "" until
        // something is chosen; any other condition type throws.
        if(condition instanceof TextCondition) {
            ((TextCondition)condition).setValue(getValue());
        }
        else {
            throw new RuntimeException(String.format("Unable to set condition from filter input: %s -> %s", this.getClass().toString(), condition.getClass().toString()));
        }
    }

    public RadioButtonsFilterInput(String conditionName, AppCompatActivity context) {
        this(conditionName, context, FilterInput.EMPTY_CONDITION_ID);
    }

    public RadioButtonsFilterInput setLabel(String label) {
        this.label = label;
        labelTextView.setText(label);
        return this;
    }

    public RadioButtonsFilterInput setValue(String value) {
        // The value is stored even when no option has this key, so getValue reports it while no
        // button is checked; setting a value before its option exists does not check that option
        // later.
        this.value = value;

        if(radioButtons.containsKey(value)) {
            radioButtons.get(value).setChecked(true);
        }

        return this;
    }

    public String getValue() {
        return this.value;
    }

    public RadioButtonsFilterInput addOption(final String value, String label) {
        RadioButton radioButton = (RadioButton)context.getLayoutInflater().inflate(R.layout.radio_buttons_filter_item,  null);
        radioButton.setText(label);
        // A weight of 1.0 on every button shares the group's width equally among the options.
        radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        valueRadioGroup.addView(radioButton);
        valueRadioGroup.setTintColor(context.getResources().getColor(R.color.header_background_color));

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is captured as a final parameter, so each button reports its own key.
                // The clicked button is then checked again through setValue, which changes nothing
                // visible.
                setValue(value);
            }
        });

        radioButtons.put(value, radioButton);

        return this;
    }
}
