/*
 * Holds licence details without letting them change. A Builder collects the values and build
 * passes it to the private constructor, which copies the dates; each getter then hands out a fresh
 * Date, so no caller can alter a stored date. equals and hashCode compare dates by their
 * millisecond instant and every other field by value.
 */
package pl.dormezo.hyperon.runtime.license;

import java.util.Date;
import java.util.Objects;

/**
 * The signed content of a licence: who holds it, its number, the dates it is valid between (a
 * null end date means no end), the CPU cores it permits (null: no limit) and special conditions.
 */
public final class HyperonLicenseDetailsDto {

    private final Date validFrom;
    private final Date validTo;
    private final String licenseNumber;
    private final String licensee;
    private final Integer permittedCpuCores;
    private final String specialConditions;

    /**
     * The builder is read only once. Changing it after build has no effect here, because the dates
     * are copied and the other fields are immutable String and Integer values.
     */
    private HyperonLicenseDetailsDto(Builder builder) {
        this.validFrom = copy(builder.from);
        this.validTo = copy(builder.to);
        this.licenseNumber = builder.licenseNumber;
        this.licensee = builder.licensee;
        this.permittedCpuCores = builder.permittedCpuCores;
        this.specialConditions = builder.specialConditions;
    }

    /**
     * Null stays null, so an unset date survives copying as an unset date.
     */
    private static Date copy(Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    public Date getValidFrom() {
        return copy(validFrom);
    }

    public Date getValidTo() {
        return copy(validTo);
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getLicensee() {
        return licensee;
    }

    public Integer getPermittedCpuCores() {
        return permittedCpuCores;
    }

    public String getSpecialConditions() {
        return specialConditions;
    }

    /**
     * Dates are compared by their instant, whatever Date subclass holds them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HyperonLicenseDetailsDto that = (HyperonLicenseDetailsDto) o;
        return Objects.equals(time(validFrom), time(that.validFrom))
                && Objects.equals(time(validTo), time(that.validTo))
                && Objects.equals(licenseNumber, that.licenseNumber)
                && Objects.equals(licensee, that.licensee)
                && Objects.equals(permittedCpuCores, that.permittedCpuCores)
                && Objects.equals(specialConditions, that.specialConditions);
    }

    /**
     * Returns a boxed Long, so a null date maps to null and Objects.equals and Objects.hash treat
     * two missing dates as equal.
     */
    private static Long time(Date date) {
        return date == null ? null : date.getTime();
    }

    @Override
    public int hashCode() {
        // Hashes the same Long instants that equals compares, so equal objects get equal hash
        // codes.
        return Objects.hash(time(validFrom), time(validTo), licenseNumber, licensee, permittedCpuCores,
                specialConditions);
    }

    @Override
    public String toString() {
        // Dates are printed with Date.toString, and the special conditions are left out.
        return "LicenseDetails[number=" + licenseNumber + ", licensee=" + licensee + ", from=" + validFrom
                + ", to=" + validTo + ", cpuCores=" + permittedCpuCores + "]";
    }

    /**
     * A mutable builder whose setters return it for chaining. Fields left unset stay null, which
     * for to and permittedCpuCores means no end date and no core limit.
     */
    public static class Builder {

        private Date from;
        private Date to;
        private String licenseNumber;
        private String licensee;
        private Integer permittedCpuCores;
        private String specialConditions;

        /**
         * Keeps the caller's Date object itself; the copy is made only in build.
         */
        public Builder from(Date validFrom) {
            this.from = validFrom;
            return this;
        }

        public Builder to(Date validTo) {
            this.to = validTo;
            return this;
        }

        public Builder licenseNumber(String number) {
            this.licenseNumber = number;
            return this;
        }

        public Builder licensee(String name) {
            this.licensee = name;
            return this;
        }

        public Builder permittedCpuCores(Integer cores) {
            this.permittedCpuCores = cores;
            return this;
        }

        public Builder specialConditions(String conditions) {
            this.specialConditions = conditions;
            return this;
        }

        public HyperonLicenseDetailsDto build() {
            return new HyperonLicenseDetailsDto(this);
        }
    }
}
