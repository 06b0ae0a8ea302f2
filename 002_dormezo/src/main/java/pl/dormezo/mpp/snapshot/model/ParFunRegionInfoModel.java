/*
 * Immutable triple of profile, region and version codes. Lombok supplies the getters, equality and
 * the three-argument constructor, while the two-argument constructor leaves the version null.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Holds profile, region and version codes.
 */
@Value
@AllArgsConstructor
public class ParFunRegionInfoModel {
	private String profileCode;
	private String regionCode;
	private String versionNumber;

	public ParFunRegionInfoModel(String profileCode, String regionCode) {
		this.profileCode = profileCode;
		this.regionCode = regionCode;
		this.versionNumber = null;
	}
}
