/*
 * Tests that Comparer.min returns the argument listed earliest in the constructor, skipping nulls,
 * and gives null when all arguments are null.
 */
package pl.dormezo.compare;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComparerTest {

    @Test
    public void minIsTheValueListedFirstAndNullsAreSkipped() {
        Comparer<String> worstToBest = new Comparer<>("ERROR", "WARNING", "OK");
        assertEquals("WARNING", worstToBest.min("OK", null, "WARNING"));
        assertEquals(null, worstToBest.min((String) null));
    }
}
