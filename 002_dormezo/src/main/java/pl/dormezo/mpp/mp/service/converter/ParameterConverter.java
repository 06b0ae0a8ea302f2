/*
 * Converts parameters between domain model and dto, including input and output levels, categories
 * and region data. toModel copies scalar settings, converts levels through
 * ParameterLevelConverter, sets up level ordering, adds categories and loads the region version by
 * id through the injected dao; toDto mirrors this and also fills id, digest, head, session id and
 * region.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.domain.mp.InputLevel;
import pl.dormezo.mpp.domain.mp.OutputLevel;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

@Component
public class ParameterConverter extends AbstractModelConverter<Parameter, ParameterDto> {
    /**
     * The helper converters are created with this instance rather than injected; only the dao
     * below comes from Spring.
     */
    private ParameterLevelConverter levelConverter = new ParameterLevelConverter();
    private CategoryConverter categoryConverter = new CategoryConverter();
    private RegionConverter regionConverter = new RegionConverter();
    private RegionVersionConverter regionVersionConverter = new RegionVersionConverter();

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Override
    public Parameter toModel(ParameterDto dto) {
        Parameter p = new Parameter();
        // The dto's code becomes the model's name, and toDto maps the name back to code the same
        // way.
        p.setName(dto.getCode());
        p.setLabel(dto.getLabel());
        p.setDescription(dto.getDescription());
        p.setSort(dto.getSort());
        p.setNullable(dto.isNullable());
        p.setCacheable(dto.isCacheable());
        p.setArchive(dto.isArchive());
        p.setLastUpdate(dto.getLastUpdate());
        // The digest is always cleared on the way in, even when the dto carries one; toDto does
        // copy it out.
        p.setDigest(null);
        p.setSlave(dto.isSlave());
        p.setMasterName(dto.getMasterName());
        p.setDistinct(dto.isDistinct());
        p.setExternalSource(dto.isExternalSource());
        p.setExternalInMemQuery(dto.getExternalInMemQuery());
        p.setExternalNonMemQuery(dto.getExternalNonMemQuery());
        p.setExternalDataSource(dto.getExternalDataSource());
        p.setAutoRefresh(dto.isAutoRefresh());
        p.setAutoRefreshPeriod(dto.getAutoRefreshPeriod());

        // Null level lists add no levels, but the category list below has no such check and must
        // not be null.
        if (dto.getInputLevels() != null) {
            for (InputLevelDto level : dto.getInputLevels()) {
                p.addInputLevel(levelConverter.toInputLevel(level));
            }
        }

        if (dto.getOutputLevels() != null) {
            for (OutputLevelDto level : dto.getOutputLevels()) {
                p.addOutputLevel(levelConverter.toOutputLevel(level));
            }
        }

        // Ordering is set up only after both level lists are filled, so it sees the complete set
        // of levels.
        p.setupLevelOrdering();

        for (CategoryDto cat : dto.getCategories()) {
            p.addCategory(categoryConverter.toSimpleModel(cat));
        }

        RegionVersionDto rv = dto.getRegionVersion();
        if (rv != null) {
            // A region version without an id is ignored, leaving the parameter without one rather
            // than calling the dao with null.
            if (rv.getId() != null)
                p.setRegionVersion(regionVersionDao.findOne(rv.getId()));
        }

        return p;
    }

    @Override
    public ParameterDto toDto(Parameter model) {
        ParameterDto dto = new ParameterDto();

        // Id, head and session id are written to the dto, but toModel reads none of them back.
        dto.setId(model.getId());
        dto.setCode(model.getName());
        dto.setLabel(model.getLabel());
        dto.setDescription(model.getDescription());
        dto.setSort(model.getSort());
        dto.setNullable(model.isNullable());
        dto.setCacheable(model.isCacheable());
        dto.setArchive(model.isArchive());
        dto.setLastUpdate(model.getLastUpdate());
        dto.setDigest(model.getDigest());
        dto.setHead(model.isHead());
        dto.setSessionId(model.getWorkSessionId());
        dto.setSlave(model.isSlave());
        dto.setMasterName(model.getMasterName());
        dto.setDistinct(model.isDistinct());
        dto.setExternalSource(model.isExternalSource());
        dto.setExternalInMemQuery(model.getExternalInMemQuery());
        dto.setExternalNonMemQuery(model.getExternalNonMemQuery());
        dto.setExternalDataSource(model.getExternalDataSource());
        dto.setAutoRefresh(model.isAutoRefresh());
        dto.setAutoRefreshPeriod(model.getAutoRefreshPeriod());


        RegionVersion ver = model.getRegionVersion();
        if (ver != null) {
            dto.setRegionVersion(regionVersionConverter.toDto(ver));
            // The region comes from the region version; without one the dto has neither.
            dto.setRegion(regionConverter.toDto(ver.getRegion()));
        }

        // Levels are converted in the order the model returns them.
        for (InputLevel level : model.getInputParameterLevels()) {
            dto.addInputLevel(levelConverter.toInputLevelDto(level));
        }

        for (OutputLevel level : model.getOutputParameterLevels()) {
            dto.addOutputLevel(levelConverter.toOutputLevelDto(level));
        }

        for (Category cat : model.getCategories()) {
            dto.addCategory(categoryConverter.toDto(cat));
        }

        return dto;
    }
}
