/*
 * Lombok supplies accessors, equals, hashCode, toString, a no-argument constructor and one taking
 * the name.
 */
package pl.dormezo.mpp.snapshot.job;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Content of a domain element's {@code info.txt} in a snapshot: the element's name (its code is the
 * name of its directory).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DomainElementWrapper {
    private String name;
}
