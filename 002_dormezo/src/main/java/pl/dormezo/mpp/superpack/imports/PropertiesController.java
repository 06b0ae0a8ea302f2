/*
 * Loads the property definitions that were split out of a superpack's pack.xml, validates them,
 * and substitutes their values into pack.xml. The parsed Properties object is kept in the
 * inherited nodeObject field as a cache. getProperties or isValid fill that cache, and
 * replacePropertiesInConfig reads it without loading it, so one of the first two must run before
 * it. Validation collects readable messages in problems rather than throwing: duplicate codes, bad
 * format patterns, and min/max bounds that are malformed or out of order.
 */
package pl.dormezo.mpp.superpack.imports;

import static pl.dormezo.mpp.utils.Messages.message;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.utils.xml.AbstractXmlElement;

/**
 * Both file paths come from the SuperpackFile passed to the constructor.
 */
public class PropertiesController extends AbstractXmlElement<Properties> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesController.class);
    private final SuperpackFile superpackFile;
    /**
     * Stays null until isValid has run; each validation run replaces it with a fresh list.
     */
    private List<String> problems;

    public PropertiesController(SuperpackFile superpackFile) {

        this.superpackFile = superpackFile;
    }

    /**
     * Unmarshals on the first call only; later calls return the list from the cached object.
     */
    public List<Properties.Property> getProperties() throws IOException, JAXBException {

        if (nodeObject == null) {

            nodeObject = unmarshalProperties();
        }

        return nodeObject.getProperty();
    }

    /**
     * Loads the properties if needed, then runs a full validation; true means no problem was
     * recorded.
     */
    public boolean isValid() throws IOException, JAXBException {

        if (nodeObject == null) {

            nodeObject = unmarshalProperties();
        }

        return validateProperties();
    }

    public List<String> getProblems() {
        return problems;
    }

    /**
     * Replaces every ${code} placeholder in pack.xml with that property's value and rewrites the
     * file as UTF-8; returns false after logging if reading or writing fails.
     */
    public boolean replacePropertiesInConfig() {

        try {
            Path path = Paths.get(superpackFile.getProcessFile());
            Charset charset = StandardCharsets.UTF_8;

            String content = new String(Files.readAllBytes(path), charset);
            for (Properties.Property property : nodeObject.getProperty()) {
                // For code "host" the regex is \$\{host}, which matches the text ${host};
                // quoteReplacement keeps a value like "a$b" literal instead of reading $b as a
                // group reference.
                StringBuilder code = new StringBuilder("\\$\\{");
                code.append(property.getCode());
                code.append("}");
                content = content.replaceAll(code.toString(), Matcher.quoteReplacement(property.getPropertyValue()));
            }
            Files.write(path, content.getBytes(charset));

            LOGGER.trace("pack.xml after properties replacement: " + content);

        } catch (IOException e) {

            LOGGER.error("", e);

            return false;
        }

        return true;
    }

    private boolean validateProperties() {

        problems = new ArrayList<>();
        Set<String> codes = new HashSet<>();

        // Every property goes through the duplicate check, even one that fails later checks.
        for (Properties.Property property : nodeObject.getProperty()) {

            checkDuplications(codes, property);

            // Bounds are checked only when the format pattern itself is usable, because both bound
            // checks build parsers from it.
            if (isFormatCorrect(property)) {

                checkRange(property);
            }
        }

        return problems.isEmpty();
    }

    /**
     * Returns early when neither bound is given; only DATE and NUMBER types have bound checks, and
     * other types pass.
     */
    private void checkRange(Properties.Property property) {

        if (StringUtils.isBlank(property.getMax()) && StringUtils.isBlank(property.getMin())) {
            return;
        }

        switch (property.getType()) {

            case DATE:
                checkDate(property);
                break;

            case NUMBER:
                checkNumber(property);
                break;
        }

    }

    /**
     * Parses min, then max, each through the locale NumberFormat, the property's regex and
     * BigDecimal; any exception becomes one format message naming the failing bound.
     */
    private void checkNumber(Properties.Property property) {

        boolean first = true;

        try {
            BigDecimal min;
            BigDecimal max = null;
            NumberFormat formatter = NumberFormat.getInstance();

            min = getMinNumber(property);

            if (StringUtils.isNotBlank(property.getMax())) {

                // Cleared before max is parsed, so a failure from here on is reported against the
                // "to" bound and max value instead of min.
                first = false;

                // The result is discarded; the call only makes text the locale number parser
                // rejects fail with ParseException.
                formatter.parse(property.getMax());
                Pattern pattern = Pattern.compile(property.getFormat());

                if (!pattern.matcher(property.getMax()).matches()) {

                    throw new MpException("Invalid format");
                }

                max = new BigDecimal(property.getMax());
            }

            // Equal bounds pass; for min "10" and max "5" the compare gives 1 and an
            // incorrect-range message is added.
            if (min != null && max != null && min.compareTo(max) > 0) {

                problems.add(message("superpack.validation.properties.incorrectRange",
                        property.getCode(), property.getMin(), property.getMax()));
            }
        } catch (Exception e) {
            LOGGER.error("", e);

            problems.add(message("superpack.validation.properties.incorrectRangeFormat",
                    property.getCode(),
                    first ?
                            message("superpack.validation.properties.rangeFrom") :
                            message("superpack.validation.properties.rangeTo"),
                    first ? property.getMin() : property.getMax(),
                    property.getFormatValidationMsg()));
        }
    }

    /**
     * Returns null for a blank min; otherwise the text must parse, fully match the format regex
     * and be a valid BigDecimal, or an exception propagates to checkNumber.
     */
    private BigDecimal getMinNumber(Properties.Property property) throws ParseException {
        NumberFormat formatter = NumberFormat.getInstance();
        BigDecimal min;
        min = null;
        if (StringUtils.isNotBlank(property.getMin())) {
            formatter.parse(property.getMin());
            Pattern pattern = Pattern.compile(property.getFormat());
            if (!pattern.matcher(property.getMin()).matches()) {

                throw new MpException("Invalid format");
            }
            min = new BigDecimal(property.getMin());
        }
        return min;
    }

    /**
     * Uses the format as a SimpleDateFormat pattern for both bounds; only ParseException is turned
     * into a format message.
     */
    private void checkDate(Properties.Property property) {

        boolean first = true;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(property.getFormat());
            // Strict parsing rejects out-of-range fields instead of rolling them over into the
            // next unit.
            formatter.setLenient(false);
            Date min = getMinDate(property, formatter);

            Date max = null;
            if (StringUtils.isNotBlank(property.getMax())) {
                first = false;
                max = formatter.parse(property.getMax());

                // parse(String) does not need to consume the whole text, so comparing lengths with
                // the pattern also rejects trailing text and fields with a different width.
                if (property.getMax().length() != property.getFormat().length()) {
                    throw new ParseException("Format", 0);
                }
            }

            // Unlike numbers, equal dates are rejected: min must be strictly before max.
            if (min != null && max != null && !min.before(max)) {
                problems.add(message("superpack.validation.properties.incorrectRange",
                        property.getCode(), property.getMin(), property.getMax()));
            }
        } catch (ParseException e) {

            problems.add(message("superpack.validation.properties.incorrectRangeFormat",
                    property.getCode(),
                    first ?
                            message("superpack.validation.properties.rangeFrom") :
                            message("superpack.validation.properties.rangeTo"),
                    first ? property.getMin() : property.getMax(),
                    property.getFormatValidationMsg()));
        }
    }

    private Date getMinDate(Properties.Property property, SimpleDateFormat formatter) throws ParseException {
        Date min;
        min = null;
        if (StringUtils.isNotBlank(property.getMin())) {
            min = formatter.parse(property.getMin());

            if (property.getMin().length() != property.getFormat().length()) {
                throw new ParseException("Inny format", 0);
            }
        }
        return min;
    }


    /**
     * The first occurrence of a code is accepted; each repeat adds a message, so three equal codes
     * give two messages.
     */
    private void checkDuplications(Set<String> codes, Properties.Property property) {

        if (codes.contains(property.getCode())) {

            problems.add(message("superpack.validation.properties.duplicated", property.getCode()));
        }

        codes.add(property.getCode());
    }

    /**
     * DATE formats must be SimpleDateFormat patterns; every other type treats the format as a
     * regular expression.
     */
    private boolean isFormatCorrect(Properties.Property property) {

        switch (property.getType()) {

            case DATE:
                return isDateFormatCorrect(property);
            default:
                return isOtherFormatCorrect(property);
        }
    }

    private boolean isOtherFormatCorrect(Properties.Property property) {

        try {
            Pattern.compile(property.getFormat());

            return true;
        } catch (PatternSyntaxException e) {

            LOGGER.error("", e);

            problems.add(message("superpack.validation.properties.incorrectFormat",
                    property.getFormat(), property.getCode()));
        }

        return false;
    }

    private boolean isDateFormatCorrect(Properties.Property property) {
        try {
            new SimpleDateFormat(property.getFormat());

            return true;
        } catch (IllegalArgumentException e) {

            LOGGER.error("", e);

            problems.add(message("superpack.validation.properties.incorrectFormat",
                    property.getFormat(), property.getCode()));
        }

        return false;
    }

    /**
     * Reads the properties file through a StAX reader with DTD and external entity support turned
     * off, then binds it to Properties with JAXB.
     */
    private Properties unmarshalProperties() throws IOException, JAXBException {

        Path path = Paths.get(superpackFile.getPropertiesFile());
        Charset charset = StandardCharsets.UTF_8;

        // no DTDs or external entities in the uploaded properties
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        XMLStreamReader source;
        try {
            source = inputFactory.createXMLStreamReader(Files.newBufferedReader(path, charset));
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }

        JAXBContext jaxbContext = JAXBContext.newInstance(Properties.class);

        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // Any validation event aborts unmarshalling with an ImportException, so the first problem
        // stops the load.
        jaxbUnmarshaller.setEventHandler(new ValidationEventHandler() {
            @Override
            public boolean handleEvent(ValidationEvent event) {
                throw new ImportException(event.getMessage(), event.getLinkedException());
            }
        });

        // Binding by declared type accepts the document whatever its root element is named.
        JAXBElement<Properties> r = jaxbUnmarshaller.unmarshal(source, Properties.class);

        return r.getValue();
    }

}
