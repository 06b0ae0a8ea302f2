package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * Strategy interface for creating file system paths <br/>
 * <p>
 * Implementing subclasses can create different file system layers e.g. relative or absolute <br/>
 * <ul>
 * <li>relative - each created path is relative to the parent one</li>
 * <li>absolute - every file system location is calculated </li>
 * </ul>
 */
public interface PathCreationStrategy {

    /**
     * Returns path for a given {@link ProfileModel}
     *
     * @param root         current file system location
     * @param profileModel profile
     * @return path for {@link ProfileModel}
     * @throws IOException
     */
    Path pathFor(Path root, ProfileModel profileModel) throws IOException;

    /**
     * Returns path for a given {@link RegionModel}
     *
     * @param root        current file system location
     * @param regionModel region
     * @return path for {@link RegionModel}
     * @throws IOException
     */
    Path pathFor(Path root, RegionModel regionModel) throws IOException;

    /**
     * Returns path for a given {@link RegionVersionModel}
     *
     * @param root               current file system location
     * @param regionVersionModel region version
     * @return path for {@link RegionVersionModel}
     * @throws IOException
     */
    Path pathFor(Path root, RegionVersionModel regionVersionModel) throws IOException;
}
