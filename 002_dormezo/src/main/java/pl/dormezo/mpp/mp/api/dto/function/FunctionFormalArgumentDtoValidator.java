/*
 * Validates one formal argument. It rejects a blank name, and for SPECIFIED_CLASS it rejects an
 * empty class name or one that getType cannot load. Each rejection passes the argument's id as its
 * only message argument, and the error code is message text already resolved through Messages.
 * Other data types, EXTERNAL_CLASS included, get no class check.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.utils.Messages;

@Component
public class FunctionFormalArgumentDtoValidator implements Validator {

	@Override
	public boolean supports(Class<?> aClass) {
		return FunctionFormalArgumentDto.class.equals(aClass);
	}

	@Override
	public void validate(Object o, Errors errors) {
		Assert.notNull(o);
		Assert.notNull(errors);

		FunctionFormalArgumentDto formalArgumentDto = (FunctionFormalArgumentDto) o;
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name", Messages.message("function.validation.argument.wrong.datatype"),
				new Object[]{formalArgumentDto.getId()},null);
		FunctionArgumentDataType dataType = formalArgumentDto.getDataType();

		if (FunctionArgumentDataType.SPECIFIED_CLASS.equals(dataType)) {
			// Spring's isEmpty is true only for null or "". A whitespace-only name passes here and
			// is then checked by the class loading below.
			if(StringUtils.isEmpty(formalArgumentDto.getSpecifiedClassCanonicalName())){
				errors.rejectValue("specifiedClassCanonicalName",
						Messages.message("function.validation.argument.empty.className",
								Messages.enumMessage(FunctionArgumentDataType.SPECIFIED_CLASS)),
						new Object[]{formalArgumentDto.getId()},null);
			} else {
				try {
					// getType does the real Class.forName lookup, and an MpException means the
					// class was not found, so the error is put on dataType.
					formalArgumentDto.getType();
				} catch (MpException mp){
					errors.rejectValue("dataType",Messages.message("function.validation.argument.wrong.datatype",
							formalArgumentDto.getSpecifiedClassCanonicalName()),
							new Object[]{formalArgumentDto.getId()},null);
				}
			}
		}
	}
}
