/*
 * Accepts a schedule entry only when its valid-from date lies strictly after the latest valid-from
 * date RegionService already holds for the region. On success it returns an empty
 * ValidationResult; otherwise the result carries a single ERROR message naming both dates.
 */
package pl.dormezo.mpp.imports.profile.region;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.utils.Messages;

public class VersionScheduleValidator {
    private RegionService regionService;

    public VersionScheduleValidator(RegionService regionService) {
        this.regionService = regionService;
    }

    public ValidationResult validate(RegionIdentifier regionIdentifier, RegionVersionScheduleDto object) {
        Date validDate = regionService.findMaxValidFrom(regionIdentifier);
        Date objectDate = object.getValidFrom();

        // With no stored date any entry passes. Equal instants fail because the test is strict: a
        // stored 1000 ms against an entry of 1000 ms is an error, while 1001 ms passes. objectDate
        // must be non-null because it is dereferenced.
        if (Objects.isNull(validDate) || objectDate.getTime() > validDate.getTime())
            return new ValidationResult();

        return createIncorrectDateValidationResult(validDate, objectDate);
    }

    private ValidationResult createIncorrectDateValidationResult(Date validDate, Date objectDate) {
        ValidationResult validationResult = new ValidationResult();
        validationResult.addValidationMessage(ValidationMessageType.ERROR, getIncorrectDateErrorMessage(validDate, objectDate));
        return validationResult;
    }

    private String getIncorrectDateErrorMessage(Date validDate, Date objectDate) {
        // A fresh SimpleDateFormat is built per call because that class is not thread-safe. The
        // entry date is the first message argument and the stored maximum the second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return Messages.message("superpack.scheduleVersion.incorrectDate", formatter.format(objectDate), formatter.format(validDate));
    }
}
