/*
 * Searches for functions: counting and paged lookup on the current view, the same pair run with
 * the user's work session bound, and an unpaged lookup in a given region version.
 */
package pl.dormezo.mpp.mp.service.search;

import java.util.List;

import org.springframework.data.domain.PageRequest;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;

public interface FunctionSearchService
{

	int count(FunctionFilter filter);

	List<FunctionDto> find(FunctionFilter filter, PageRequest pageRequest);

	int countWithSessionBound(FunctionFilter filter);

	List<FunctionDto> findWithSessionBound(FunctionFilter filter, PageRequest pageRequest);

	List<FunctionDto> findAllByVersion(String regionCode, String regionVersionNumber, FunctionFilter filter);
}
