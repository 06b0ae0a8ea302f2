/*
 * Holds one shared instance of each mapper interface as a public constant, so callers read these
 * fields instead of creating mappers themselves. Mappers.getMapper finds each implementation class
 * by the interface name with an Impl suffix. All twelve instances are created when this class is
 * first initialized, and a lookup failure there stops the class from initializing.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.factory.Mappers;

public final class MappersProvider {

  public static final RegionMapper REGION_MAPPER = Mappers.getMapper(RegionMapper.class);

  public static final RegionVersionMapper REGION_VERSION_MAPPER = Mappers.getMapper(RegionVersionMapper.class);

  public static final RegionVersionScheduleMapper REGION_VERSION_SCHEDULE_MAPPER = Mappers.getMapper(RegionVersionScheduleMapper.class);

  public static final ParameterFilterMapper PARAMETER_FILTER_MAPPER = Mappers.getMapper(ParameterFilterMapper.class);

  public static final CategoryMapper CATEGORY_MAPPER = Mappers.getMapper(CategoryMapper.class);

  public static final ConfigParamsMapper CONFIG_PARAMS_MAPPER = Mappers.getMapper(ConfigParamsMapper.class);

  public static final DomainReferenceMapper DOMAIN_REFERENCE_MAPPER = Mappers.getMapper(DomainReferenceMapper.class);

  public static final LicenseMapper LICENSE_MAPPER = Mappers.getMapper(LicenseMapper.class);

  public static final WorkSessionElementMapper WORK_SESSION_ELEMENT_MAPPER = Mappers.getMapper(WorkSessionElementMapper.class);

  public static final ExpParameterDtoMapper EXP_PARAMETER_DTO_MAPPER = Mappers.getMapper(ExpParameterDtoMapper.class);

  public static final InputLevelMapper INPUT_LEVEL_MAPPER = Mappers.getMapper(InputLevelMapper.class);

  public static final OuputLevelMapper OUPUT_LEVEL_MAPPER = Mappers.getMapper(OuputLevelMapper.class);

  /**
   * Throwing here blocks instantiation even through reflection, since the class only holds
   * constants.
   */
  private MappersProvider() {
    throw new UnsupportedOperationException();
  }
}
