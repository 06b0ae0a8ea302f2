/*
 * Checks that the parameter cleaning provider, with deletion enabled for profile P1, picks nothing
 * for removal when every parameter in the system came in with the snapshot. The system holds one
 * regional parameter in two region versions, and the snapshot result reports both. So neither
 * version may be marked for removal on the ground that the other shares its code, profile and
 * region.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;

/**
 * A snapshot import that removes what the snapshot does not hold.
 */
public class ParameterSnapshotCleaningDataProviderTest {

    @Test
    public void bothVersionsOfARegionalParameterInTheSnapshotAreKept() {
        // Removal settings for parameters: deleting is allowed, and only within profile P1.
        ElementConfiguration removal = new ElementConfiguration();
        removal.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(true));
        removal.addSingleConfigurationItem(new ProfileFilter(Collections.singleton("P1")));
        ParameterJobResult imported = new ParameterJobResult();
        // The two import results differ only in their region version number.
        imported.addImportResult(new ParameterImportResult(GeneralImportStatus.OK, new ParameterIdentifier("tariff.rates", "P1", "R1", "1")));
        imported.addImportResult(new ParameterImportResult(GeneralImportStatus.OK, new ParameterIdentifier("tariff.rates", "P1", "R1", "2")));
        SnapshotImportResult snapshot = new SnapshotImportResult();
        snapshot.addResult(imported);
        List<ParameterDto> system = Arrays.asList(regional("tariff.rates", "1"), regional("tariff.rates", "2"));
        // Every service call returns a new stream over the same two parameters, so a stream used
        // up by one call does not leave later calls empty.
        ParameterizationService<ParameterDto> parameters = (ParameterizationService<ParameterDto>) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ParameterizationService.class}, (proxy, method, args) -> system.stream());

        // The import configuration holds nothing but the PARAM removal settings.
        List<Parameterisable> removed = new ParameterSnapshotCleaningDataProvider(parameters).findElementsForRemoval(
                new ImportConfiguration(null).withConfiguration(SnapshotElement.PARAM, removal), snapshot);

        assertEquals(Collections.emptyList(), removed);
    }

    /**
     * Both parameters sit in region R1 of profile P1; only the code and the version number vary.
     */
    private static ParameterDto regional(String code, String version) {
        RegionDto region = new RegionDto();
        region.setCode("R1");
        region.setProfileCode("P1");
        RegionVersionDto regionVersion = new RegionVersionDto();
        regionVersion.setNumber(version);
        ParameterDto parameter = new ParameterDto();
        parameter.setCode(code);
        parameter.setRegion(region);
        parameter.setRegionVersion(regionVersion);
        return parameter;
    }
}
