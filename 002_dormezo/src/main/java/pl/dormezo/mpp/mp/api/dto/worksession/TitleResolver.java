/*
 * A single-method contract for objects that supply a display title, such as OpenElementDto.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

@FunctionalInterface
public interface TitleResolver {
    String getTitle();
}
