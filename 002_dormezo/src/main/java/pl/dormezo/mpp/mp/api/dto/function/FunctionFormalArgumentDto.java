/*
 * Describes one formal argument of a function: its name, a data-type enum and, for class-typed
 * arguments, a canonical class name. Signatures such as "java.math.BigDecimal amount" or a bare
 * name are parsed by fromSignature and listFromSignature. A bare "ctx" becomes a ParamContext
 * argument, and any other bare name becomes OBJECT. Class names that the enum lookup rejects, or
 * SPECIFIED_CLASS names that cannot be loaded on the Class path, are kept as EXTERNAL_CLASS
 * together with their name. Equality depends on the name alone.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.context.ParamContext;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.exception.MpException;

public class FunctionFormalArgumentDto {

    private final static Logger LOGGER = LoggerFactory.getLogger(FunctionFormalArgumentDto.class);


    /**
     * Pattern for class name.
     */
    private static final String REGEXP_JAVA_CLASS = "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)+\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*";

    /**
     * The first character must be a letter, underscore or dollar sign. "_x1" matches and "1x" does
     * not.
     */
    private static final String REGEXP_JAVASCRIPT_VARIABLE = "[a-zA-Z_\\$][0-9a-zA-Z_\\$]*";

    /**
     * Pattern for arguments signature. Argument signature is in format:
     * CLASS_NAME<d>ARGUMENT_NAME
     *
     * <ul>
     * <li>CLASS_NAME is canonical name of the class</li>
     * <li>ARGUMENT_NAME is name of the argument. It must be valid variable name in the JavaScript</li>
     * <li><b>d></b> is any number of whitespaces and tabs. At least one of them</li>
     * </ul>
     */
    private static final Pattern PATTERN_ARGUMENT_SIGNATURE = Pattern
            .compile("^(?<TYPE>" + REGEXP_JAVA_CLASS + ")\\s+(?<NAME>" + REGEXP_JAVASCRIPT_VARIABLE + ")$");

    /**
     * Matches a lone variable name with no type, such as "ctx" or "amount".
     */
    private static final Pattern PATTERN_LEGACY_ARG = Pattern.compile("^(?<NAME>" + REGEXP_JAVASCRIPT_VARIABLE + ")$");


    private int id;

    /**
     * The bean-validation limits allow a non-blank name of at most 40 characters.
     */
    @NotBlank
    @Size(max = 40)
    private String name;

    @NotNull
    private FunctionArgumentDataType dataType;

    @Size(max = 200)
    private String specifiedClassCanonicalName;

    /**
     * String names of this class's bound properties, matching the field names.
     */
    public final static class PROPERTIES {

        private PROPERTIES() {
        }

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DATA_TYPE = "dataType";
        public static final String CLASS_NAME = "specifiedClassCanonicalName";
    }


    /**
     * Resolves the data type from the class-name string without loading the class. When
     * getByClassName throws MpException, the name is kept and the type becomes EXTERNAL_CLASS.
     */
    public FunctionFormalArgumentDto(String dataType, String name) {
        this.name = name;
        try {
            this.dataType = FunctionArgumentDataType.getByClassName(dataType);
            if (this.dataType == FunctionArgumentDataType.SPECIFIED_CLASS) {
                setSpecifiedClassCanonicalName(dataType);
            }

        } catch (MpException mp) {
            LOGGER.error("treat class as external ", mp);
            setSpecifiedClassCanonicalName(dataType);
            this.dataType = FunctionArgumentDataType.EXTERNAL_CLASS;
        }
    }

    /**
     * Resolves the data type from the Class itself. changeToExternal then acts only on
     * SPECIFIED_CLASS: it stores the canonical name and falls back to EXTERNAL_CLASS if that name
     * cannot be loaded again.
     */
    public FunctionFormalArgumentDto(Class dataType, String name) {
        this.name = name;
        this.dataType = FunctionArgumentDataType.getByClass(dataType);

        changeToExternal(dataType.getCanonicalName());
    }

    /**
     * Only the type and name are set. The class name stays null, which is how copy gets a clean
     * object before setting the remaining fields.
     */
    public FunctionFormalArgumentDto(FunctionArgumentDataType dataType, String name) {
        this.dataType = dataType;
        this.name = name;
    }

    public static FunctionFormalArgumentDto newDefaultContext() {
        return fromLegacyArg("ctx");
    }


    public static List<FunctionFormalArgumentDto> listFromSignature(String argumentsSignaturesList) {
        // Null or blank input becomes "", which splits into no tokens and gives an empty list.
        // Empty tokens are kept, so "a,,b" yields a blank middle signature, and fromSignature
        // throws IllegalArgumentException for it.
        String[] args = StringUtils.splitPreserveAllTokens(StringUtils.trimToEmpty(argumentsSignaturesList), ",");
        List<FunctionFormalArgumentDto> formalArgs = new ArrayList<>(args.length);
        for (String argSignature : args) {
            formalArgs.add(FunctionFormalArgumentDto.fromSignature(argSignature));
        }
        return formalArgs;
    }

    public static FunctionFormalArgumentDto fromSignature(String signature) {
        // The legacy form is tried first. "ctx" gives a ParamContext argument and "x" gives
        // OBJECT. "java.math.BigDecimal amount" matches the typed pattern. "String s" matches
        // neither, because the class pattern needs at least one dot, so it throws.
        String signatureTrimmed = StringUtils.trimToEmpty(signature);
        Matcher legacyArgMatcher = PATTERN_LEGACY_ARG.matcher(signatureTrimmed);
        if (legacyArgMatcher.find()) {
            return FunctionFormalArgumentDto.fromLegacyArg(legacyArgMatcher.group("NAME"));
        }
        Matcher matcher = PATTERN_ARGUMENT_SIGNATURE.matcher(signatureTrimmed);
        if (matcher.find()) {
            String type = matcher.group("TYPE");
            String name = matcher.group("NAME");
            return new FunctionFormalArgumentDto(type, name);
        }
        throw new IllegalArgumentException("Illegal argument signature passed in: " + signature);
    }

    private static FunctionFormalArgumentDto fromLegacyArg(String name) {
        if ("ctx".equals(name)) {
            return new FunctionFormalArgumentDto(ParamContext.class, "ctx");
        } else {
            return new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, name);
        }
    }

    /**
     * Formats list of {@link pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto} to
     * their representation accepted by TordeTra.
     *
     * @param formalArguments list of arguments
     * @return list if arguments separated by comma in TordeTra format
     */
    public static String toLegacyArgs(List<FunctionFormalArgumentDto> formalArguments) {
        // Only the names are joined and the types are dropped: arguments ctx and amount give "ctx,
        // amount".
        Iterable<String> argsNames = Collections2.transform(formalArguments, FunctionFormalArgumentDto::getName);
        return StringUtils.join(argsNames, ", ");
    }

    protected void changeToExternal(String type) {
        // The class name is stored before getType probes it, so an argument that ends up
        // EXTERNAL_CLASS still has the name that getSignature prints.
        if (dataType == FunctionArgumentDataType.SPECIFIED_CLASS) {
            setSpecifiedClassCanonicalName(type);
            try {
                getType();  // raises exception is any should occur
            } catch (MpException mpe) {
                LOGGER.error("treat class as external ", mpe);
                setDataType(FunctionArgumentDataType.EXTERNAL_CLASS);
            }

        }
    }

    public String getSignature() {

        // An EXTERNAL_CLASS argument uses the stored name because its class cannot be loaded.
        // Every other type goes through getType, which for SPECIFIED_CLASS loads the class and can
        // throw MpException.
        if (getDataType() == FunctionArgumentDataType.EXTERNAL_CLASS) {
            return specifiedClassCanonicalName + " " + getName();
        } else {
            return getType().getCanonicalName() + " " + getName();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public Class getType() {
        // A SPECIFIED_CLASS argument is loaded with Class.forName on every call, with no caching.
        // A ClassNotFoundException is wrapped in MpException, which the constructors and the
        // validator catch.
        if (FunctionArgumentDataType.SPECIFIED_CLASS.equals(getDataType())) {
            try {
                return Class.forName(getSpecifiedClassCanonicalName());
            } catch (ClassNotFoundException ex) {
                throw new MpException("Class " + getSpecifiedClassCanonicalName() + " not found", ex);
            }
        } else {
            return getDataType().argumentClass;
        }
    }

    public FunctionArgumentDataType getDataType() {
        return dataType;
    }

    public void setDataType(FunctionArgumentDataType dataType) {
        this.dataType = dataType;
    }

    public String getSpecifiedClassCanonicalName() {
        return specifiedClassCanonicalName;
    }

    public void setSpecifiedClassCanonicalName(String specifiedClassCanonicalName) {
        this.specifiedClassCanonicalName = specifiedClassCanonicalName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FunctionFormalArgumentDto that = (FunctionFormalArgumentDto) o;

        // Two arguments with the same name but different types count as equal, and hashCode
        // matches this by hashing the name alone.
        return Objects.equals(name, that.name);

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    public FunctionFormalArgumentDto copy() {
        // The stored data type is reused as it is, so an EXTERNAL_CLASS argument is copied without
        // any class loading.
        FunctionFormalArgumentDto ret = new FunctionFormalArgumentDto(getDataType(), getName());

        ret.setId(getId());
        ret.setSpecifiedClassCanonicalName(getSpecifiedClassCanonicalName());  // should be ok for all

        return ret;
    }

}
