/*
 * Wraps a license's Base64 encoding between the begin and end marker lines, using the platform
 * line separator; LicenseExtractor looks for these exact marker strings when reading it back.
 */
package pl.dormezo.mpp.domain.license;

import javax.xml.bind.JAXBException;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;

public class LicenseFormatter {

	public static final String LICENSE_BEGIN_LINE = "---- BEGIN LICENSE ----";
	public static final String LICENSE_END_LINE = "---- END LICENSE ----";

	public static String createLicenseStringWithPrefixAndSuffix(HyperonLicenseDto license) throws JAXBException {
		return LICENSE_BEGIN_LINE
				+ System.lineSeparator()
				+ LicenseUtil.encodeToBase64(license)
				+ System.lineSeparator()
				+ LICENSE_END_LINE;
	}

}
