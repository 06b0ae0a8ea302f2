/*
 * Base class for in-memory pagination: getPage clamps the request's offset and size to the list
 * length and returns a subList view of that range.
 */
package pl.dormezo.mpp.mp.service.search;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;

public abstract class AbstractInMemorySearch
{
	public final Logger log = LoggerFactory.getLogger(getClass());

	private int getBeginIndex(int offset, int totalCount)
	{
		return Math.min(offset, totalCount);
	}

	private int getEndIndex(int beginOffset, int pageSize, int totalCount)
	{
		return Math.min(beginOffset + pageSize, totalCount);
	}
	
	/**
	 * Clamping keeps subList in bounds: for 25 items, offset 20 and size 10 give [20, 25], while
	 * offset 30 gives [25, 25], an empty view.
	 */
	public <E> List<E> getPage(List<E> list, PageRequest page)
	{
		int fromIndex = getBeginIndex(page.getOffset(), list.size());
		int toIndex   = getEndIndex(fromIndex, page.getPageSize(), list.size());
		log.trace("returning view: [{}, {}]", fromIndex, toIndex);
		return list.subList(fromIndex, toIndex);
	}
}
