/*
 * Converts licence dates between java.util.Date and yyyy-MM-dd text for JAXB, using the JVM's
 * default time zone in both directions.
 */
package pl.dormezo.mpp.domain.license.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.utils.DateUtil;

/**
 * Reads and writes the licence validity dates as yyyy-MM-dd. An empty element means no date (an
 * open end of validity).
 */
public class DateXmlAdapter extends XmlAdapter<String, Date> {

    @Override
    public Date unmarshal(String value) throws Exception {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DateUtil.SHORT_DATE_FORMAT);
        // Strict parsing: an impossible day or month fails with a ParseException instead of
        // rolling over into the next month.
        format.setLenient(false);
        return format.parse(value.trim());
    }

    @Override
    public String marshal(Date value) {
        return value == null ? null : new SimpleDateFormat(DateUtil.SHORT_DATE_FORMAT).format(value);
    }
}
