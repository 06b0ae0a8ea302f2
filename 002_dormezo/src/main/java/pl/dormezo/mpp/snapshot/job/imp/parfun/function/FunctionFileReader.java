/*
 * Turns one function file into a FunctionModel. The file is read as UTF-8 and split by a regex
 * into a leading block comment holding TOML attributes and the function body after it. The parsed
 * arguments and categories are then combined with a FunctionType chosen from the file extension.
 * Each failing step adds a message to the result and returns it still marked ERROR; only a fully
 * parsed file is set to OK with its model.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import com.moandjiezana.toml.Toml;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.text.translate.LookupTranslator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.snapshot.constants.FunctionFileExtension;
import pl.dormezo.mpp.snapshot.model.FunctionArgumentModel;
import pl.dormezo.mpp.snapshot.model.FunctionAttributesModel;
import pl.dormezo.mpp.snapshot.model.FunctionModel;

class FunctionFileReader {
    private static final Logger LOG = LoggerFactory.getLogger(FunctionFileReader.class);

    private static final String FUNCTION_REGEX = "\\s*/\\*(.*?)\\*/\\R{0,2}(.*)";

    private LookupTranslator unescaper;
    private Pattern functionPattern;

    FunctionFileReader() {
        Map<CharSequence, CharSequence> unescapeMap = new HashMap<>();
        unescapeMap.put("\\\\", "\\");
        unescapeMap.put("\\/", "/");
        unescaper = new LookupTranslator(unescapeMap);
        functionPattern = Pattern.compile(FUNCTION_REGEX, Pattern.DOTALL);
    }

    FunctionReadingResult readFunction(String code, Path file, String extension) {
        // The result starts as ERROR, so each early return below reports failure without having to
        // set a status.
        FunctionReadingResult result = new FunctionReadingResult(GeneralImportStatus.ERROR, file);
        String body = readStringFromFile(file, result);
        if (body == null) {
            logReadingError(code, file);
            return result;
        }
        Matcher matcher = functionPattern.matcher(body);
        // matches() requires the whole text to fit, so a file that does not open with a block
        // comment is rejected.
        if (!matcher.matches() || matcher.groupCount() != 2) {
            result.getMessageComposer().addMissingFunctionAttrCommentMessage(file);
            logReadingError(code, file);
            return result;
        }
        FunctionAttributesModel attributes = readAttributesFromMatcher(matcher, result);
        if (attributes == null) {
            logReadingError(code, file);
            return result;
        }
        List<FunctionArgumentModel> args = attributes.getArguments();
        // A list the TOML does not supply comes back null and is reported as missing; an empty
        // list is accepted.
        if (args == null) {
            result.getMessageComposer().addMissingFunctionArgumentsMessage(file);
            logReadingError(code, file);
            return result;
        }
        List<String> categories = attributes.getCategories();
        if (categories == null) {
            result.getMessageComposer().addMissingFunctionCategoriesMessage(file);
            logReadingError(code, file);
            return result;
        }
        FunctionType functionType = FunctionFileExtension.getFunctionType(extension);

        FunctionModel functionModel = getFunctionModel(code, functionType, matcher.group(2), categories, args);
        result.setFunctionModel(functionModel);
        result.setStatus(GeneralImportStatus.OK);
        return result;
    }

    private void logReadingError(String functionCode, Path file) {
        LOG.debug("reading function {} from file {} failed", functionCode, file);
    }

    private String readStringFromFile(Path file, FunctionReadingResult resultToAddMessage) {
        try {
            byte[] encoded = Files.readAllBytes(file);
            // Bytes are decoded as UTF-8, where malformed sequences are replaced rather than
            // thrown; any exception while reading returns null with a reading-error message.
            return new String(encoded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.error("Error reading file {}", file, e);
            resultToAddMessage.getMessageComposer().addFileReadingErrorMessage(file);
            return null;
        }
    }

    private FunctionAttributesModel readAttributesFromMatcher(Matcher matcher, FunctionReadingResult resultToAddMessage) {
        try {
            return new Toml().read(unescaper.translate(matcher.group(1))).to(FunctionAttributesModel.class);
        } catch (IllegalStateException e) {
            LOG.error("Error parsing Toml String", e);
            resultToAddMessage.getMessageComposer().addInvalidFunctionAttrCommentMessage(resultToAddMessage.getSourcePath());
            return null;
        }
    }

    private FunctionModel getFunctionModel(String code, FunctionType functionType, String body, List<String> categories,
                                           Collection<FunctionArgumentModel> arguments) {
        // Each argument keeps its type, name and class name; the body from group 2 goes to
        // FunctionFactory with the type taken from the extension.
        Iterable<FunctionFormalArgumentDto> argumentDtos = arguments.stream()
                .map(a -> {
                    FunctionFormalArgumentDto result = new FunctionFormalArgumentDto(a.getType(), a.getName());
                    result.setSpecifiedClassCanonicalName(a.getClassName());
                    return result;
                })
                .collect(Collectors.toList());
        FunctionImplDto function = FunctionFactory.createFunction(functionType, code, body).withArgs(argumentDtos);
        FunctionModel functionModel = new FunctionModel();
        functionModel.setCode(code);
        functionModel.setCategories(categories);
        functionModel.setImplementation(function);
        return functionModel;
    }
}
