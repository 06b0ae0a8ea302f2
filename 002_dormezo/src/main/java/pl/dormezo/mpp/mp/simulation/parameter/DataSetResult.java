/*
 * Result of one data set: its name plus an insertion-ordered map from each sample to the value
 * computed for it. The map is filled only from within the package through put and is read through
 * several live views.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataSetResult {
	private String dataSetName;
	
	/**
	 * LinkedHashMap keeps samples in the order they were put; getArguments, getValues and
	 * getValuesMap return views of this same map, not copies.
	 */
	private Map<Object, Object> values = new LinkedHashMap<Object, Object>();
	
	public Object getValue(Object argument) {
		return values.get(argument);
	}
	
	public Set<Object> getArguments() {
		return values.keySet();
	}
	
	public Collection<Object> getValues() {
		return values.values();
	}

	public Map<Object, Object> getValuesMap() {
		return values;
	}
	
	public int size() {
		return values.size();
	}

	public String getName() {
		return dataSetName;
	}

	public void setName(String name) {
		this.dataSetName = name;
	}
	
	/**
	 * Package-private, so only classes in this package fill it; a repeated sample replaces the
	 * earlier value and returns it.
	 */
	Object put(Object argument, Object value) {
		return values.put(argument, value);
	}
}
