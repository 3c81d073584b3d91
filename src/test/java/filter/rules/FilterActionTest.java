/*
 * Checks that FilterAction.fromValue turns each hyphenated value into a constant that prints back
 * the same text, and rejects unknown text.
 */
package filter.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FilterActionTest {
    @Test
    public void valuesReadAndPrintBack() {
        for (String value : new String[]{"block", "css-display-none", "make-https"}) {
            assertEquals(value, FilterAction.fromValue(value).toString());
        }
        assertEquals(FilterAction.CSS_DISPLAY_NONE, FilterAction.fromValue("css-display-none"));
    }

    @Test
    public void unknownValueThrows() {
        // Only the case differs from a valid value, so matching is case-sensitive.
        assertThrows(IllegalArgumentException.class, () -> FilterAction.fromValue("Block"));
    }
}
