/*
 * Base for superpack steps that read their input from a zip whose path is set with
 * setZipFileFullPath before the step runs. openStepZip unmarshals the step node and then opens the
 * zip. The caller owns the returned ZipFile and must close it.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;

public abstract class AbstractLoadsStepExecutor<T> extends AbstractSuperpackStepExecutor<T> {
    protected String zipFileFullPath;

    public AbstractLoadsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider,progressListener,detailProgressListener);
    }

    public void setZipFileFullPath(String zipFileFullPath) {
        this.zipFileFullPath = zipFileFullPath;
    }

    /**
     * Reads the step node first, so its settings are known even when the zip cannot be opened.
     */
    protected ZipFile openStepZip(Node node, Class<?> clazz) throws JAXBException, IOException {
        nodeToObject(node, clazz);
        return new ZipFile(zipFileFullPath);
    }

    /**
     * ZipFile.size() counts every entry, directories included, so it can exceed the number of
     * files a step processes.
     */
    protected int countEntries(ZipFile zipFile) {
            return zipFile.size();
    }

}
