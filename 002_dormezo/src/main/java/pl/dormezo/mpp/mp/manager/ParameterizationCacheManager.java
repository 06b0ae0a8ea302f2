/*
 * Contract for a cache manager exposing per-sid sessions and its code groups; ParamCacheManager
 * implements it with ParameterGroup.
 */
package pl.dormezo.mpp.mp.manager;

import java.util.List;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.manager.group.CodeGroup;
import pl.dormezo.mpp.mp.manager.group.GroupElement;

public interface ParameterizationCacheManager<T extends CodeGroup<? extends GroupElement>> {
    @NotNull
    Session getSession(int sid);

    @NotNull
    List<T> getCodeGroups();
}
