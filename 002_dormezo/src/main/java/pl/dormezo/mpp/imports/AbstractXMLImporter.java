/*
 * Base for XML importers. It supplies a shared logger, logging of critical validation errors and
 * an optional progress listener. When no listener is set, getProgressListener returns a new no-op
 * listener, while updateProgressListener does nothing.
 */
package pl.dormezo.mpp.imports;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractXMLImporter {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractXMLImporter.class);
    private ProgressListener progressListener;

    public void setProgressListener(final ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    protected void presentCriticalErrors(final Set<XMLValidationMessage> criticalErrors) {
        // The guard skips building the joined string when info logging is off.
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info(StringUtils.join(criticalErrors, "\n"));
        }
    }

    protected void show(String msg) {
        LOGGER.info(msg);
    }

    protected ProgressListener getProgressListener() {
        if (progressListener != null) {
            return progressListener;
        } else {
            // A new no-op instance is created on each call.
            return new FakeProgressListener();
        }
    }

    protected void updateProgressListener(final String message, final int howMany) {
        if (progressListener != null) {
            progressListener.nextFile(message, howMany);
        }
    }

}
