package pl.dormezo.mpp.mp.service.converter;

import java.util.List;

/**
 * Simple Model - Dto converter
 */
public interface ModelConverter<M, D> {

    /**
     * Dto -&gt; Entity
     */
    M toModel(D dto);

    /**
     * Entity -&gt; Dto
     */
    D toDto(M model);

    /**
     * Collection of Dto -&gt; Collection of Entity
     */
    List<M> toModel(List<D> dtos);

    /**
     * Collection of entity -&gt; Collection of Dto
     */
    List<D> toDto(List<M> models);
}
