/*
 * Receives a notification as each file or step starts, optionally with the total count.
 */
package pl.dormezo.mpp.imports;

public interface ProgressListener {

    void nextFile(String filename);
    
    void nextFile(String filename, int totalFiles);
    
}
