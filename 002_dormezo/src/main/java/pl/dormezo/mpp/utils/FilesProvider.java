/*
 * Supplies files written into a given temporary directory, returns their names relative to it, and
 * can be cancelled.
 */
package pl.dormezo.mpp.utils;

import java.util.List;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public interface FilesProvider {
    List<String> getFilenames(String tempFilesPath);
    void cancel();
    void setProcessProgressListener(ProcessProgressListener listener);
}
