/*
 * Maps HyperonLicenseDto to the XML License model and back. It copies the signature bytes and
 * converts the details through two overloaded createLicenseDetails helpers, one for each
 * direction, each built through its target type's builder.
 */
package pl.dormezo.mpp.domain.license.xml;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDetailsDto;
import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.mp.service.converter.AbstractModelConverter;

public class LicenseConverter extends AbstractModelConverter<License, HyperonLicenseDto> {

	@Override
	public License toModel(HyperonLicenseDto dto) {
		License license = new License();
		license.setSignature(dto.getSignature());
		license.setLicenseDetails(createLicenseDetails(dto.getLicenseDetails()));
		return license;
	}

	private LicenseDetails createLicenseDetails(HyperonLicenseDetailsDto detailsDto) {
		// Going through LicenseDetailsBuilder applies its checks. A DTO with no validFrom, no
		// licensee, or a license number that is not exactly 8 characters fails here with
		// IllegalStateException, before any XML is produced.
		final LicenseDetails.LicenseDetailsBuilder builder = new LicenseDetails.LicenseDetailsBuilder();
		return builder
				.from(detailsDto.getValidFrom())
				.to(detailsDto.getValidTo())
				.licenseNumber(detailsDto.getLicenseNumber())
				.licensee(detailsDto.getLicensee())
				.permittedCpuCores(detailsDto.getPermittedCpuCores())
				.specialConditions(detailsDto.getSpecialConditions())
				.build();
	}

	@Override
	public HyperonLicenseDto toDto(License model) {
		final HyperonLicenseDetailsDto licenseDetails = createLicenseDetails(model.getLicenseDetails());
		// The resulting DTO carries no identifier, unlike the one the database converter builds
		// from the entity.
		return new HyperonLicenseDto(
				model.getSignature(),
				licenseDetails);
	}

	private HyperonLicenseDetailsDto createLicenseDetails(LicenseDetails details) {
		final HyperonLicenseDetailsDto.Builder builder = new HyperonLicenseDetailsDto.Builder();
		return builder
				.from(details.getValidFrom())
				.to(details.getValidTo())
				.licenseNumber(details.getLicenseNumber())
				.licensee(details.getLicensee())
				.permittedCpuCores(details.getPermittedCpuCores())
				.specialConditions(details.getSpecialConditions())
				.build();
	}

}
