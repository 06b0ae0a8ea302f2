/*
 * Loads one parameter by id from the repository in a read-only transaction and returns it as a
 * DTO.
 */
package pl.dormezo.mpp.mp.service.parameter;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;

@Component
public class ParameterProvider {

    private final ParameterRepository parameterRepository;

    private final ParameterConverter paramConverter;

    @Autowired
    public ParameterProvider(ParameterRepository parameterRepository, ParameterConverter paramConverter) {
        this.parameterRepository = parameterRepository;
        this.paramConverter = paramConverter;
    }

    @Transactional(readOnly = true)
    public Optional<ParameterDto> getFreshInstance(int pid) {

        // When findOne returns null, the result is an empty Optional and the converter is not
        // called.
        return Optional.ofNullable(parameterRepository.findOne(pid)).map(paramConverter::toDto);
    }
}
