/*
 * Stores a Rhino function implementation as a FunctionImpl row marked with the discriminator
 * rhino, holding the script text, the old args text and a typed argument list. getImplCode reports
 * RHINO without being stored. Arguments are added with addArgument or through getArguments. Each
 * list index becomes that argument's ordercolumn value on save, so the adding order fixes the
 * signature order.
 */
package pl.dormezo.mpp.domain.mp.functions;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Transient;

import org.hibernate.annotations.ForeignKey;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.domain.mp.FunctionImpl;

/**
 * Rhino implementation of a function: the script body and its formal arguments. The arguments are
 * kept in order (ordercolumn) and removed with the implementation. Both kinds link arguments
 * through the same column function_id, so its foreign key to functionimpl is declared once (by
 * RhinoFunction; "none" turns off the second declaration). legacyArgs holds the old,
 * untyped argument list (column args).
 */
@Entity
@DiscriminatorValue("rhino")
public class RhinoFunction extends FunctionImpl {

    /**
     * Column size of the script body (a CLOB).
     */
    private static final int LOB_LENGTH = 16 * 1024 * 1024;

    @Lob
    @Column(name = "body", length = LOB_LENGTH)
    private String body;

    @Column(name = "args", length = LONG_FIELD_LENGTH)
    private String legacyArgs;

    /**
     * Eager, so the arguments are available once the implementation is loaded, including in
     * toString. On a managed instance, edit this list in place rather than swapping it through
     * setArguments, because Hibernate tracks orphan removal on the collection it loaded.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "function_id")
    @OrderColumn(name = "ordercolumn")
    @ForeignKey(name = "FK_FUNARG_IMPL")
    private List<FunctionFormalArgument> arguments = new ArrayList<>();

    /**
     * Transient, so this getter is not mapped as a column; the discriminator already records the
     * kind.
     */
    @Override
    @Transient
    public FunctionType getImplCode() {
        return FunctionType.RHINO;
    }

    /**
     * Appends at the end, so the argument takes the next ordercolumn position.
     */
    public void addArgument(FunctionFormalArgument argument) {
        arguments.add(argument);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLegacyArgs() {
        return legacyArgs;
    }

    public void setLegacyArgs(String legacyArgs) {
        this.legacyArgs = legacyArgs;
    }

    public List<FunctionFormalArgument> getArguments() {
        return arguments;
    }

    public void setArguments(List<FunctionFormalArgument> arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return "RhinoFunction#" + getId() + "[args=" + arguments + "]";
    }
}
