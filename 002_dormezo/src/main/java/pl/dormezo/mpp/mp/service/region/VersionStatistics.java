/*
 * Immutable counts of domain elements, parameters and functions in a version, with a
 * positive-count test for each and a summed total.
 */
package pl.dormezo.mpp.mp.service.region;

public class VersionStatistics
{

	private final long domainElements;
	private final long parameters;
	private final long functions;

	public VersionStatistics(long domainElements, long parameters, long functions)
	{
		this.domainElements = domainElements;
		this.parameters = parameters;
		this.functions = functions;
	}

	public long getDomainElements()
	{
		return domainElements;
	}

	public long getParameters()
	{
		return parameters;
	}

	public long getFunctions()
	{
		return functions;
	}

	/**
	 * Goes through getTotal: counts 0, 0, 3 give a total of 3 and true; all zeros give false.
	 */
	public boolean hasElements()
	{
		return getTotal() > 0;
	}
	
	public boolean hasDomainElements()
	{
		return domainElements > 0;
	}
	
	public boolean hasParameters()
	{
		return parameters > 0;
	}

	public boolean hasFunctions()
	{
		return functions > 0;
	}

	public long getTotal()
	{
		return domainElements + parameters + functions;
	}
}
