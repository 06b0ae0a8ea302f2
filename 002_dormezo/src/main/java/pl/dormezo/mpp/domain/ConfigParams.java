/*
 * Maps a configuration setting to a database row: an area and a code identify the setting, and it
 * also holds a value and stamps for creation and change. The id comes from the shared sequence
 * through a JPA sequence generator, so it stays null until the entity is persisted. Before each
 * update the persistence provider calls the @PreUpdate hook, which stamps modifiedDate. Only
 * callers set createdDate and modifiedBy. Equality and hash code rest on the id alone.
 */
package pl.dormezo.mpp.domain;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import static pl.dormezo.mpp.domain.mp.Identifiable.HILO_SIZE;
import static pl.dormezo.mpp.domain.mp.Identifiable.L100;
import static pl.dormezo.mpp.domain.mp.Identifiable.L200;
import static pl.dormezo.mpp.domain.mp.Identifiable.LONG_FIELD_LENGTH;
import static pl.dormezo.mpp.domain.mp.Identifiable.MPP_SEQUENCE_NAME;

/**
 * A system configuration setting: a value stored under a code within an area. A setting without an
 * id is not stored yet; settings are equal when their ids are.
 */
@Entity
public class ConfigParams {

    /**
     * An allocationSize of HILO_SIZE lets the provider hand out that many ids for each sequence
     * read.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "config_params_generator")
    @SequenceGenerator(name = "config_params_generator", sequenceName = MPP_SEQUENCE_NAME, allocationSize = HILO_SIZE)
    private Integer id;

    @Column(length = L100, nullable = false)
    private String area;

    @Column(length = L200, nullable = false)
    private String paramCode;

    @Column(length = LONG_FIELD_LENGTH)
    private String paramValue;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;

    @Column(length = L100)
    private String modifiedBy;

    /**
     * A changed setting is stamped with the time of its change.
     */
    @PreUpdate
    void stampModification() {
        // Only updates are stamped; an insert keeps whatever modifiedDate the caller set.
        modifiedDate = new Date();
    }

    /**
     * Tells whether the other setting has another area, code or value.
     */
    public boolean wasModified(ConfigParams other) {
        // Dates and author are not compared, so two settings that differ only in those count as
        // unmodified; the argument must not be null.
        return !Objects.equals(area, other.area)
                || !Objects.equals(paramCode, other.paramCode)
                || !Objects.equals(paramValue, other.paramValue);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getParamCode() {
        return paramCode;
    }

    public void setParamCode(String paramCode) {
        this.paramCode = paramCode;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigParams)) {
            return false;
        }
        // Two unsaved settings, both with null ids, are unequal unless they are the same object.
        return id != null && id.equals(((ConfigParams) o).id);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, so all unsaved settings share one hash.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "ConfigParams#" + id + "[" + area + "." + paramCode + "=" + paramValue + "]";
    }
}
