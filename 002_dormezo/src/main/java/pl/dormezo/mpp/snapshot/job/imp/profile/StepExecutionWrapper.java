/*
 * Opens a directory stream on a path, runs one chain element over it, and closes the stream when
 * the element returns or throws.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class StepExecutionWrapper {

    public <T> T wrap(Path versionPath, SnapshotProfileImportChainElement<T> importChainElement) throws IOException{
        try ( DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(versionPath)){
            return importChainElement.execute(newDirectoryStream);
        }
    }
}
