/*
 * Checks an imported parameter definition and collects one info or error message per check into a
 * ValidationResult instead of stopping at the first failure. basicValidation runs the code,
 * level-uniqueness, level-definition and category checks. validateForSuperpack adds a region
 * lookup when a region code is set. validate also checks that a slave parameter's master exists,
 * but only when the region check, if run, returned INFO. The master lookup picks one of four
 * repository queries depending on whether a work session is open and whether the parameter has a
 * region.
 */
package pl.dormezo.mpp.imports.parameter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindException;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.imports.ValidationResult.ValidationMessage;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParFunCodeValidator;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.validator.CategoryValidator;
import pl.dormezo.mpp.mp.api.dto.validator.LevelsDefinitionValidator;
import pl.dormezo.mpp.mp.api.dto.validator.LevelsUniqueValidator;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.converter.RegionVersionConverter;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.utils.Messages;

@Component
public class ParameterValidator {

	private final RegionService regionService;
	private final CategoryManagementService categoryService;
	private final ParameterRepository parameterRepository;
	private final WorkSessionService workSessionService;

	private final ParFunCodeValidator codeValidator;
	private final LevelsDefinitionValidator defValidator;
	private final LevelsUniqueValidator levelsUniqueValidator;

	/**
	 * Converts the parameter's region-version DTO into the model type that the region-scoped
	 * master queries take; it is created once in the constructor and reused.
	 */
	private RegionVersionConverter converter;

	@Autowired
	public ParameterValidator(RegionService regionService, CategoryManagementService categoryService, ParameterRepository parameterRepository, WorkSessionService workSessionService) {
		this.regionService = regionService;
		this.categoryService = categoryService;

		this.parameterRepository = parameterRepository;
		this.workSessionService = workSessionService;

		this.codeValidator = new ParFunCodeValidator();
		this.defValidator = new LevelsDefinitionValidator();
		this.levelsUniqueValidator = new LevelsUniqueValidator();

		this.converter = new RegionVersionConverter();
	}

	/**
	 * Each helper returns exactly one message, info or error, so the result always holds these
	 * four messages in this order: code, uniqueness, definition, categories.
	 */
	private ValidationResult basicValidation(ParameterDto parameter) {
		ValidationResult validationResult = new ValidationResult();
		validationResult.addValidationMessage(validateCode(parameter));
		validationResult.addValidationMessage(validateLevelUniqueness(parameter));
		validationResult.addValidationMessage(validateLevelDefinition(parameter));
		validationResult.addValidationMessage(validateCategories(parameter));
		return validationResult;
	}

	/**
	 * Unlike validate, this path never checks the master; the region is only looked up when a
	 * region code is present.
	 */
	public ValidationResult validateForSuperpack(ParameterDto parameter) {
		ValidationResult validate = basicValidation(parameter);
		if (parameter.getRegionCode() != null) {
			validate.addValidationMessage(validateRegion(parameter));
		}
		return validate;
	}

	public ValidationResult validate(ParameterDto parameter) {

		ValidationResult validate = basicValidation(parameter);

		// Starts true so a parameter without a region code still gets its master checked; an ERROR
		// from the region lookup sets it false, so a missing region yields the region error and no
		// master message.
		boolean isValidRegion = true;
		if (parameter.getRegionCode() != null) {
			ValidationMessage validateRegion = validateRegion(parameter);
			validate.addValidationMessage(validateRegion);
			isValidRegion = ValidationMessageType.INFO.equals(validateRegion.getType());
		}
		// The master check applies only to slave parameters that name a master; other parameters
		// get no master message at all.
		if (isValidRegion && parameter.isSlave() && parameter.getMasterName() != null) {
			validate.addValidationMessage(validateMasterPresence(parameter));
		}

		return validate;

	}

	private ValidationMessage validateCode(ParameterDto parameter) {
		// BindException serves only as an error collector for the code validator; when several
		// errors are recorded, only the first one's default message is reported.
		BindException errors = new BindException(parameter.getCode(), "code");
		codeValidator.validate(parameter.getCode(), errors);
		if (errors.hasErrors()) {
			return ValidationMessage.error(errors.getAllErrors().get(0).getDefaultMessage());
		}
		return ValidationMessage.info(Messages.message("parameter.validation.correct.code"));
	}

	private ValidationMessage validateLevelUniqueness(ParameterDto parameter) {
		BindException errors = new BindException(parameter, "parameter");
		levelsUniqueValidator.validate(parameter, errors);
		if (errors.hasErrors()) {
			// The validator's getMessage turns the collected errors into the argument for the
			// duplicated-levels message.
			return ValidationMessage.error(Messages.message("parametrization.parameters.import.error.duplicatedLevels", levelsUniqueValidator.getMessage(errors)));
		}
		return ValidationMessage.info(Messages.message("parameter.validation.correct.level.uniqueness"));
	}

	private ValidationMessage validateLevelDefinition(ParameterDto parameter) {

		BindException errors = new BindException(parameter, "parameter");
		defValidator.validate(parameter, errors);
		if (errors.hasErrors()) {
			// Relies on defValidator rejecting the inputLevels field with the offending level list
			// as the rejected value; the codes of those levels are listed in the error message.
			@SuppressWarnings("unchecked")
			List<InputLevelDto> inputLevelDtos = (List<InputLevelDto>) errors.getFieldError("inputLevels").getRejectedValue();
			return ValidationMessage.error(Messages.message("parametrization.parameters.import.error.noPropertyOrLevelCreator", inputLevelDtos.stream().map(ParameterLevelDto::getCode).collect(Collectors.toList())));
		}
		return ValidationMessage.info(Messages.message("parameter.validation.correct.level.definition"));

	}

	private ValidationMessage validateRegion(ParameterDto parameter) {

		String regionCode = parameter.getRegionCode();
		String profileCode = parameter.getProfileCode();

		// The region is looked up by region code together with the parameter's profile code; a
		// null result means no such region for that profile.
		RegionDto existingRegion = regionService.getByCode(regionCode, profileCode);
		if (existingRegion == null) {
			return ValidationMessage.error(Messages.message("parameter.validation.error.regionNotFound", parameter.getCode(), regionCode));
		}
		return ValidationMessage.info(Messages.message("parameter.validation.correct.region"));
	}

	private ValidationMessage validateCategories(ParameterDto parameter) {
		BindException errors = new BindException(parameter, "parameter");
		// The validator is rebuilt on every call from the currently active categories. Every
		// category of the parameter is checked against the same errors object, so all unknown
		// categories end up in one message. An empty category list yields INFO.
		CategoryValidator categoryValidator = new CategoryValidator(categoryService.getAllActiveCategories());
		for (CategoryDto categoryDto : parameter.getCategories()) {
			categoryValidator.validate(categoryDto, errors);
		}

		if (errors.hasErrors()) {
			return ValidationMessage.error(Messages.message("parametrization.parameters.import.error.paramWithCategoriesNotExistingInDB", categoryValidator.getMessage(errors)));

		}
		return ValidationMessage.info(Messages.message("parameter.validation.correct.categories"));
	}

	private ValidationMessage validateMasterPresence(ParameterDto parameter) {

		// A null session selects the head queries in checkMasterExists; a non-null one makes the
		// lookup consider that session's id.
		WorkSession workSession = workSessionService.getWorkSession(false);

		// The region version is converted only when a region code is present; null selects the
		// region-independent query.
		RegionVersion regionVersion = parameter.getRegionCode() == null ? null : convertRegionVersionDtoToModel(parameter);
		boolean masterExists = checkMasterExists(parameter.getMasterName(), regionVersion, workSession);

		return getMessageForAliasValidation(masterExists, parameter.getMasterName());
	}

	/**
	 * Four cases: no session and no region uses the name-only head query; no session with a region
	 * adds the region version; with a session, the session-aware queries are used, again with or
	 * without the region version.
	 */
	private boolean checkMasterExists(String name, RegionVersion regionVersion, WorkSession workSession) {
		if (workSession == null) {
			if (regionVersion == null) {
				return parameterRepository.isHeadMasterPresent(name);
			}
			return parameterRepository.isHeadMasterPresent(name, regionVersion);
		}
		if (regionVersion == null) {
			return parameterRepository.isMasterPresentConsiderSession(name, workSession.getId());
		}
		return parameterRepository.isMasterPresentConsiderSession(name, regionVersion, workSession.getId());
	}

	/**
	 * A missing master becomes an error naming it; an existing one gives an info message.
	 */
	private ValidationMessage getMessageForAliasValidation(boolean masterExists, String masterName) {
		if (masterExists) {
			return ValidationMessage.info(Messages.message("parameter.validation.correct.alias.master.exists"));
		}
		return ValidationMessage.error(Messages.message("parametrization.parameters.import.error.alias.master.not.found", masterName));
	}

	private RegionVersion convertRegionVersionDtoToModel(ParameterDto parameter) {
		return converter.toModel(parameter.getRegionVersion());
	}

}
