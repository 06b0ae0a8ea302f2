/*
 * Supplies the data a filter screen needs: user names, versions, categories used as tags, and the
 * filter serializator.
 */
package pl.dormezo.mpp.ui.filter.data;

import java.util.Collection;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

public interface FilterDataProvider {

    Collection<String> getUsers();

    Set<String> getVersions();

    Collection<CategoryDto> getTags();

    FilterSerializator getFilterSerializator();
}
