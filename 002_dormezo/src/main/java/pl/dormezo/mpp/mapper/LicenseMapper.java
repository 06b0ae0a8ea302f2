/*
 * Declares MapStruct conversion of HyperonLicenseDto objects, singly or in lists, into License
 * entities, leaving id unset.
 */
package pl.dormezo.mpp.mapper;

import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.domain.license.db.License;

@Mapper
public interface LicenseMapper {

  List<License> toEntity(List<HyperonLicenseDto> dto);

  /**
   * Encodes the raw signature bytes as Base64 text, e.g. bytes {1, 2, 3} become "AQID".
   */
  default  String createSignature(byte[] signature){
    return DatatypeConverter.printBase64Binary(signature);
  }

  @Mappings({
      @Mapping(target = "signature", source = "signature", qualifiedByName = "createSignature"),
      @Mapping(target = "id", source = "id", ignore = true)
  })
  License toEntity(HyperonLicenseDto dto);

}
