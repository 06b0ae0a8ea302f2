package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * Dedicated interface that supports visitor pattern for {@link ProfileModel}.
 * <p>
 * Visitor class can visit given {@link ProfileModel},{@link RegionModel},{@link RegionVersionModel}. <br/>
 * Visitation can be done in various ways for Hyperon models.
 */
public interface ProfileVisitor {

    /**
     * Visit for given {@link ProfileModel}
     *
     * @param profileModel profile
     * @throws IOException
     */
    void visitProfile(ProfileModel profileModel) throws IOException;

    /**
     * Visit for given {@link RegionModel}
     *
     * @param regionModel region model
     * @throws IOException
     */
    void visitRegion(RegionModel regionModel) throws IOException;

    /**
     * Visit for given {@link RegionVersionModel}
     *
     * @param regionVersionModel region version
     * @throws IOException
     */
    void visitRegionVersion(RegionVersionModel regionVersionModel) throws IOException;

}
