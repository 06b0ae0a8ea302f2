package pl.dormezo.mpp.mp.sandbox.definition;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A sandbox attribute's suggested values configuration. It consists of the {@link #valueProviderName} property, which
 * provides the name of the suggested value provider bean which generates the sandbox attribute's suggestions. It is
 * also able to store specific configuration for the provider in the {@link #valueProviderSettings} property.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SuggestedValueConfiguration {
    /**
     * Not generated. The id must equal the owning SandboxAttribute's id and is assigned by
     * SandboxAttribute.setSuggestedValueConfiguration.
     */
    @Id
    private Integer id;

    /**
     * The name of the suggested value provider bean to use to get the suggestions for the sandbox attribute.
     */
    @Column(length = 512, nullable = false)
    private String valueProviderName;

    /**
     * The settings for the value provider. The provider can determine the meaning of the particular
     * settings.
     */
    @Column(nullable = true)
	@Lob
    private String valueProviderSettings;

	public Integer getId() {
		return id;
	}

	/**
	 * Changing the id after it has been assigned breaks the link to the owning attribute, which
	 * relies on equal primary keys.
	 */
	public void setId(Integer id) {

		this.id = id;
	}

	/**
	 * Gets the name of the suggested value provider bean to use to get the suggestions for the sandbox attribute.
	 *
	 * @return The suggested value provider's name.
	 */
	public String getValueProviderName() {

		return valueProviderName;
	}

	/**
	 * Sets the name of the suggested value provider bean to use to get the suggestions for the sandbox attribute.
	 *
	 * @param valueProviderName The suggested value provider's name.
	 */
	public void setValueProviderName(String valueProviderName) {

		// The column is non-null and holds at most 512 characters, so a null or longer name fails
		// when persisted.
		this.valueProviderName = valueProviderName;
	}

	/**
	 * Gets the settings of the specified suggested value provider. The specified provider will
	 * determine the meaning of the particular settings.
	 *
	 * @return The provider's settings.
	 */
	public String getValueProviderSettings() {

		return valueProviderSettings;
	}

	/**
	 * Sets the settings of the specified suggested value provider. The specified provider will
	 * determine the meaning of the particular settings.
	 *
	 * @param valueProviderSettings The provider's settings.
	 */
	public void setValueProviderSettings(String valueProviderSettings) {

		// May be null when the provider needs no settings.
		this.valueProviderSettings = valueProviderSettings;
	}
}
