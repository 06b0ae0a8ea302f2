/*
 * Holds a JavaScript function run by Rhino: its formal arguments, its source body, a lowercased
 * copy of the body and a one-line summary. The last two are rebuilt on every setBody, and the
 * summary reflects the arguments present at that moment, so arguments go in first, as copy does.
 * PROPERTIES names the fields that the validator reports errors against.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.helper.StrUtil;

/**
 * Klasa reprezentujaca funkcje Js
 */
public class RhinoFunctionDto extends FunctionImplDto {

    /**
     * RhinoFunctionDtoValidator uses these as error field paths, so they must match the bean
     * property names arguments and body.
     */
    public static final class PROPERTIES {
        public static final String ARGUMENTS = "arguments";
        public static final String BODY      = "body";
    }

    private List<FunctionFormalArgumentDto> arguments = new ArrayList<>();
    private String body;
    private String abbreviatedBody;
    /**
     * Computed by StrUtil.lowercase in setBody and read through getLowercasedBody.
     */
    private String lowercasedBody;

    public RhinoFunctionDto(String name) {
        super(name, "rhino");
    }

    public RhinoFunctionDto() {
        this(null);
    }

    @Override
    public RhinoFunctionDto withArg(FunctionFormalArgumentDto arg) {
        this.arguments.add(arg);
        return this;
    }

    @Override
    public RhinoFunctionDto withArgs(Iterable<FunctionFormalArgumentDto> args) {
        for (FunctionFormalArgumentDto arg : args) {
            withArg(arg);
        }
        return this;
    }

    public RhinoFunctionDto withBody(String body) {
        setBody(body);
        return this;
    }

    public String getArgumentsSignature() {
        Iterable<String> argsNames = Collections2.transform(arguments, FunctionFormalArgumentDto::getSignature);
        return StringUtils.join(argsNames, ", ");
    }

    public String getLegacyArgs() {
        List<FunctionFormalArgumentDto> formalArguments = this.arguments;
        return FunctionFormalArgumentDto.toLegacyArgs(formalArguments);
    }

    public List<FunctionFormalArgumentDto> getArguments() {
        return arguments;
    }

    /**
     * Appends the parsed signature arguments to the existing list instead of replacing it.
     */
    public void setArguments(String argumentsSignaturesList) {
        List<FunctionFormalArgumentDto> formalArgs = FunctionFormalArgumentDto.listFromSignature(argumentsSignaturesList);
        withArgs(formalArgs);
    }

    /**
     * Keeps the caller's list itself and leaves the summary unchanged until the next setBody.
     */
    public void setArguments(List<FunctionFormalArgumentDto> arguments) {
        this.arguments = arguments;
    }

    @Override
    public void setBody(String body) {
        this.body = body;
        lowercasedBody = StrUtil.lowercase(body);
        abbreviatedBody = createAbbreviation(body);
    }

    public String getBody() {
        return body;
    }

    public String getLowercasedBody() {
        return lowercasedBody;
    }

    @Override
    public String getInfo() {
        return abbreviatedBody;
    }

    /**
     * Uses the same rule as the Groovy summary. Newlines become spaces, a "f(<legacy args>) : "
     * prefix is added when there are arguments, and StrUtil.trunc limits the text to 100. A null
     * body gives "".
     */
    private String createAbbreviation(String body) {
        if (body == null) return "";

        String b = body.replace('\n', ' ');
        if (!arguments.isEmpty()) {
            String argsJoined = getLegacyArgs();
            b = "f(" + argsJoined + ") : " + b;
        }

        return StrUtil.trunc(b, 100);
    }

    @Override
    public RhinoFunctionDto copy() {
        RhinoFunctionDto dto = new RhinoFunctionDto(getName());
        copyBasicFields(dto);
        // Arguments are copied into the new list before setBody, so the copy's summary and
        // lowercased body are rebuilt with them present.
        dto.arguments.addAll(Collections2.transform(arguments, FunctionFormalArgumentDto::copy));
        dto.setBody(body);
        return dto;
    }

    @Override
    public List<FunctionFormalArgumentDto> args() {
        return getArguments();
    }

    @Override
    public String body() {
        return getBody();
    }


    /**
     * Only the body goes into the digest data, so two functions that differ only in their
     * arguments produce equal data.
     */
    @Override
    public List<String> getDataToDigest() {
        List<String> data = new ArrayList<>();
        data.add(body);
        return data;
    }
}
