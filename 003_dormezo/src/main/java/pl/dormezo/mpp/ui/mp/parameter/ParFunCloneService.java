/*
 * Clone windows use this contract: isDuplicate checks a proposed code, and saveClone stores the
 * element while reporting progress.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

// TODO raczej Cloneable
public interface ParFunCloneService {

    boolean isDuplicate(String code);

    void saveClone(Trackable element, ProcessProgressListener processListener);

}
