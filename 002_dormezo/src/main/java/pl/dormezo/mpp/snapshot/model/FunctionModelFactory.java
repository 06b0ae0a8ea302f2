/*
 * Converts functions between FunctionDto and the snapshot FunctionModel. The static create reads
 * code, implementation and category names from a DTO and needs no services. The instance create
 * goes the other way and needs the category service and, when region info is given, a RegionHelper
 * built from the region service. An instance made with the no-argument constructor has neither, so
 * its DTO-building methods throw IllegalStateException.
 */
package pl.dormezo.mpp.snapshot.model;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.region.RegionService;

public class FunctionModelFactory {

	private CategoryManagementService categoryService;
	private RegionHelper regionHelper;

	public FunctionModelFactory() {
	}

	public FunctionModelFactory(RegionService regionService, CategoryManagementService categoryService) {
		this.categoryService = categoryService;
		this.regionHelper = new RegionHelper(regionService);
	}

	public static FunctionModel create(FunctionDto functionDto) {
		FunctionModel model = new FunctionModel();
		model.setCode(functionDto.getCode());
		model.setImplementation(functionDto.getImpl());
		model.setCategories(getCategories(functionDto.getCategories()));
		return model;
	}

	/**
	 * Keeps only each category's name, in iteration order, and returns them as an immutable Guava
	 * list.
	 */
	private static List<String> getCategories(Collection<CategoryDto> categories) {
		return FluentIterable.from(categories).transform(new Function<CategoryDto, String>() {
			@Override
			public String apply(CategoryDto input) {
				return input.getName();
			}
		}).toList();
	}

	/**
	 * Categories are resolved before the type is set. The type comes from the implementation, so a
	 * model without one fails with NullPointerException.
	 */
	public FunctionDto create(FunctionModel model, ParFunRegionInfoModel regionInfo) {
		final FunctionDto functionDto = new FunctionDto();
		functionDto.setName(model.getCode());
		functionDto.setImpl(model.getImplementation());
		functionDto.addCategories(getCategories(model.getCategories()));
		functionDto.setType(model.getImplementation().getType());

		if (regionInfo != null) {
			setRegion(regionInfo, functionDto);
		}

		return functionDto;
	}

	/**
	 * Looks up the region by region and profile code, then the region version using that region's
	 * id, so the region lookup must come first.
	 */
	private void setRegion(ParFunRegionInfoModel regionInfo, FunctionDto functionDto) {
		if (regionHelper == null) {
			throw new IllegalStateException("region service cannot be null!");
		}
		String regionCode = regionInfo.getRegionCode();
		String profileCode = regionInfo.getProfileCode();
		String versionNumber = regionInfo.getVersionNumber();
		RegionDto region = regionHelper.getRegionDto(regionCode, profileCode);
		functionDto.setRegion(region);
		functionDto.setRegionVersion(regionHelper.getRegionVersionDto(regionCode, profileCode, versionNumber, region.getId()));
	}

	/**
	 * Builds a DTO without a region or region version.
	 */
	public FunctionDto create(FunctionModel model) {
		return create(model, null);
	}

	/**
	 * The service check comes before the empty check, so even a model with no categories needs a
	 * category service. Names the service does not find become new CategoryDto objects carrying
	 * only the name; the result is an immutable set.
	 */
	private Set<CategoryDto> getCategories(List<String> categories) {
		if (categoryService == null) {
			throw new IllegalStateException("category service cannot be null!");
		}
		if (CollectionUtils.isEmpty(categories)) {
			return Sets.newHashSet();
		}

		return FluentIterable.from(categories).transform(new Function<String, CategoryDto>() {
			@Override
			public CategoryDto apply(String input) {
				CategoryDto cat = categoryService.getByName(input);
				return cat == null ? createCategory(input) : cat;
			}

			private CategoryDto createCategory(String input) {
				CategoryDto categoryDto = new CategoryDto();
				categoryDto.setName(input);
				return categoryDto;
			}
		}).toSet();
	}

}
