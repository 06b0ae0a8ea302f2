/*
 * Builds License entities from HyperonLicenseDto values. The list form maps each element in order,
 * turning null elements into null entries. The single form copies the validity dates, license
 * number, licensee, permitted CPU cores and special conditions. The signature is Base64-encoded
 * through createSignature, and id is never set.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.domain.license.db.License;

public class LicenseMapperImpl implements LicenseMapper {

    public List<License> toEntity(List<HyperonLicenseDto> dto) {
        if ( dto == null ) {
            return null;
        }

        List<License> list = new ArrayList<>( dto.size() );
        for ( HyperonLicenseDto hyperonLicenseDto : dto ) {
            list.add( toEntity( hyperonLicenseDto ) );
        }

        return list;
    }

    public License toEntity(HyperonLicenseDto dto) {
        if ( dto == null ) {
            return null;
        }

        License license = new License();

        // Only the signature changes form here; every other value is passed straight across by its
        // getter.
        license.setSignature( createSignature(dto.getSignature()) );
        license.setValidFrom( dto.getValidFrom() );
        license.setValidTo( dto.getValidTo() );
        license.setLicenseNumber( dto.getLicenseNumber() );
        license.setLicensee( dto.getLicensee() );
        license.setPermittedCpuCores( dto.getPermittedCpuCores() );
        license.setSpecialConditions( dto.getSpecialConditions() );

        return license;
    }
}
