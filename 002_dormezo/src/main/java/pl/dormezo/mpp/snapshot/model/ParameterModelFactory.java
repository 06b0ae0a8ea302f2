/*
 * Converts parameter definitions between the service-layer ParameterDto and the snapshot
 * ParameterModel, in both directions. The static create methods build a model from a DTO, with its
 * input and output levels, category names and optional external source, and they need no services.
 * The instance create methods go the other way and are the only path that uses the injected
 * services. Category names are resolved through the category service, and when region info is
 * given, the region and its version are fetched through a RegionHelper. Nested levels are
 * converted by separate private methods for each direction.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.region.RegionService;

public class ParameterModelFactory {
    /**
     * Needed only by the instance create when the model lists categories; it may be null
     * otherwise, and getCategories throws if it is null when it is needed.
     */
    private CategoryManagementService categoryService;
    /**
     * Built in the constructor around the region service and used only when region info is passed
     * to create.
     */
    private RegionHelper regionHelper;

    public ParameterModelFactory(final RegionService regionService, final CategoryManagementService categoryService) {

        this.categoryService = categoryService;
        regionHelper = new RegionHelper(regionService);
    }

    /**
     * Copies every scalar property, then maps the nested collections. Categories become their
     * names, and levels go through the private create overloads, each keeping source order. The
     * external source stays null unless the DTO's flag is set. The static getCategories is chosen
     * here because the argument holds CategoryDto elements.
     */
    public static ParameterModel create(final ParameterDto dto) {
        final ParameterModel result = new ParameterModel();

        result.setCode(dto.getCode());
        result.setDescription(dto.getDescription());
        result.setNullable(dto.isNullable());
        result.setCacheable(dto.isCacheable());
        result.setDistinct(dto.isDistinct());
        result.setSort(dto.getSort());
        result.setMasterName(dto.getMasterName());
        result.setCategories(getCategories(dto.getCategories()));
        result.setExternalSource(createExternalSource(dto));
        result.setInputLevel(getInputLevels(dto.getInputLevels()));
        result.setOutputLevel(getOutputLevels(dto.getOutputLevels()));
        result.setSlave(dto.isSlave());
        result.setLabel(dto.getLabel());

        return result;
    }

    /**
     * A null result is how a model records that the parameter has no external source;
     * setExternalSourceProperties reads that null back as the DTO flag.
     */
    private static ExternalSourceModel createExternalSource(final ParameterDto dto) {
        if (!dto.isExternalSource()) {
            return null;
        }

        final ExternalSourceModel result = new ExternalSourceModel();

        result.setExternalDataSource(dto.getExternalDataSource());
        result.setAutoRefresh(dto.isAutoRefresh());
        result.setAutoRefreshPeriod(dto.getAutoRefreshPeriod());
        result.setExternalInMemQuery(dto.getExternalInMemQuery());
        result.setExternalNonMemQuery(dto.getExternalNonMemQuery());

        return result;
    }

    private static ParameterInputLevelModel create(final InputLevelDto dto) {
        final ParameterInputLevelModel result = new ParameterInputLevelModel();

        result.setLevelCreator(dto.getLevelCreator());
        result.setProperty(dto.getProperty());
        result.setCode(dto.getCode());
        result.setLabel(dto.getLabel());
        result.setType(dto.getType());
        result.setSource(dto.getSource());
        result.setMatcher(dto.getMatcher());
        result.setReverseMatcher(dto.isReverseMatcher());
        result.setUnion(dto.isUnion());

        return result;
    }

    private static ParameterOutputLevelModel create(final OutputLevelDto dto) {
        final ParameterOutputLevelModel result = new ParameterOutputLevelModel();

        result.setCode(dto.getCode());
        result.setLabel(dto.getLabel());
        result.setType(dto.getType());
        result.setExternal(dto.isExternal());
        result.setArray(dto.isArray());

        return result;
    }

    /**
     * Keeps only each category's name, so turning the model back into a DTO has to resolve
     * categories by name in the instance getCategories.
     */
    private static List<String> getCategories(final Collection<CategoryDto> categories) {
        return categories.stream()
            .map(CategoryDto::getName)
            .collect(Collectors.toList());
    }

    private static List<ParameterInputLevelModel> getInputLevels(final List<InputLevelDto> inputLevels) {
        return inputLevels.stream()
            .map(ParameterModelFactory::create)
            .collect(Collectors.toList());
    }

    private static List<ParameterOutputLevelModel> getOutputLevels(final List<OutputLevelDto> outputLevels) {
        return outputLevels.stream()
            .map(ParameterModelFactory::create)
            .collect(Collectors.toList());
    }

    /**
     * Returns null for a null model. Categories are resolved only when the model's list is
     * non-null, and region lookups run only when regionInfo is non-null, so the services are
     * needed only in those cases. A missing region or region version makes this throw instead of
     * returning a partial DTO.
     */
    public ParameterDto create(final ParameterModel model, final ParFunRegionInfoModel regionInfo) {
        if (model == null) {
            return null;
        }

        final ParameterDto dto = new ParameterDto();

        // Parameter properties
        dto.setCode(model.getCode());
        dto.setDescription(model.getDescription());
        dto.setNullable(model.isNullable());
        dto.setCacheable(model.isCacheable());
        dto.setDistinct(model.isDistinct());
        dto.setSort(model.getSort());
        dto.setMasterName(model.getMasterName());
        dto.setSlave(model.isSlave());
        dto.setLabel(model.getLabel());

        if (model.getCategories() != null) {
            dto.setCategories(getCategories(model.getCategories()));
        }

        setExternalSourceProperties(model, dto);

        addLevels(model, dto);

        if (regionInfo != null) {
            setRegion(regionInfo, dto);
        }

        return dto;
    }

    /**
     * Skips all region lookups, so at most the category service is needed.
     */
    public ParameterDto create(final ParameterModel model) {
        return create(model, null);
    }

    private void setExternalSourceProperties(final ParameterModel model, final ParameterDto dto) {
        final ExternalSourceModel externalSourceModel = model.getExternalSource();
        // When the model has no external source nothing is set, and the DTO's external-source
        // fields keep ParameterDto's defaults.
        if (externalSourceModel != null) {
            dto.setExternalSource(true);
            dto.setExternalDataSource(externalSourceModel.getExternalDataSource());
            dto.setAutoRefresh(externalSourceModel.isAutoRefresh());
            dto.setAutoRefreshPeriod(externalSourceModel.getAutoRefreshPeriod());
            dto.setExternalInMemQuery(externalSourceModel.getExternalInMemQuery());
            dto.setExternalNonMemQuery(externalSourceModel.getExternalNonMemQuery());
        }
    }

    /**
     * Keeps input order and size. Each name the service finds yields the stored category, and any
     * other name yields a new CategoryDto holding only that name. For example, names a and b where
     * only a is known give the stored a followed by a new DTO named b.
     */
    private List<CategoryDto> getCategories(final List<String> categoryCodes) {
        if (categoryService == null) {
            throw new IllegalStateException("category service cannot be null!");
        }

        final List<CategoryDto> categories = new ArrayList<>(categoryCodes.size());
        for (final String categoryCode : categoryCodes) {
            final CategoryDto cat = categoryService.getByName(categoryCode);
            categories.add(cat == null ? createCategory(categoryCode) : cat);
        }
        return categories;
    }

    private CategoryDto createCategory(final String categoryCode) {
        final CategoryDto cat = new CategoryDto();
        cat.setName(categoryCode);
        return cat;
    }

    /**
     * Input and output levels are appended to the DTO in the model's order.
     */
    private void addLevels(final ParameterModel model, final ParameterDto dto) {
        for (final ParameterInputLevelModel modelInputLevel : model.getInputLevel()) {
            dto.addInputLevel(convertInputLevel(modelInputLevel));
        }
        for (final ParameterOutputLevelModel modelOutputLevel : model.getOutputLevel()) {
            dto.addOutputLevel(convertOutputLevel(modelOutputLevel));
        }
    }

    private InputLevelDto convertInputLevel(final ParameterInputLevelModel modelInputLevel) {
        final InputLevelDto inputLevel = new InputLevelDto();
        inputLevel.setCode(modelInputLevel.getCode());
        inputLevel.setLabel(modelInputLevel.getLabel());
        inputLevel.setType(modelInputLevel.getType());
        inputLevel.setLevelCreator(modelInputLevel.getLevelCreator());
        inputLevel.setProperty(modelInputLevel.getProperty());
        inputLevel.setMatcher(modelInputLevel.getMatcher());
        inputLevel.setReverseMatcher(modelInputLevel.isReverseMatcher());
        inputLevel.setUnion(modelInputLevel.isUnion());
        return inputLevel;
    }

    private OutputLevelDto convertOutputLevel(final ParameterOutputLevelModel modelOutputLevel) {
        final OutputLevelDto outputLevel = new OutputLevelDto();
        outputLevel.setCode(modelOutputLevel.getCode());
        outputLevel.setLabel(modelOutputLevel.getLabel());
        outputLevel.setType(modelOutputLevel.getType());
        outputLevel.setExternal(modelOutputLevel.isExternal());
        outputLevel.setArray(modelOutputLevel.isArray());
        return outputLevel;
    }

    /**
     * The region must be fetched first because its id keys the version lookup. getRegionDto throws
     * when the region is missing, so the id is never read from a null region. If the version
     * lookup throws, the exception leaves create and the DTO is never returned.
     */
    private void setRegion(final ParFunRegionInfoModel regionInfo, final ParameterDto parameterDto) {
        if (regionHelper == null) {
            throw new IllegalStateException("region service cannot be null!");
        }

        final String regionCode = regionInfo.getRegionCode();
        final String profileCode = regionInfo.getProfileCode();
        final String versionNumber = regionInfo.getVersionNumber();

        final RegionDto region = regionHelper.getRegionDto(regionCode, profileCode);
        parameterDto.setRegion(region);
        parameterDto.setRegionVersion(regionHelper.getRegionVersionDto(regionCode, profileCode, versionNumber, region.getId()));
    }
}
