/*
 * Base for export tasks run as Callables; each holds its element configuration, a temporary path
 * and a security context. call installs that context on the running thread, runs the subclass's
 * export and then resets the context, so export runs under the supplied context even on a pool
 * thread.
 */
package pl.dormezo.mpp.snapshot.job.exp;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

public abstract class ExportJob implements Callable<Path> {
    protected ElementConfiguration elementConfiguration;
    protected Path tmpPath;
    protected SecurityContext securityContext;


    public ExportJob(ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext securityContext) {
        this.elementConfiguration = elementConfiguration;
        this.tmpPath = tmpPath;
        this.securityContext = securityContext;
    }

    public abstract Path export();

    @Override
    public Path call() throws Exception {
        try {
            SecurityHelper.setSecurityContext(securityContext);
            return export();
        } finally {
            SecurityHelper.resetSecurityContext();
        }
    }
}
