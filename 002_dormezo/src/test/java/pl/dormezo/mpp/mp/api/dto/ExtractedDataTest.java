/*
 * Checks that equalsSha1AndRegion treats a null region and an empty region string as equal but a
 * real region code as different, with the name and the hash kept the same.
 */
package pl.dormezo.mpp.mp.api.dto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A parameter without region, read back from an extract file (an empty cell), is the same as in the
 * listing.
 */
public class ExtractedDataTest {

    @Test
    public void noRegionInTheListingEqualsTheEmptyRegionCellOfTheFile() {
        ExtractedData listed = new ExtractedData("a.rate", "5e1f", null);

        assertTrue(listed.equalsSha1AndRegion(new ExtractedData("a.rate", "5e1f", "")));
        assertFalse(listed.equalsSha1AndRegion(new ExtractedData("a.rate", "5e1f", "R1")));
    }
}
