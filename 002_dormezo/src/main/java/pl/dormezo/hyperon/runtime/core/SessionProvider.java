package pl.dormezo.hyperon.runtime.core;

/**
 * Names the user the engine evaluates for. The user's open work session and chosen region
 * versions decide which versions of parameters, functions and domain elements are seen.
 */
@FunctionalInterface
public interface SessionProvider {

    /**
     * @return the user name, or null (blank) when no user is logged in
     */
    String getUsername();
}
