package pl.dormezo.mpp.mp.service.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps DTOs that take input data of any type to {@link PersistentAction} that
 * is a JPA entity and stores the input in a serialized form within a String field.
 */
class PersistentActionMapper {

  private static final Logger LOG = LoggerFactory.getLogger(PersistentActionMapper.class);

  private ObjectMapper mapper;

  PersistentActionMapper() {
    mapper = new ObjectMapper();
  }

  <T> PersistentAction mapFromDto(PeriodicActionDto<T> periodicActionDto) {
    PersistentAction persistentAction = mapBasicAction(periodicActionDto);
    persistentAction.setInitialDelay(periodicActionDto.getInitialDelay());
    persistentAction.setPeriod(periodicActionDto.getPeriod());
    persistentAction.setFixedRate(periodicActionDto.isFixedRate());
    return persistentAction;
  }

  <T> PersistentAction mapFromDto(CronActionDto<T> cronActionDto) {
    PersistentAction persistentAction = mapBasicAction(cronActionDto);
    persistentAction.setCron(cronActionDto.getCron());
    persistentAction.setTimeZoneId(cronActionDto.getTimeZoneId());
    return persistentAction;
  }

  /**
   * This method can be used only for PeriodicActionDto and CronActionDto as it
   * resolves their specializations internally.
   */
  @SuppressWarnings("unchecked") // only type-safe casts are made
  <T> PersistentAction mapFromDto(BasicActionDto<T> basicActionDto) {
    // Exact class equality, not instanceof, so a subclass of PeriodicActionDto or CronActionDto is
    // rejected with IllegalArgumentException.
    if (basicActionDto.getClass() == PeriodicActionDto.class) {
      return mapFromDto((PeriodicActionDto<T>) basicActionDto);
    }
    if (basicActionDto.getClass() == CronActionDto.class) {
      return mapFromDto((CronActionDto<T>) basicActionDto);
    }
    String errorMsg = "Unknown type of periodic action Dto: "
        + basicActionDto.getClass().getSimpleName();
    throw new IllegalArgumentException(errorMsg);
  }

  /**
   * Create DTO based on provided stored action entity. Input class is required
   * so that Jackson knows what is the class of the input object.
   * @param persistentAction Action entity
   * @param inputClass Class of input data of the action
   * @return Built action dto. This object will be an instance of one of
   * {@link PeriodicActionDto} or {@link CronActionDto}.
   */
  <T> BasicActionDto<T> mapToDto(PersistentAction persistentAction, Class<T> inputClass) {
    BasicActionDto<T> basicActionDto;

    String cron = persistentAction.getCron();
    String action = persistentAction.getAction();
    T input = readInputFromString(persistentAction.getInput(), inputClass);
    boolean endOnSuccess = persistentAction.shouldEndOnSuccess();

    // The stored cron alone picks the DTO kind: a non-null cron gives a CronActionDto, and
    // anything else is rebuilt as periodic from delay, period and fixedRate.
    if (cron != null) {
      basicActionDto = new CronActionDto.CronActionDtoBuilder<>(action, input, endOnSuccess, cron,
          persistentAction.getTimeZoneId()).build();
    } else {
      basicActionDto = new PeriodicActionDto.PeriodicActionDtoBuilder<>(action, input, endOnSuccess,
          persistentAction.getInitialDelay(), persistentAction.getPeriod(),
          persistentAction.isFixedRate()).build();
    }
    // The builders take only the action, input, endOnSuccess and schedule fields, so the id,
    // dates, limits and execution count are copied from the entity afterwards.
    copyProperties(persistentAction, basicActionDto);
    return basicActionDto;
  }

  private <T> T readInputFromString(String input, Class<T> inputClass) {
    // A null input is stored as a null column by mapBasicAction, so it reads back as null rather
    // than going through Jackson.
    if (input == null) {
      return null;
    }
    try {
      return mapper.readValue(input, inputClass);
    } catch (IOException e) {
      String errorMsg = "Problem encountered during reading persistent action from String.";
      LOG.error(errorMsg);
      throw new PersistentExecutorException(errorMsg, e);
    }
  }

  private <T> void copyProperties(PersistentAction from, BasicActionDto<T> to) {
    to.setId(from.getId());
    to.setCreated(from.getCreated());
    to.setLastExecuted(from.getLastExecuted());
    to.setLastCompleted(from.getLastCompleted());
    to.setMaxTries(from.getMaxTries());
    to.setTryUntil(from.getTryUntil());
    to.setExecutionCount(from.getExecutionCount());
  }

  /**
   * Copies the id too, so a DTO that came from the database maps back to an entity carrying the
   * same id.
   */
  private <T> PersistentAction mapBasicAction(BasicActionDto<T> basicActionDto) {
    PersistentAction persistentAction = new PersistentAction();
    persistentAction.setId(basicActionDto.getId());
    persistentAction.setCreated(basicActionDto.getCreated());
    persistentAction.setLastExecuted(basicActionDto.getLastExecuted());
    persistentAction.setLastCompleted(basicActionDto.getLastCompleted());
    persistentAction.setAction(basicActionDto.getAction());

    T input = basicActionDto.getInput();
    // A null input leaves the entity's input field unset instead of serializing it to JSON.
    if (input != null) {
      try {
        persistentAction.setInput(mapper.writeValueAsString(input));
      } catch (JsonProcessingException e) {
        String errorMsg = "Problem encountered during converting persistent action input data to "
            + "String.";
        LOG.error(errorMsg);
        throw new PersistentExecutorException(errorMsg, e);
      }
    }
    persistentAction.setEndOnSuccess(basicActionDto.isEndOnSuccess());

    persistentAction.setMaxTries(basicActionDto.getMaxTries());
    persistentAction.setTryUntil(basicActionDto.getTryUntil());
    persistentAction.setExecutionCount(basicActionDto.getExecutionCount());
    return persistentAction;
  }
}
