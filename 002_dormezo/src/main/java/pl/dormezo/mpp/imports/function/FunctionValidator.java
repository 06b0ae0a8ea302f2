package pl.dormezo.mpp.imports.function;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.tordetra.engine.core.context.ParamContext;
import org.springframework.validation.BindException;

import pl.dormezo.collection.CollectionTools;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.validator.CategoryValidator;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.validation.ParFunValidationUtils;
import pl.dormezo.mpp.utils.validation.ValidationException;

/**
 * Class responsible for validating {@link FunctionDto}.
 * <pre>
 * Available validations are:
 * <ul>
 *     <li>Function code - is it in valid format and syntax?</li>
 *     <li>Function region code (if any) - is there corresponding region?</li>
 *     <li>Function categories - are they found among categories in DB?</li>
 *     <li>Arguments - is there a context argument of proper type and are there no duplicates?</li>
 * </ul>
 * Basically firstly {@code Configuration} must be provided to state which validation are executed(at least one).
 * Then {@code validate} method can be called, which will return messages of failed validations
 * (positive info messages are not included).
 *
 * For syntax of {@code Configuration} class, see it's class JavaDoc(in basic cases it is "fluent").
 * @see FunctionValidator.Configuration
 * </pre>
 */
public class FunctionValidator {

    /**
     * Compared with the context argument's class name. For a top-level class like ParamContext,
     * getName() equals the canonical name, so the two match.
     */
    private static final String CTX_CLASS_NAME = ParamContext.class.getName();

    private RegionService regionService;
    private CategoryManagementService categoryService;


    /**
     * Package-private. Both services are used only by the region and category checks.
     */
    FunctionValidator(RegionService regionService, CategoryManagementService categoryManagementService) {
        this.regionService = regionService;
        this.categoryService = categoryManagementService;
    }

    /**
     * Method for validating function with {@code Configuration} that specifies all available validations.
     * @param function to validate
     * @return {@code ValidationResult} of all validations
     */
    public ValidationResult validate(FunctionDto function) {
        // Turns all four checks on. Region is still skipped when the function has no region code.
        return validate(function, new Configuration().withAllValidations());
    }

    /**
     * Method for validating function with chosen validations configuration.
     * @param function under validation
     * @param configuration specifying which validations to execute
     * @return {@code ValidationResult} of chosen validations(only for these validations that were executed)
     */
    public ValidationResult validate(FunctionDto function, Configuration configuration) {
        // Checks run in a fixed order: code, categories, region, arguments. Each adds at most one
        // message, and only when it fails, so an empty result means every executed check passed. A
        // fresh Configuration with no flags set returns an empty result.
        ValidationResult validationResult = new ValidationResult();
        if (configuration.validateCode()) {
            addInvalidValidationMessage(validationResult, validateCode(function));
        }
        if (configuration.validateCategories()) {
            addInvalidValidationMessage(validationResult, validateCategories(function));
        }
        // A function without a region code passes, because a null code is never looked up.
        if (configuration.validateRegion() && function.getRegionCode() != null) {
            addInvalidValidationMessage(validationResult, validateRegion(function));
        }
        if (configuration.validateArguments()) {
            addInvalidValidationMessage(validationResult, validateArguments(function));
        }
        return validationResult;
    }

    /**
     * INFO messages are dropped so the result holds failures only.
     */
    private void addInvalidValidationMessage(ValidationResult result, ValidationResult.ValidationMessage message) {
        if (message.getType() != ValidationMessageType.INFO) result.addValidationMessage(message);
    }

    private ValidationResult.ValidationMessage validateCode(FunctionDto function) {
        try {
            ParFunValidationUtils.checkCode(function.getCode());
            return ValidationResult.ValidationMessage.info(Messages.message("function.validation.correct.code"));
        } catch (ValidationException e) {
            return ValidationResult.ValidationMessage.error(e.getMessage());
        }
    }

    private ValidationResult.ValidationMessage validateRegion(FunctionDto function) {
        String regionCode = function.getRegionCode();
        RegionDto existingRegion = regionService.getByCode(regionCode);
        if (existingRegion == null) {
            return ValidationResult.ValidationMessage.error(Messages.message("parametrization.functions.import.regionNotFound", function.getCode(), regionCode));
        }
        return ValidationResult.ValidationMessage.info(Messages.message("function.validation.correct.region"));
    }

    private ValidationResult.ValidationMessage validateCategories(FunctionDto function) {
        // Errors from every category are collected before deciding, so one message lists all
        // unknown categories, not just the first. An empty category list passes.
        final BindException errors = new BindException(function, "categories");
        // Active categories are loaded once per call and shared by all category checks.
        CategoryValidator categoryValidator = new CategoryValidator(categoryService.getAllActiveCategories());

        for (CategoryDto categoryDto : function.getCategories()) {
            categoryValidator.validate(categoryDto, errors);
        }

        if (errors.hasErrors()) {
            return ValidationResult.ValidationMessage.error(Messages.message("parametrization.parameters.import.error.paramWithCategoriesNotExistingInDB", categoryValidator.getMessage(errors)));
        }

        return ValidationResult.ValidationMessage.info(Messages.message("function.validation.correct.categories"));
    }

    private ValidationResult.ValidationMessage validateArguments(FunctionDto function) {
        List<FunctionFormalArgumentDto> args = function.getImpl().args();
        // A probe argument. indexOf finds the first argument equal to it under
        // FunctionFormalArgumentDto.equals.
        FunctionFormalArgumentDto ctx = new FunctionFormalArgumentDto(FunctionArgumentDataType.SPECIFIED_CLASS, "ctx");

        int ctxIndex = args.indexOf(ctx);
        if (ctxIndex < 0) {
            return ValidationResult.ValidationMessage.error(Messages.message("parametrization.functions.import.argument.ctx.missing"));
        }

        // Reads back the stored argument so the checks below see its own data type and class name,
        // not the probe's.
        ctx = args.get(ctxIndex);
        // The context argument must be SPECIFIED_CLASS and name exactly ParamContext's class.
        if (ctx.getDataType() != FunctionArgumentDataType.SPECIFIED_CLASS || !ctx.getSpecifiedClassCanonicalName().equals(CTX_CLASS_NAME)) {
            return ValidationResult.ValidationMessage.error(Messages.message("parametrization.functions.import.argument.ctx.wrongType"));
        }

        // Duplicates are checked only once the context argument is valid, so a missing or mistyped
        // context argument is reported alone.
        Set<FunctionFormalArgumentDto> duplicates = CollectionTools.findDuplicatedElements(args);

        if (duplicates.isEmpty()) {
            return ValidationResult.ValidationMessage.info(Messages.message("function.validation.correct.arguments"));
        }

        // Duplicates named a and b give 'a', 'b'.
        String listOfDuplicates = duplicates.stream().map(FunctionFormalArgumentDto::getName)
                                            .collect(Collectors.joining("', '", "'", "'"));
        return ValidationResult.ValidationMessage.error(Messages.message("parametrization.functions.import.argument.duplicates", listOfDuplicates));
    }

    /**
     * Class specifying defined validations to be executed. Syntax for creating validation configuration instance is fluent.
     * <pre>
     * {@code Configuration}'s fluent methods are:
     * <ul>
     *     <li>{@code Configuration withAllValidations()}</li>
     *     <li>{@code Configuration withCode()}</li>
     *     <li>{@code Configuration withCategories()}</li>
     *     <li>{@code Configuration withRegion()}</li>
     *     <li>{@code Configuration withArguments()}</li>
     *     <li>{@code Configuration exceptCode()}</li>
     *     <li>{@code Configuration exceptCategories()}</li>
     *     <li>{@code Configuration exceptRegion()}</li>
     *     <li>{@code Configuration exceptArguments()}</li>
     * </ul>
     * </pre>
     */
    public static class Configuration {
        /**
         * All flags start false. A new Configuration enables nothing until a with... method is
         * called.
         */
        private boolean validateCode;
        private boolean validateCategories;
        private boolean validateRegion;
        private boolean validateArguments;

        /**
         * Later calls override earlier ones. For example, withAllValidations().exceptRegion() runs
         * everything except the region check.
         */
        public Configuration withAllValidations() {
            this.validateCode = true;
            this.validateCategories = true;
            this.validateRegion = true;
            this.validateArguments = true;
            return this;
        }

        public Configuration withCode() {
            this.validateCode = true;
            return this;
        }

        public Configuration withCategories() {
            this.validateCategories = true;
            return this;
        }

        public Configuration withRegion() {
            this.validateRegion = true;
            return this;
        }

        public Configuration withArguments() {
            this.validateArguments = true;
            return this;
        }

        public Configuration exceptCode() {
            this.validateCode = false;
            return this;
        }

        public Configuration exceptCategories() {
            this.validateCategories = false;
            return this;
        }

        public Configuration exceptRegion() {
            this.validateRegion = false;
            return this;
        }

        public Configuration exceptArguments() {
            this.validateArguments = false;
            return this;
        }

        private boolean validateCode() {
            return this.validateCode;
        }

        private boolean validateCategories() {
            return this.validateCategories;
        }

        private boolean validateRegion() {
            return this.validateRegion;
        }

        private boolean validateArguments() {
            return this.validateArguments;
        }

        /**
         * True when at least one check is enabled.
         */
        protected boolean hasValidations() {
            return validateCode || validateCategories || validateRegion || validateArguments;
        }

        @Override
        public String toString() {
            return "validate code: " + validateCode + ", validate categories: " + validateCategories +
                    ", validate region: " + validateRegion + ", validate arguments: " + validateArguments;
        }
    }

}
