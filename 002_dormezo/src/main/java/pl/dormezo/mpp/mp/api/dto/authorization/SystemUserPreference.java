/*
 * Plain key-value holder with a numeric id; Lombok generates the accessors and toString.
 */
package pl.dormezo.mpp.mp.api.dto.authorization;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One preference (key and value) of a user.
 */
@Getter
@Setter
@ToString
public class SystemUserPreference {

    private int id;

    private String key;

    private String value;
}
