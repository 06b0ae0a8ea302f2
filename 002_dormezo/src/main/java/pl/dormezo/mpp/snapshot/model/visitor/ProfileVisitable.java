package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;

/**
 * Dedicated class that supports visitor pattern for {@link ProfileModel}
 */
@FunctionalInterface
public interface ProfileVisitable {

    /**
     * Accepts given {@link ProfileVisitor}
     *
     * @param visitor given {@link ProfileVisitor}
     * @throws IOException
     */
    void accept(ProfileVisitor visitor) throws IOException;
}
