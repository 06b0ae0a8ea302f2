/*
 * Validates a FunctionDto by checking only its implementation. Each injected FunctionImplValidator
 * that supports the implementation's runtime class runs against it, and their errors are gathered
 * in a separate BindException. Each field error found there is then reported on the "impl" field
 * of the caller's Errors.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Validator dla obiektu {@link pl.dormezo.mpp.mp.api.dto.function.FunctionDto}
 */
@Component
public class FunctionDtoValidator implements Validator {

	@Autowired
	private List<FunctionImplValidator> functionImplValidators;

	@Override
	public boolean supports(Class<?> aClass) {
		return FunctionDto.class.equals(aClass);
	}

	@Override
	public void validate(Object o, Errors errors) {
		Assert.notNull(o);
		Assert.notNull(errors);

		FunctionDto dto = (FunctionDto) o;
		// A null impl fails at impl.getClass() inside validateFunctionImplementation.
		BindException implErrors = validateFunctionImplementation(dto.getImpl());
		for (FieldError fieldError : implErrors.getFieldErrors()) {
			// Only the error code and arguments are carried over, with a null default message. The
			// nested field path is lost, and errors the implementation validators record at object
			// level are not copied.
			errors.rejectValue("impl",fieldError.getCode(),fieldError.getArguments(),null);
		}

	}



	private BindException validateFunctionImplementation(FunctionImplDto impl) {
		// Bound to the impl object under the name "functionImpl", so the validators' field names
		// resolve against the implementation. Validators run in list order, and when none supports
		// the class the result holds no errors.
		BindException errors = new BindException(impl,"functionImpl");
		for (FunctionImplValidator functionImplValidator : functionImplValidators) {
			if(functionImplValidator.supports(impl.getClass())){
				ValidationUtils.invokeValidator(functionImplValidator,impl,errors);
			}
		}
		return  errors;
	}
}
