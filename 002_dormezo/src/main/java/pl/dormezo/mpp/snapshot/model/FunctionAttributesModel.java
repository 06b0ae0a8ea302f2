/*
 * Immutable holder pairing a function's argument models with its category names. The lists are
 * stored as passed, so the caller's later changes to them show through.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.List;

public final class FunctionAttributesModel {

	private final List<FunctionArgumentModel> arguments;
	private final List<String> categories;

	public FunctionAttributesModel(List<FunctionArgumentModel> arguments, List<String> categories) {
		this.arguments = arguments;
		this.categories = categories;
	}

	public List<FunctionArgumentModel> getArguments() {
		return arguments;
	}

	public List<String> getCategories() {
		return categories;
	}
}
