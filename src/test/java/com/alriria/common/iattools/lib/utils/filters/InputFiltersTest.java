/*
 * Puts the torque and angle input filters on real EditText fields and checks which text survives
 * setting, appending, deleting and replacing. Each edit is judged by the text it would leave in
 * the field.
 */
package com.alriria.common.iattools.lib.utils.filters;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The filters as the job forms set them on their torque and angle fields. */
@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {

    /**
     * setFilters replaces any filters the field had, so each field tests one filter alone.
     */
    private static EditText field(InputFilter filter) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{filter});
        return field;
    }

    @Test
    public void torqueTakesFourDigitsAndOneDecimalAndKeepsItsSeparator() {
        EditText torque = field(new DecimalInputFilter());
        torque.setText("12.34");
        // A rejected text is dropped whole, leaving the field empty rather than trimmed.
        assertEquals("", torque.getText().toString());
        torque.setText("1234,5");
        assertEquals("1234,5", torque.getText().toString());
        torque.getText().append("6");
        // A second decimal digit is refused, and the text is left as it was.
        assertEquals("1234,5", torque.getText().toString());
        // Deleting the comma would leave five digits, so the comma stays.
        torque.getText().delete(4, 5);
        assertEquals("1234,5", torque.getText().toString());
        torque.getText().delete(5, 6);
        // Removing the decimal digit is allowed and leaves the trailing comma.
        assertEquals("1234,", torque.getText().toString());
    }

    @Test
    public void angleTakesUpToThreeDigitsOnly() {
        EditText angle = field(new IntegerInputFilter());
        angle.setText("360");
        assertEquals("360", angle.getText().toString());
        angle.getText().append("0");
        assertEquals("360", angle.getText().toString());
        angle.setText("4.5");
        // A decimal point is refused in the angle field, so the whole text is dropped.
        assertEquals("", angle.getText().toString());
    }

    @Test
    public void aSelectedValueIsReplacedByWhatIsTypedOverIt() {
        EditText torque = field(new DecimalInputFilter());
        torque.setText("1234,5");
        torque.getText().replace(0, 4, "99");
        // Replacing the four digits with two gives 99,5, which fits, so the replacement goes
        // through.
        assertEquals("99,5", torque.getText().toString());
        EditText angle = field(new IntegerInputFilter());
        angle.setText("360");
        angle.getText().replace(0, 3, "45");
        assertEquals("45", angle.getText().toString());
    }
}
