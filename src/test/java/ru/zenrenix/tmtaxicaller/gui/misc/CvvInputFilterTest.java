/*
 * Types keys one at a time into a SpannableStringBuilder whose only filter is CvvInputFilter, so
 * each keystroke passes through the filter as it would in the field. The tests then compare the
 * text with what the "##/##" mask allows.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card expiry field's mask "##/##". */
@RunWith(RobolectricTestRunner.class)
public class CvvInputFilterTest
{
    private static SpannableStringBuilder type(String keys)
    {
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.setFilters(new InputFilter[] {new CvvInputFilter()});
        // A separate append for each character makes the filter see every keystroke alone, not the
        // whole string at once.
        for (char key : keys.toCharArray()) {
            text.append(String.valueOf(key));
        }
        return text;
    }

    @Test
    public void digitsFillTheMaskAndExtraInputIsRefused()
    {
        // Six digits give "12/34": the slash fills the third slot, and the fifth and sixth digits
        // are refused.
        assertEquals("12/34", type("123456").toString());
    }

    @Test
    public void nonDigitIsDroppedButUsesItsSlot()
    {
        // "1a" gives "1/": the letter is refused, but its keystroke still fills the slash slot.
        assertEquals("1/", type("1a").toString());
    }
}
