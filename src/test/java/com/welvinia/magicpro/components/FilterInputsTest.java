/*
 * Tests the filter inputs each on its own, built on a real LoginActivity so their views inflate.
 * Each test fills an input through its setters or its widgets, then checks the shown text and what
 * setConditionValue writes into a condition, read back as the JSON that condition produces. Every
 * input also throws a RuntimeException when handed a condition type it does not write. The date
 * test opens a DatePickerDialog and idles the main looper around each click, so the dialog's
 * callbacks have run before anything is asserted.
 */
package com.welvinia.magicpro.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvinia.magicpro.LoginActivity;
import com.welvinia.magicpro.R;
import com.welvinia.magicpro.SearchableListActivity;
import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.data.filters.City;
import com.welvinia.magicpro.data.filters.DateRangeCondition;
import com.welvinia.magicpro.data.filters.ListCondition;
import com.welvinia.magicpro.data.filters.MinMaxCondition;
import com.welvinia.magicpro.data.filters.NameValuePairCondition;
import com.welvinia.magicpro.data.filters.TextCondition;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FilterInputsTest extends AppHarness {
    private LoginActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    /**
     * City ids run "c0", "c1", … in argument order. The adapter's selection ids, as the assertions
     * below show, are list positions instead, so selecting "Star Valley" yields id "1" while the
     * condition later receives "c1".
     */
    private static ListFilterArrayAdapter cities(String... names) {
        ListFilterArrayAdapter adapter = new ListFilterArrayAdapter();
        for (int i = 0; i < names.length; i++) {
            adapter.addItem(new City("c" + i, names[i]));
        }
        return adapter;
    }

    private static String text(FilterInput input, int id) {
        return ((TextView) input.getView().findViewById(id)).getText().toString();
    }

    /** Opens the date picker of one bound and presses one of its buttons. */
    private static void pick(DateRangeFilterInput input, int field, int button, int year, int month, int day) {
        // The click only queues the dialog, so the looper must idle before getLatestDialog can
        // return it. Idling again after the button press lets the date callback update the field.
        input.getView().findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so the call pick(…, 2015, 0, 2) sets 2 January 2015.
        dialog.getDatePicker().updateDate(year, month, day);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void arrayAdapterSelectsByPositionIdAndSummarisesTheSelection() {
        ListFilterArrayAdapter adapter = cities("Payson", "Star Valley", "Tonto Basin", "Heber", "Show Low", "Snowflake", "Taylor");
        // Selecting position 3 twice keeps one entry, and position 9 lies past the seven items and
        // is dropped, leaving only {"3"}.
        adapter.selectItemById("3");
        adapter.selectItemById("3");
        adapter.selectItemById("9");
        assertArrayEquals(new String[]{"3"}, adapter.getSelectedItemIds());
        adapter.selectAll();
        // With all seven selected, the summary names the first five and counts the remaining two
        // as "+2 more".
        assertEquals("Payson, Star Valley, Tonto Basin, Heber, Show Low, +2 more", adapter.getValue());
        adapter.deselectAll();
        assertEquals("", adapter.getValue());
        // An item that is not in the list still joins the summary but gets no position id. After
        // selecting position 1 as well, the ids hold only "1" while the value reads "Gone, Star
        // Valley" in selection order.
        adapter.selectItem(new City("c9", "Gone"));
        adapter.selectItem(1);
        assertArrayEquals(new String[]{"1"}, adapter.getSelectedItemIds());
        assertEquals("Gone, Star Valley", adapter.getValue());
    }

    @Test
    public void listInputShowsTheSelectionAndWritesItsValues() {
        ListFilterArrayAdapter adapter = cities("Payson", "Star Valley");
        adapter.selectItem(1);
        ListFilterInput input = new ListFilterInput("city", activity, 64).setAdapter(adapter);
        assertEquals("Star Valley", text(input, R.id.valueTextView));
        adapter.selectItem(0);
        // The shown text follows the new selection only after invalidate, and it lists items in
        // the order they were selected.
        adapter.invalidate();
        assertEquals("Star Valley, Payson", text(input, R.id.valueTextView));

        ListCondition condition = new ListCondition(64, new String[]{"old"}, true);
        input.setConditionValue(condition);
        // The condition's old value "old" is replaced by the City ids of the selected items, in
        // selection order.
        assertEquals("{\"Id\":64,\"Values\":[\"c1\",\"c0\"],\"AllSelected\":true}", condition.getJSONObject().toString());
        assertThrows(RuntimeException.class, () -> input.setConditionValue(new TextCondition(64, "")));
    }

    @Test
    public void minMaxTextAndRadioInputsWriteTheirConditions() {
        MinMaxFilterInput minMax = new MinMaxFilterInput("price", activity, 2).setMinValue("100000").setMaxValue("");
        MinMaxCondition range = new MinMaxCondition(2, "1", "99000000");
        minMax.setConditionValue(range);
        // Both bounds are written as given, replacing "1" and "99000000", and the empty max stays
        // an empty string.
        assertEquals("{\"Id\":2,\"MinValue\":\"100000\",\"MaxValue\":\"\"}", range.getJSONObject().toString());

        TextCondition zip = new TextCondition(32, "");
        new TextFilterInput("zip", activity, 32).setValue("85541").setConditionValue(zip);
        // A text input writes its single value into both MinValue and MaxValue.
        assertEquals("{\"Id\":32,\"MinValue\":\"85541\",\"MaxValue\":\"85541\"}", zip.getJSONObject().toString());

        RadioButtonsFilterInput beds = new RadioButtonsFilterInput("beds", activity).addOption("", "Any").addOption("3", "3+");
        RadioGroup group = (RadioGroup) beds.getView().findViewById(R.id.valueRadioGroup);
        // Clicking the second radio button selects the option whose value is "3"; setValue("")
        // then checks the "Any" option again.
        group.getChildAt(1).performClick();
        TextCondition bedsCondition = new TextCondition(0, "");
        beds.setConditionValue(bedsCondition);
        assertEquals("3", bedsCondition.value);
        beds.setValue("");
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());

        assertThrows(RuntimeException.class, () -> minMax.setConditionValue(zip));
        assertThrows(RuntimeException.class, () -> beds.setConditionValue(range));
    }

    @Test
    public void dateRangeInputPicksAndClearsBoundsAndSendsThemFormatted() throws Exception {
        DateRangeFilterInput input = new DateRangeFilterInput("date", activity, 16).setMaxValue(new Date());
        pick(input, R.id.minEditText, DialogInterface.BUTTON_POSITIVE, 2015, 0, 2);
        // The neutral button clears that bound rather than setting the picked date, which also
        // undoes the earlier setMaxValue.
        pick(input, R.id.maxEditText, DialogInterface.BUTTON_NEUTRAL, 2016, 5, 30);
        assertEquals("01/02/2015", text(input, R.id.minEditText));
        assertEquals("", text(input, R.id.maxEditText));
        assertNull(input.getMaxValue());

        // The condition's own max date is overwritten with the input's cleared bound, so it is
        // sent as "".
        DateRangeCondition condition = new DateRangeCondition(16, null, new Date());
        input.setConditionValue(condition);
        JSONObject sent = condition.getJSONObject();
        assertEquals(16, sent.getInt("Id"));
        assertEquals("01/02/2015", sent.getString("MinValue"));
        assertEquals("", sent.getString("MaxValue"));
        assertThrows(RuntimeException.class, () -> input.setConditionValue(new TextCondition(16, "")));
    }

    @Test
    public void searchInputWritesListTextAndNameValueConditions() {
        SearchFilterInput input = new SearchFilterInput("subdivision", activity, 1024);
        NameValuePairCondition subdivision = new NameValuePairCondition(1024, "102", "Mesa Vista");
        input.setConditionValue(subdivision);
        // With nothing selected, both fields go out empty, replacing "102" and "Mesa Vista".
        assertEquals("{\"Id\":1024,\"MinValue\":\"\",\"MaxValue\":\"\"}", subdivision.getJSONObject().toString());

        input.setSelectedItem(new SearchableListActivity.ListItem("101", "Juniper Ridge"));
        assertEquals("Juniper Ridge", text(input, R.id.valueTextView));
        input.setConditionValue(subdivision);
        // Once an item is chosen, its name goes in MinValue and its id in MaxValue.
        assertEquals("{\"Id\":1024,\"MinValue\":\"Juniper Ridge\",\"MaxValue\":\"101\"}", subdivision.getJSONObject().toString());
        TextCondition text = new TextCondition(1024, "");
        input.setConditionValue(text);
        // A text condition receives only the id, and a list condition's values become just [101].
        assertEquals("101", text.value);
        ListCondition list = new ListCondition(1024, new String[]{"102"}, false);
        input.setConditionValue(list);
        assertEquals("[101]", list.values.toString());
        assertThrows(RuntimeException.class, () -> input.setConditionValue(new MinMaxCondition(1024, "", "")));
    }
}
