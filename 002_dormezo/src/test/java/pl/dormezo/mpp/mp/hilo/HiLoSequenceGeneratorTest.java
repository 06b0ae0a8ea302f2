/*
 * Checks that HiLoSequenceGenerator turns each value fetched from IdentifierDao into a block of
 * ids starting at the value times the block size, and never hands out id 0.
 */
package pl.dormezo.mpp.mp.hilo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;

public class HiLoSequenceGeneratorTest {

    @Test
    public void servesABlockPerSequenceValueAndNeverIdZero() {
        Deque<Integer> sequence = new ArrayDeque<>(Arrays.asList(0, 7));
        // The fake pops queued values, so a third fetch would throw on the empty deque; the size
        // check at the end confirms exactly two fetches.
        IdentifierDao dao = name -> {
            assertEquals("mpp_sequence", name);
            return sequence.pop();
        };
        // A block size of 3 means value 0 covers ids 0 to 2 and value 7 covers 21 to 23.
        HiLoSequenceGenerator generator = new HiLoSequenceGenerator("mpp_sequence", 3, dao);

        // sequence value 0 reserves 0..2, of which 0 is skipped; value 7 reserves 21..23
        int[] ids = new int[5];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = generator.getNextId();
        }
        assertEquals("[1, 2, 21, 22, 23]", Arrays.toString(ids));
        assertEquals(0, sequence.size());
    }
}
