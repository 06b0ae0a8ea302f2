/*
 * Searches for parameters: counting, paged lookup, unpaged lookup in a given region version, and
 * listing the slave parameters of a named master.
 */
package pl.dormezo.mpp.mp.service.search;

import java.util.List;

import org.springframework.data.domain.PageRequest;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;

public interface ParamSearchService
{

	int count(ParamFilter filter);

	List<ParameterDto> find(ParamFilter filter, PageRequest p);

	List<ParameterDto> findAllByVersion(String regionCode, String regionVersionNumber, ParamFilter paramFilter);

	List<ParameterDto> findAllSlaves(String param);
}
