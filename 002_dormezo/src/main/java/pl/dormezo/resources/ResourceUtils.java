/*
 * Opens classpath resources as UTF-8 text readers; the class cannot be instantiated.
 */
package pl.dormezo.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reading of classpath resources.
 */
public final class ResourceUtils {

    private ResourceUtils() {
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    /**
     * Opens a classpath resource (for example "pl/dormezo/mpp/core/suggestionTemplate.ftl") as UTF-8
     * text.
     *
     * @throws FileNotFoundException when there is no such resource
     */
    public static BufferedReader getBufferedReader(String resourceName) throws IOException {
        // The context class loader is tried first, since it can see resources this class's loader
        // cannot; this class's own loader covers threads that have none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ResourceUtils.class.getClassLoader();
        }
        // The name is resolved from the classpath root, without a leading slash.
        InputStream stream = loader.getResourceAsStream(resourceName);
        if (stream == null) {
            throw new FileNotFoundException("classpath resource not found: " + resourceName);
        }
        // The caller owns the reader and must close it; closing it also closes the stream.
        return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }
}
