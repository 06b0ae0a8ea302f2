/*
 * Starts a global search under a job id chosen by the caller and reports to one or many listeners;
 * the returned future tracks that search.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;
import java.util.concurrent.Future;

import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;

public interface GlobalSearcher {

    Future<Void> search(int globalSearchJobId,
                        GlobalSearchConfiguration globalSearchConfiguration,
                        GlobalSearchListener listener);

    Future<Void> search(int globalSearchJobId,
                        GlobalSearchConfiguration globalSearchConfiguration,
                        Collection<GlobalSearchListener> listeners);


}
