/*
 * Checks ParamMatcher at two levels: whether one cell matches one input value, and which rows of a
 * parameter survive matching. The helpers build a bare MpLevel and convert the input with the
 * level type's converter before the static matches call, so cells are compared with typed values.
 */
package pl.dormezo.hyperon.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.tordetra.engine.core.parameter.MatchMode;

import pl.dormezo.hyperon.runtime.model.MpLevel;
import pl.dormezo.hyperon.runtime.model.MpParameter;

public class ParamMatcherTest {

    private static MpLevel level(String type, String matcher, boolean reverse, MatchMode mode) {
        MpLevel level = new MpLevel();
        level.setName("l");
        level.setType(type);
        level.setMatcher(matcher);
        level.setReverseMatcher(reverse);
        level.setMatchMode(mode);
        return level;
    }

    private static boolean matches(MpLevel level, String cell, Object value) {
        // For a "number" level the input "2.5" becomes a number, so it equals the cell "2.50"
        // despite the different text.
        return ParamMatcher.matches(level, cell, LevelTypes.of(level.getType()).convert(value));
    }

    @Test
    public void matchersReadCellsAsTheLevelType() {
        MpLevel in = level("string", "in", false, MatchMode.STANDARD);
        assertTrue(matches(in, "A, B", "B"));
        assertFalse(matches(in, "A, B", "C"));

        MpLevel between = level("integer", "between", false, MatchMode.STANDARD);
        // "18;30" includes its lower bound and excludes its upper one, so 18 matches and 30 does
        // not; "30;" has no upper bound, so 99 matches.
        assertTrue(matches(between, "18;30", 18));
        assertFalse(matches(between, "18;30", 30));
        assertTrue(matches(between, "30;", 99));

        MpLevel like = level("string", "text/like", false, MatchMode.STANDARD);
        // In a like pattern, _ stands for one character and % for any run. "A_C%" matches "ABCDE",
        // but "A_C" has no %, so the four-character "ABBC" fails.
        assertTrue(matches(like, "A_C%", "ABCDE"));
        assertFalse(matches(like, "A_C", "ABBC"));

        // With the reverse flag the roles swap: the cell "B" is looked for in the input list
        // "A,B".
        assertTrue(matches(level("string", "in", true, MatchMode.STANDARD), "B", "A,B"));
        assertTrue(matches(level("number", null, false, MatchMode.STANDARD), "2.50", "2.5"));
        // An empty cell matches nothing, not even "x", while "*" matches even a null input.
        assertFalse(matches(level("string", null, false, MatchMode.STANDARD), "", "x"));
        assertTrue(matches(level("string", null, false, MatchMode.STANDARD), "*", null));
    }

    @Test
    public void defaultRowsGiveWayInStandardModeButNotInUnionMode() {
        List<String[]> rows = Arrays.asList(new String[]{"*", "1"}, new String[]{"A", "2"});
        // Both rows match "A". STANDARD keeps only the specific row and drops the "*" row; UNION
        // keeps both.
        assertEquals(1, new ParamMatcher().match(parameter(MatchMode.STANDARD), rows, new Object[]{"A"}).size());
        assertEquals(2, new ParamMatcher().match(parameter(MatchMode.UNION), rows, new Object[]{"A"}).size());
    }

    private static MpParameter parameter(MatchMode mode) {
        MpParameter p = new MpParameter();
        p.setName("p");
        // Only the first level, the single input level set by setInputLevels(1), carries the match
        // mode; the second level is the output and has none.
        p.getLevels().add(level("string", null, false, mode));
        p.getLevels().add(level("string", null, false, null));
        p.setInputLevels(1);
        return p;
    }
}
