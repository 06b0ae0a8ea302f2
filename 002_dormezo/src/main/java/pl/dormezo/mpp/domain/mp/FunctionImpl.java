/*
 * Abstract base for function implementations, all stored in one table where the TYPE column tells
 * which subclass a row belongs to; each subclass reports its FunctionType through the unmapped
 * getImplCode.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.Transient;

import pl.dormezo.hyperon.runtime.function.FunctionType;

@Entity
@Inheritance
@DiscriminatorColumn(name = "TYPE")
public abstract class FunctionImpl extends Identifiable {

    /**
     * Returns implementation code.
     */
    @Transient
    public abstract FunctionType getImplCode();
}
