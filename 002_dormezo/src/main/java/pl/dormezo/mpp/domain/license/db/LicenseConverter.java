/*
 * Maps the license entity to and from HyperonLicenseDto. Conversions toward the entity are
 * delegated to the shared LICENSE_MAPPER, while DTOs are assembled by hand from entity fields
 * through the DTO's details builder.
 */
package pl.dormezo.mpp.domain.license.db;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDetailsDto;
import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.service.converter.AbstractModelConverter;

public class LicenseConverter extends AbstractModelConverter<License, HyperonLicenseDto> {

	@Override
	public License toModel(HyperonLicenseDto dto) {
		return MappersProvider.LICENSE_MAPPER.toEntity(dto);
	}

	@Override
	public HyperonLicenseDto toDto(License model) {
		// A null entity maps to null, so the list form yields a null entry for each null element.
		if (model == null) {
			return null;
		}
		final HyperonLicenseDetailsDto.Builder builder = new HyperonLicenseDetailsDto.Builder();
		final HyperonLicenseDetailsDto licenseDetails = builder
				.from(model.getValidFrom())
				.to(model.getValidTo())
				.licenseNumber(model.getLicenseNumber())
				.licensee(model.getLicensee())
				.permittedCpuCores(model.getPermittedCpuCores())
				.specialConditions(model.getSpecialConditions())
				.build();
		return new HyperonLicenseDto(
				model.getId(),
				DatatypeConverter.parseBase64Binary(model.getSignature()),
				licenseDetails
		);
	}

	@Override
	public List<License> toModel(List<HyperonLicenseDto> dtos) {
		return MappersProvider.LICENSE_MAPPER.toEntity(dtos);
	}

	@Override
	public List<HyperonLicenseDto> toDto(List<License> models) {
		// Sized to the input and filled in order, so output index i matches input index i; models
		// must not be null.
		final List<HyperonLicenseDto> licenses = new ArrayList<>(models.size());
		for (final License model : models) {
			licenses.add(toDto(model));
		}
		return licenses;
	}
}
