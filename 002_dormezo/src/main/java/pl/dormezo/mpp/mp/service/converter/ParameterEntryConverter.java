package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;

/**
 * Converter responsible for conversion between parameter entry &lt;-&gt; dto
 * <p/>
 */
public class ParameterEntryConverter extends AbstractModelConverter<ParameterEntry, ParameterEntryDto> {

    @Override
    public ParameterEntryDto toDto(ParameterEntry model) {
        // Only the id and the level values are passed to the dto.
        return new ParameterEntryDto(model.getId(), model.getLevelValues());
    }
}
