package pl.dormezo.mpp.mp.service.util;

/**
 * Two-level progress callbacks. The head total comes first, then head positions. Each head
 * position may set a subheading total and report subheading positions. processIsFinished ends the
 * run.
 */
public interface ProcessProgressListener {

    /**
     * invoked when the future total count of top level process is played
     *
     * @param total total count of top level process
     */
    void setHeadTotal(int total);

    /**
     * invoked after starting of processing the object (in top level process)
     *
     * @param pos     ordered position of object
     * @param message info about object being processed
     */
    void processHeadPosition(int pos, String message);

    /**
     * invoked when the future total count of subhead process is played
     *
     * @param total total count of second level process
     */
    void setSubheadingTotal(int total);

    /**
     * invoked after starting of processing the object (in sub head process)
     *
     * @param pos     ordered position of object
     * @param message info about object being processed
     */
    void processSubheading(int pos, String message);

    /**
     * invoke when process is finished
     */
    void processIsFinished(String message);
}
