/*
 * Identifies a function by its code plus optional region info: profile code, region code and
 * version number. Lombok equality covers both fields. Each region getter returns null when no
 * region info is held. The four-argument constructor builds region info only when version is
 * non-null, so a profile and region given without a version are dropped.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

@ToString
@EqualsAndHashCode
public class FunctionIdentifier {

	
	@Getter
	private final String functionCode;

	private ParFunRegionInfoModel regionInfoModel;

	public FunctionIdentifier(String functionCode){
		this.functionCode = functionCode;
	}

	public FunctionIdentifier(String functionCode, String profileCode, String regionCode, String version) {
		this.functionCode = functionCode;
		if(version != null) {
			this.regionInfoModel = new ParFunRegionInfoModel(profileCode, regionCode, version);
		}
	}

	public FunctionIdentifier(String functionCode, ParFunRegionInfoModel regionInfo) {
		this.functionCode = functionCode;
		this.regionInfoModel = regionInfo;
	}


	public String getProfileCode() {
		return regionInfoModel==null? null : regionInfoModel.getProfileCode();
	}

	public String getRegionCode() {
		return regionInfoModel==null? null : regionInfoModel.getRegionCode();
	}

	public String getVersion() {
		return regionInfoModel==null? null : regionInfoModel.getVersionNumber();
	}
}
