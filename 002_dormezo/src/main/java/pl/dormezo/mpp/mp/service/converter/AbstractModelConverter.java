package pl.dormezo.mpp.mp.service.converter;

import java.util.ArrayList;
import java.util.List;

/**
 * Converter between model and DTO classes.
 *
 * @param <Model> model class
 * @param <Dto>   DTO class
 */
public abstract class AbstractModelConverter<Model, Dto> implements ModelConverter<Model, Dto> {

    /**
     * Converts collection of dtos to list of models.
     *
     * @param dtos dtos
     * @return list of models
     */
    @Override
    public List<Model> toModel(List<Dto> dtos) {
        // A null input gives an empty list, never null. Each element goes through the single-item
        // toModel, so a converter without that override throws for any non-empty list.
        List<Model> models = new ArrayList<>(size(dtos));
        if (dtos != null) {
            for (Dto dto : dtos) {
                models.add(toModel(dto));
            }
        }
        return models;
    }

    /**
     * Converts list of models to list of dtos.
     *
     * @param models models
     * @return list of dtos
     */
    @Override
    public List<Dto> toDto(List<Model> models) {
        // Same rule: a null input gives an empty list, and each element uses the single-item
        // toDto.
        List<Dto> dtos = new ArrayList<>(size(models));
        if (models != null) {
            for (Model model : models) {
                dtos.add(toDto(model));
            }
        }
        return dtos;
    }

    /**
     * Converts dto object to model.
     *
     * @param dto the dto
     * @return the mapped model
     */
    @Override
    public Model toModel(Dto dto) {
        // By default both directions throw, so a subclass overrides only the directions it
        // supports. Calling an unsupported one fails at runtime and names the class.
        throw new UnsupportedOperationException(String.format("%s.toModel not implemented", getClass().getSimpleName()));
    }

    /**
     * Converts model object to dto.
     *
     * @param model the model
     * @return the mapped dto
     */
    @Override
    public Dto toDto(Model model) {
        throw new UnsupportedOperationException(String.format("%s.toDto not implemented", getClass().getSimpleName()));
    }

    /**
     * Treats null as size 0, so the list capacity never fails.
     */
    private int size(List<?> list) {
        return (list != null)
                ? list.size()
                : 0;
    }
}
