/*
 * Turns license text into a HyperonLicenseDto: extractFromFile reads a file and passes its text to
 * extract. extract finds the Base64 key, either as the whole text or between LicenseFormatter's
 * begin and end marker lines, and decodes it through LicenseUtil. Mismatched markers raise
 * MalformedLicenseException, while content that cannot be decoded is logged and yields null.
 */
package pl.dormezo.mpp.domain.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;

public class LicenseExtractor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseExtractor.class);

	public HyperonLicenseDto extractFromFile(Path path) throws IOException {
		LOGGER.debug("extracting license from file:{}", path);
		// Bytes are turned into text with the platform default charset.
		return extract(new String(Files.readAllBytes(path)));
	}

	public HyperonLicenseDto extract(String licenseKeyContent) {
		// Dropping carriage returns makes text written with Windows line separators parse the same
		// way as text written with plain newlines.
		licenseKeyContent = licenseKeyContent.replaceAll("\r", "");
		// start points just past the begin marker and end points at the first character of the end
		// marker; 0 means that marker is absent. Example: begin line, newline, ABC, newline, end
		// line gives start 23 and end 28, and substring plus trim leaves ABC.
		int start = licenseKeyContent.contains(LicenseFormatter.LICENSE_BEGIN_LINE) ? 
				licenseKeyContent.indexOf(LicenseFormatter.LICENSE_BEGIN_LINE) + LicenseFormatter.LICENSE_BEGIN_LINE.length() : 0;
		int end = licenseKeyContent.contains(LicenseFormatter.LICENSE_END_LINE) ?
				licenseKeyContent.indexOf(LicenseFormatter.LICENSE_END_LINE) : 0;

		if (isMalformedFormat(start, end)) {
			throw new MalformedLicenseException("incorrect license structure, only key or key "
					+ "between " + LicenseFormatter.LICENSE_BEGIN_LINE + " and " 
					+ LicenseFormatter.LICENSE_END_LINE + " is correct format");
		}

		try {
			return parse(
					(isLicenseKeyWithoutLineSeparators(start, end) ? licenseKeyContent :
							licenseKeyContent.substring(start, end)).trim());
		} catch (JAXBException | ArrayIndexOutOfBoundsException e) {
			LOGGER.error("could not parse licenseKeyContent:{}", licenseKeyContent, e);
			// MalformedLicenseException and any other runtime exception still propagate; only
			// these two failures become null.
			return null;
		}
	}
	
	private boolean isMalformedFormat(int start, int end) {
		// This rejects three cases: only one marker present, or an end marker that sits before the
		// end of the begin marker.
		return (start != 0 && end == 0) || (start == 0 && end != 0) || start > end;
	}
	
	private boolean isLicenseKeyWithoutLineSeparators(int start, int end) {
		return start == 0 && end == 0;
	}

	private HyperonLicenseDto parse(String licenseInBase64) throws JAXBException {
		return LicenseUtil.decodeFromBase64(licenseInBase64);
	}

}
