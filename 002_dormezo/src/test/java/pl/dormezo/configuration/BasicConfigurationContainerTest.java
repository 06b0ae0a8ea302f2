/*
 * Tests that BasicConfigurationContainer keeps one item per class, with the last one added
 * winning, and that it adds only applicable items when given an element.
 */
package pl.dormezo.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class BasicConfigurationContainerTest {

    /**
     * Applies only to elements that start with p.
     */
    private static final class Prefix implements SingleConfigurationItem<String> {
        final String prefix;

        Prefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean applicableTo(String element) {
            return element.startsWith("p");
        }
    }

    @Test
    public void keepsOneItemPerClassAndOnlyApplicableOnes() {
        BasicConfigurationContainer<String> container = new BasicConfigurationContainer<>();
        container.addSingleConfigurationItem(new Prefix("A"));
        container.addSingleConfigurationItem(new Prefix("B"));
        // The second Prefix replaced the first.
        assertEquals("B", container.getConfigurationItem(Prefix.class).get().prefix);

        BasicConfigurationContainer<String> forFunction = new BasicConfigurationContainer<>();
        // "function" does not start with p, so nothing is added and the lookup is empty.
        forFunction.addApplicableConfigurationItems(Arrays.asList(new Prefix("C")), "function");
        assertFalse(forFunction.getConfigurationItem(Prefix.class).isPresent());
    }
}
