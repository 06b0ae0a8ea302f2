/*
 * Runtime exception raised by LicenseExtractor when license text has missing or misordered begin
 * and end marker lines.
 */
package pl.dormezo.mpp.domain.license;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class MalformedLicenseException extends HyperonRuntimeException {

	public MalformedLicenseException(String msg) {
		super(msg);
	}
	
	public MalformedLicenseException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
}
