/*
 * PageRequest addressed by raw item offset instead of page number: the superclass gets page 0 and
 * the size, getOffset returns the stored offset, and getPageNumber throws.
 */
package pl.dormezo.mpp.mp.service.search;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class OffsetPageRequest extends PageRequest
{

	private int offset;

	public OffsetPageRequest(int offset, int size, Sort.Direction direction, String... properties)
	{
		super(0, size, direction, properties);
		this.offset = offset;
	}

	public OffsetPageRequest(int offset, int size)
	{
		super(0, size);
		this.offset = offset;
	}

	@Override
	public int getPageNumber()
	{
		// A page number has no meaning when the offset need not be a multiple of the size, for
		// example offset 5 with size 10.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOffset()
	{
		return offset;
	}

	@Override
	public String toString()
	{
		return "OffsetPageRequest{" +
				"offset=" + offset +
				",size=" + getPageSize() + "" +
				']';
	}
}
