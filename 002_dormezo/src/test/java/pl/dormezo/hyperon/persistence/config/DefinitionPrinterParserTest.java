/*
 * Checks that a BundleDef printed by either DefinitionPrinter parses back through DefinitionParser
 * to an equal definition. It also checks that malformed text is refused with a
 * HyperonPersistenceException whose message names the fault and, where the expected text includes
 * one, its line and column.
 */
package pl.dormezo.hyperon.persistence.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import pl.dormezo.hyperon.persistence.exception.HyperonPersistenceException;
import pl.dormezo.hyperon.persistence.model.def.AttributeDef;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.model.def.EntityDef;

public class DefinitionPrinterParserTest {

    private static BundleDef sampleDefinition() {
        // The quote and line break in the description, the empty versus null descriptions, and the
        // quoted backslash in the provider settings test that the printer escapes text the parser
        // then restores exactly.
        EntityDef policy = new EntityDef("Policy", "The \"policy\"\nitself", true)
                .addAttribute(new AttributeDef("number", "string", false, "Policy number", "POL_NO", "DB_COLUMN", null, null))
                .addAttribute(new AttributeDef("risks", "risk type", true, null, null, "YES", null, null))
                .addAttribute(new AttributeDef("column", "number", false, "", null, null, null, null))
                .addAttribute(new AttributeDef("status", "string", false, null, null, "GENERIC", "enumProvider", "{\"a\":\"b\\\\c\"}"));
        EntityDef risk = new EntityDef("risk type", null, false)
                .addAttribute(new AttributeDef("start", "date", false, null, null, "NO", "datesProvider", null));
        // Risk has no table name and Empty has no attributes, yet both must round-trip.
        return new BundleDef().addEntity(policy, "POLICY").addEntity(risk, null).addEntity(new EntityDef("Empty", "", false), "EMPTY_T");
    }

    @Test
    public void printedDefinitionParsesBackEqual() {
        BundleDef def = sampleDefinition();

        String pretty = DefinitionPrinter.prettyPrinter(def).print();
        String standard = DefinitionPrinter.standardPrinter(def).print();

        // The printed text is the failure message, so a mismatch shows what was parsed.
        assertEquals(pretty, def, new DefinitionParser(pretty).parse());
        assertEquals(standard, def, new DefinitionParser(standard).parse());
        assertEquals("POLICY", new DefinitionParser(pretty).parse().getTupleDef("Policy", false).getTableName());
    }

    @Test
    public void faultsAreReportedWithTheirPlace() {
        // Columns count from 1: in "  x : money" the type starts at column 7.
        assertRefused("entity A {\n  x : money\n}", "line 2, column 7: unknown type money");
        assertRefused("entity A { x : string binding MAYBE }", "unknown binding MAYBE");
        // A duplicate is reported where the second entity begins.
        assertRefused("entity A { x : string }\nentity A { }", "line 2, column 1: entity A defined twice");
        assertRefused("entity A { x string }", "expected ':'");
        assertRefused("entity A \"open { }", "unterminated text");
    }

    /**
     * Checks containment only, so a position prefix may precede the message.
     */
    private static void assertRefused(String text, String message) {
        try {
            new DefinitionParser(text).parse();
            fail("parsed: " + text);
        } catch (HyperonPersistenceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
