/*
 * Wraps one search request in a mutable Lombok data holder.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OpenGlobalSearchDto {
    private GlobalSearchDto globalSearchDto;
}
