/*
 * Converts parameter definitions between the full ParameterDto and the reduced ExpParameterDto in
 * both directions. toExpParam flattens the region to its code, converts input and output levels
 * element by element through the protected helpers, and turns categories into their names.
 * toBasicParam goes back with a new RegionDto holding only the code and CategoryDto objects
 * holding only names, and it does not carry input or output levels over. Both methods return null
 * for null input and otherwise build a new object.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ExpInputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ExpOutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ExpParameterDto;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

public class ExpParameterDtoMapperImpl implements ExpParameterDtoMapper {

    /**
     * A round trip through toExpParam and then toBasicParam keeps code, label, flags, queries,
     * data source and refresh settings. It does not keep the level lists, and the region comes
     * back holding only its code.
     */
    public ExpParameterDto toExpParam(ParameterDto dto) {
        if ( dto == null ) {
            return null;
        }

        ExpParameterDto expParameterDto = new ExpParameterDto();

        // dtoRegionCode gives null when the region or its code is missing, so a parameter without
        // a region does not throw here.
        expParameterDto.setRegion( dtoRegionCode( dto ) );
        expParameterDto.setCode( dto.getCode() );
        expParameterDto.setLabel( dto.getLabel() );
        expParameterDto.setDescription( dto.getDescription() );
        expParameterDto.setInputLevels( inputLevelDtoListToExpInputLevelDtoList( dto.getInputLevels() ) );
        expParameterDto.setOutputLevels( outputLevelDtoListToExpOutputLevelDtoList( dto.getOutputLevels() ) );
        // categoryDtoToName streams the list directly, so a ParameterDto with null categories
        // makes this call throw a NullPointerException.
        expParameterDto.setCategories( categoryDtoToName( dto.getCategories() ) );
        expParameterDto.setNullable( dto.isNullable() );
        expParameterDto.setCacheable( dto.isCacheable() );
        expParameterDto.setSort( dto.getSort() );
        expParameterDto.setSlave( dto.isSlave() );
        expParameterDto.setMasterName( dto.getMasterName() );
        expParameterDto.setDistinct( dto.isDistinct() );
        expParameterDto.setExternalSource( dto.isExternalSource() );
        expParameterDto.setExternalInMemQuery( dto.getExternalInMemQuery() );
        expParameterDto.setExternalNonMemQuery( dto.getExternalNonMemQuery() );
        expParameterDto.setExternalDataSource( dto.getExternalDataSource() );
        expParameterDto.setAutoRefresh( dto.isAutoRefresh() );
        expParameterDto.setAutoRefreshPeriod( dto.getAutoRefreshPeriod() );

        return expParameterDto;
    }

    public ParameterDto toBasicParam(ExpParameterDto dto) {
        if ( dto == null ) {
            return null;
        }

        ParameterDto parameterDto = new ParameterDto();

        // expParameterDtoToRegionDto builds a RegionDto even when the region string is null, so
        // the result always has a region object, possibly with a null code.
        parameterDto.setRegion( expParameterDtoToRegionDto( dto ) );
        parameterDto.setCode( dto.getCode() );
        parameterDto.setLabel( dto.getLabel() );
        parameterDto.setDescription( dto.getDescription() );
        // Each category comes back with only its name, and a null name list throws inside
        // categoryNamesToCategoryDto.
        parameterDto.setCategories( categoryNamesToCategoryDto( dto.getCategories() ) );
        parameterDto.setNullable( dto.isNullable() );
        parameterDto.setCacheable( dto.isCacheable() );
        parameterDto.setSort( dto.getSort() );
        parameterDto.setMasterName( dto.getMasterName() );
        parameterDto.setSlave( dto.isSlave() );
        parameterDto.setDistinct( dto.isDistinct() );
        parameterDto.setExternalInMemQuery( dto.getExternalInMemQuery() );
        parameterDto.setExternalNonMemQuery( dto.getExternalNonMemQuery() );
        parameterDto.setExternalSource( dto.isExternalSource() );
        parameterDto.setAutoRefresh( dto.isAutoRefresh() );
        parameterDto.setExternalDataSource( dto.getExternalDataSource() );
        parameterDto.setAutoRefreshPeriod( dto.getAutoRefreshPeriod() );

        return parameterDto;
    }

    /**
     * Walks from the parameter to its region and then to the region's code, checking for null at
     * each step and returning null at the first missing link.
     */
    private String dtoRegionCode(ParameterDto parameterDto) {
        if ( parameterDto == null ) {
            return null;
        }
        RegionDto region = parameterDto.getRegion();
        if ( region == null ) {
            return null;
        }
        String code = region.getCode();
        if ( code == null ) {
            return null;
        }
        return code;
    }

    /**
     * Copies the nine level properties, from code to the reverse-matcher flag; a null level maps
     * to null.
     */
    protected ExpInputLevelDto inputLevelDtoToExpInputLevelDto(InputLevelDto inputLevelDto) {
        if ( inputLevelDto == null ) {
            return null;
        }

        ExpInputLevelDto expInputLevelDto = new ExpInputLevelDto();

        expInputLevelDto.setCode( inputLevelDto.getCode() );
        expInputLevelDto.setLabel( inputLevelDto.getLabel() );
        expInputLevelDto.setType( inputLevelDto.getType() );
        expInputLevelDto.setForeignKey( inputLevelDto.getForeignKey() );
        expInputLevelDto.setMatcher( inputLevelDto.getMatcher() );
        expInputLevelDto.setLevelCreator( inputLevelDto.getLevelCreator() );
        expInputLevelDto.setProperty( inputLevelDto.getProperty() );
        expInputLevelDto.setUnion( inputLevelDto.isUnion() );
        expInputLevelDto.setReverseMatcher( inputLevelDto.isReverseMatcher() );

        return expInputLevelDto;
    }

    /**
     * Keeps list size and order, and maps null elements to null entries; a null list gives null,
     * so inputLevels ends up null rather than empty.
     */
    protected List<ExpInputLevelDto> inputLevelDtoListToExpInputLevelDtoList(List<InputLevelDto> list) {
        if ( list == null ) {
            return null;
        }

        List<ExpInputLevelDto> list1 = new ArrayList<>( list.size() );
        for ( InputLevelDto inputLevelDto : list ) {
            list1.add( inputLevelDtoToExpInputLevelDto( inputLevelDto ) );
        }

        return list1;
    }

    /**
     * Copies code, label, type, foreign key and the array and external flags; a null level maps to
     * null.
     */
    protected ExpOutputLevelDto outputLevelDtoToExpOutputLevelDto(OutputLevelDto outputLevelDto) {
        if ( outputLevelDto == null ) {
            return null;
        }

        ExpOutputLevelDto expOutputLevelDto = new ExpOutputLevelDto();

        expOutputLevelDto.setCode( outputLevelDto.getCode() );
        expOutputLevelDto.setLabel( outputLevelDto.getLabel() );
        expOutputLevelDto.setType( outputLevelDto.getType() );
        expOutputLevelDto.setForeignKey( outputLevelDto.getForeignKey() );
        expOutputLevelDto.setArray( outputLevelDto.isArray() );
        expOutputLevelDto.setExternal( outputLevelDto.isExternal() );

        return expOutputLevelDto;
    }

    /**
     * Same shape as the input-level list helper: a null list gives null, order is kept, and null
     * elements stay null.
     */
    protected List<ExpOutputLevelDto> outputLevelDtoListToExpOutputLevelDtoList(List<OutputLevelDto> list) {
        if ( list == null ) {
            return null;
        }

        List<ExpOutputLevelDto> list1 = new ArrayList<>( list.size() );
        for ( OutputLevelDto outputLevelDto : list ) {
            list1.add( outputLevelDtoToExpOutputLevelDto( outputLevelDto ) );
        }

        return list1;
    }

    /**
     * Wraps the flat region code in a fresh RegionDto whose other fields keep constructor
     * defaults, e.g. region "R1" gives a RegionDto with code "R1".
     */
    protected RegionDto expParameterDtoToRegionDto(ExpParameterDto expParameterDto) {
        if ( expParameterDto == null ) {
            return null;
        }

        RegionDto regionDto = new RegionDto();

        regionDto.setCode( expParameterDto.getRegion() );

        return regionDto;
    }
}
