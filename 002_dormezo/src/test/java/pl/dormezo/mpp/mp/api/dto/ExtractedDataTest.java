package pl.dormezo.mpp.mp.api.dto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An extract line read from a file against the same element in the listing.
 */
public class ExtractedDataTest {

    @Test
    public void noRegionInTheListingEqualsAnEmptyRegionCellOfTheFile() {
        ExtractedData inList = new ExtractedData("f.add", "abc", null);

        assertTrue(inList.equalsSha1AndRegion(new ExtractedData("f.add", "abc", "")));
        assertFalse(inList.equalsSha1AndRegion(new ExtractedData("f.add", "abc", "EU")));
        assertFalse(inList.equalsSha1AndRegion(new ExtractedData("f.add", "abd", "")));
    }
}
