/*
 * Tests that DefaultContext finds values by whole key and by dotted path through nested contexts
 * and maps, and that it refuses to replace a key already set unless with gets true as its third
 * argument.
 */
package org.tordetra.engine.core.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

public class DefaultContextTest {

    @Test
    public void findsValuesByWholeKeyOrNestedPath() {
        DefaultContext policy = new DefaultContext().with("start", "2020-01-01");
        DefaultContext ctx = new DefaultContext()
                .with("proposal.calculationDate", "2021-05-05")
                .with("policy", policy)
                .with("client", Collections.singletonMap("address", Collections.singletonMap("city", "X")));

        // The key was stored whole, dot included, and is still found as one key.
        assertEquals("2021-05-05", ctx.get("proposal.calculationDate"));
        assertEquals("2020-01-01", ctx.get("policy.start"));
        assertEquals("X", ctx.get("client.address.city"));
        // A missing last step gives null, not an exception.
        assertNull(ctx.get("policy.end"));
    }

    @Test
    public void overwriteOnlyWhenAllowed() {
        DefaultContext ctx = new DefaultContext().with("a", 1).with("a", 2, true);
        assertEquals(2, ctx.get("a"));
        try {
            // The two-argument with on an existing key must throw IllegalStateException.
            ctx.with("a", 3);
            fail();
        } catch (IllegalStateException expected) {
            // the key is already set
        }
    }
}
