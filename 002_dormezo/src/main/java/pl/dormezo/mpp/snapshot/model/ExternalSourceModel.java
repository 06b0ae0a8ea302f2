/*
 * Mutable bean describing an external data source setting. It holds the source name, an
 * auto-refresh flag with its period, and two query strings, and equality, hash and toString all
 * cover the five fields.
 */
package pl.dormezo.mpp.snapshot.model;

/**
 * POJO class for holding external source data.
 */
public class ExternalSourceModel {

	private String externalDataSource;
	private boolean autoRefresh;
	/**
	 * Kept as a string; no parsing or format check happens here.
	 */
	private String autoRefreshPeriod;
	private String externalInMemQuery;
	private String externalNonMemQuery;

	public String getExternalDataSource() {
		return externalDataSource;
	}

	public void setExternalDataSource(String externalDataSource) {
		this.externalDataSource = externalDataSource;
	}

	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public String getAutoRefreshPeriod() {
		return autoRefreshPeriod;
	}

	public void setAutoRefreshPeriod(String autoRefreshPeriod) {
		this.autoRefreshPeriod = autoRefreshPeriod;
	}

	public String getExternalInMemQuery() {
		return externalInMemQuery;
	}

	public void setExternalInMemQuery(String externalInMemQuery) {
		this.externalInMemQuery = externalInMemQuery;
	}

	public String getExternalNonMemQuery() {
		return externalNonMemQuery;
	}

	/**
	 * A null field equals only a null field. Every field takes part, so calling any setter can
	 * change equality.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;

		ExternalSourceModel that = (ExternalSourceModel) object;

		if (autoRefresh != that.autoRefresh) return false;
		if (externalDataSource != null ? !externalDataSource.equals(that.externalDataSource) : that.externalDataSource != null)
			return false;
		if (autoRefreshPeriod != null ? !autoRefreshPeriod.equals(that.autoRefreshPeriod) : that.autoRefreshPeriod != null)
			return false;
		if (externalInMemQuery != null ? !externalInMemQuery.equals(that.externalInMemQuery) : that.externalInMemQuery != null)
			return false;
		return externalNonMemQuery != null ? externalNonMemQuery.equals(that.externalNonMemQuery) : that.externalNonMemQuery == null;
	}

	/**
	 * Uses the usual 31-multiplier chain over the same fields as equals, with 0 for null strings
	 * and 1 or 0 for the flag. Because every field is settable, changing one after the object is
	 * stored in a hash-based collection leaves it under the wrong bucket there.
	 */
	@Override
	public int hashCode() {
		int result = externalDataSource != null ? externalDataSource.hashCode() : 0;
		result = 31 * result + (autoRefresh ? 1 : 0);
		result = 31 * result + (autoRefreshPeriod != null ? autoRefreshPeriod.hashCode() : 0);
		result = 31 * result + (externalInMemQuery != null ? externalInMemQuery.hashCode() : 0);
		result = 31 * result + (externalNonMemQuery != null ? externalNonMemQuery.hashCode() : 0);
		return result;
	}

	/**
	 * Prints every field, including both query texts in full, with string values in single quotes.
	 */
	@Override
	public String toString() {
		return "ExternalSourceModel{" +
				"externalDataSource='" + externalDataSource + '\'' +
				", autoRefresh=" + autoRefresh +
				", autoRefreshPeriod='" + autoRefreshPeriod + '\'' +
				", externalInMemQuery='" + externalInMemQuery + '\'' +
				", externalNonMemQuery='" + externalNonMemQuery + '\'' +
				'}';
	}

	public void setExternalNonMemQuery(String externalNonMemQuery) {
		this.externalNonMemQuery = externalNonMemQuery;
	}
}
