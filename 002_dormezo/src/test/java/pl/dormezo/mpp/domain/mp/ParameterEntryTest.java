/*
 * Checks how ParameterEntry spreads level values over storage columns. Levels 0 to 6 each have a
 * column of their own, and every later value is joined with ";" into column 7. readColumns unpacks
 * them again, and the SHA-1 code is computed over the level values.
 */
package pl.dormezo.mpp.domain.mp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import pl.dormezo.mpp.utils.Sha1Encryption;

public class ParameterEntryTest {

    @Test
    public void levelsBeyondSevenArePackedIntoTheVarargColumnAndReadBack() throws Exception {
        // Of the 11 values, "8", "9", null and "11" go into column 7 as "8;9;;11", the null
        // becoming an empty field.
        String[] values = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "11"};
        ParameterEntry entry = new ParameterEntry(values);

        assertEquals("7", entry.getColumnValue(6));
        assertEquals("8;9;;11", entry.getColumnValue(7));
        assertEquals(ParameterEntry.VARARG_COLUMN_LENGTH, ParameterEntry.getColumnCapacity(7));

        // Unpacking the column restores the null as "", not as null.
        entry.readColumns();
        assertArrayEquals(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "11"}, entry.getLevelValues());
    }

    @Test
    public void shortRowLeavesUnusedColumnsEmptyAndSha1CoversTheValues() throws Exception {
        ParameterEntry entry = new ParameterEntry(new String[]{"a", "b"});
        // Columns beyond the two values are null, the packed column included.
        assertNull(entry.getColumnValue(2));
        assertNull(entry.getColumnValue(7));

        String sha1 = entry.generateSha1();
        // generateSha1 both returns the hash of the values and stores it as the entry's SHA-1
        // code.
        assertEquals(Sha1Encryption.encrypt(new String[]{"a", "b"}), sha1);
        assertEquals(sha1, entry.getSha1Code());

        // Setting level index 3 on a two-level entry grows the levels to four.
        entry.setLevelValue(3, "d");
        assertEquals("d", entry.getColumnValue(3));
        assertEquals(4, entry.getLevels().length);
    }
}
