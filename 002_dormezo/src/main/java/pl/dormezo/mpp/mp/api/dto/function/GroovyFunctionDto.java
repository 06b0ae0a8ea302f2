/*
 * Holds a Groovy function: its formal arguments, its source body and a one-line summary that is
 * rebuilt whenever the body is set. The summary, returned by getInfo, depends on the arguments
 * present at that moment, so arguments must be in place before setBody is called, and copy follows
 * that order. Arguments can be appended one by one, parsed from a signature string, or replaced as
 * a whole list.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.helper.StrUtil;

/**
 * Klasa opisujaca funkcje groovy
 *
 */
public class GroovyFunctionDto extends FunctionImplDto {

    private List<FunctionFormalArgumentDto> arguments = new ArrayList<>();
    private String body;
    private String abbreviatedBody;

    public GroovyFunctionDto(String name) {
        super(name, "groovy");
    }

    public GroovyFunctionDto() {
        this(null);
    }

    @Override
    public GroovyFunctionDto withArg(FunctionFormalArgumentDto arg) {
        this.arguments.add(arg);
        return this;
    }

    @Override
    public GroovyFunctionDto withArgs(Iterable<FunctionFormalArgumentDto> args) {
        for (FunctionFormalArgumentDto arg : args) {
            withArg(arg);
        }
        return this;
    }

    public String getLegacyArgs() {
        List<FunctionFormalArgumentDto> formalArguments = this.arguments;
        return FunctionFormalArgumentDto.toLegacyArgs(formalArguments);
    }

    public List<FunctionFormalArgumentDto> getArguments() {
        return arguments;
    }

    /**
     * Parses the signature text and appends the results to the current list instead of replacing
     * it.
     */
    public void setArguments(String argumentsSignaturesList) {
        List<FunctionFormalArgumentDto> formalArgs = FunctionFormalArgumentDto.listFromSignature(argumentsSignaturesList);
        withArgs(formalArgs);
    }

    /**
     * Stores the given list itself, so later changes made by the caller show through. It does not
     * rebuild the summary.
     */
    public void setArguments(List<FunctionFormalArgumentDto> arguments) {
        this.arguments = arguments;
    }

    @Override
    public void setBody(String body) {
        this.body = body;
        abbreviatedBody = createAbbreviation(body);
    }

    public String getBody() {
        return body;
    }

    @Override
    public String getInfo() {
        return abbreviatedBody;
    }

    /**
     * Newlines become spaces. If there are arguments, a prefix "f(<legacy args>) : " is added, and
     * then StrUtil.trunc limits the text to 100. For example, body "a\nb" with no arguments gives
     * "a b", and a null body gives "".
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
    public GroovyFunctionDto copy() {
        GroovyFunctionDto dto = new GroovyFunctionDto(getName());
        copyBasicFields(dto);
        // Each argument is copied, and addAll turns the lazy transformed view into real list
        // entries before setBody builds the summary.
        dto.arguments.addAll(Collections2.transform(arguments, FunctionFormalArgumentDto::copy));
        dto.setBody(body);
        return dto;
    }

    @Override
    public List<String> getDataToDigest() {
        List<String> data = new ArrayList<>();
        data.add(body);
        return data;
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
     * Unlike the base class version, this returns an empty list for a non-Groovy implementation
     * instead of throwing.
     */
    public static List<FunctionFormalArgumentDto> getArguments(FunctionDto function) {
        List<FunctionFormalArgumentDto> ret = new ArrayList<>();
        FunctionImplDto impl = function.getImpl();
        if (impl instanceof GroovyFunctionDto) {
            ret.addAll(((GroovyFunctionDto) impl).getArguments());
        }
        return ret;
    }

    public String getArgumentsSignature() {
        Iterable<String> argsNames = Collections2.transform(arguments, FunctionFormalArgumentDto::getSignature);
        return StringUtils.join(argsNames, ", ");
    }
}
