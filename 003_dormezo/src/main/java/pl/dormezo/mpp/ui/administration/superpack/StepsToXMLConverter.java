package pl.dormezo.mpp.ui.administration.superpack;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.superpack.imports.XMLTools;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.PropertyType;

/**
 * This class is used to convert collection of {@link GuiPackStepBean} to XML string representation.
 */
public class StepsToXMLConverter {

	/** class name. */
	static final String XML_GREGORIAN_CALENDAR_TYPE = "XMLGregorianCalendar";
	/** class name. */
	static final String PROPERTY_TYPE = "PropertyType";
	/** class name. */
	static final String ERROR_TYPE = "ErrorType";
	/** element name. */
	static final String PROPERTY_ELEMENT = "Property";
	/** element name. */
	private static final String PROPERTIES_ELEMENT = "properties";
	/** root node. */
	private static final String MPP_PACK = "mpp-pack";
	/** element name. */
	private static final String FILTER_ELEMENT = "filter";
	/** class logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(StepsToXMLConverter.class);
	/** regexpatter for zip file. */
	private static final String PATTERN = "[a-zA-Z\\-_0-9]+\\.zip";
	/** steps to be converted. */
	private final Collection<GuiPackStepBean> steps;
	/** if some required fields are missed - then problems=true. */
	private boolean problems;

	/**
	 * Basic constructor.
	 *
	 * @param steps collection of steps to be converted.
	 */
	public StepsToXMLConverter(Collection<GuiPackStepBean> steps) {
		this.steps = steps;
		this.problems = false;
	}

	/**
	 * returns string representation of sequence of steps.
	 *
	 * @param checkProblems control if {@link HyperonRuntimeException} should be thrown.
	 * @return string XML string representation of sequence of steps.
	 * @throws javax.xml.parsers.ParserConfigurationException
	 * @throws java.lang.ClassNotFoundException
	 * @throws java.lang.InstantiationException
	 * @throws java.lang.IllegalAccessException
	 */
	public String convertToXMLDocument(boolean checkProblems) throws ParserConfigurationException,
			ClassNotFoundException, InstantiationException, IllegalAccessException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// root elements
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement(MPP_PACK);
		// parent tag for properties
		Iterator<GuiPackStepBean> stepIterator = steps.iterator();
		// Consecutive Property steps are grouped under one properties element. A group that ends
		// the sequence is not yet attached, so it is returned and appended here, after every other
		// step element.
		Element propertiesElement = createPropertiedElement(doc, rootElement, stepIterator);
		if (propertiesElement != null) {
			rootElement.appendChild(propertiesElement);
		}
		// The check runs only after every step has been converted, so each step has its problems
		// recorded before the exception. With checkProblems false, the XML is returned even when
		// required values are missing. The problems flag is never cleared, so it stays true for
		// later calls on this instance.
		if (checkProblems && problems) {
			throw new HyperonRuntimeException("not all required set");
		}
		return XMLTools.getXMLAsString(rootElement);
	}

	/**
	 * creates Properties element.
	 *
	 * @param doc document to append to
	 * @param rootElement root element to append to
	 * @param stepIterator iterator of steps to traverse
	 */
	private Element createPropertiedElement(Document doc, Element rootElement,
			Iterator<GuiPackStepBean> stepIterator) {
		Element propertiesElement = null;
		// Step order is kept in the output. For steps A, Property, Property, B, the result is a,
		// properties(property, property), b.
		while (stepIterator.hasNext()) {
			GuiPackStepBean step = stepIterator.next();
			if (PROPERTY_ELEMENT.equals(step.getName())) {
				if (propertiesElement == null) {
					// create new parent tag
					propertiesElement = doc.createElement(PROPERTIES_ELEMENT);
				}
				Element element = doc.createElement(StringUtils.uncapitalize(step.getName()));
				addAttributes(element, step, null);
				propertiesElement.appendChild(element);
			} else {
				// A non-Property step closes the current group. The group is appended before this
				// step's element so the document order matches the step order.
				if (propertiesElement != null) {
					rootElement.appendChild(propertiesElement);
					propertiesElement = null;
				}
				Element element = doc.createElement(StringUtils.uncapitalize(step.getName()));
				// The CDATA section is always created but is attached only when a filter is set.
				// setFilter later replaces its placeholder text, and an unattached section is
				// dropped.
				CDATASection filterValue = doc.createCDATASection(FILTER_ELEMENT);
				if (step.isFilterSet()) {
					Element childElement = doc.createElement(FILTER_ELEMENT);
					childElement.appendChild(filterValue);
					element.appendChild(childElement);
				}
				addAttributes(element, step, filterValue);
				rootElement.appendChild(element);
			}
		}
		return propertiesElement;
	}

	/**
	 * adds attributes to element.
	 *
	 * @param element element to add attributes to
	 * @param step step to get attributes from
	 * @param filterElement filter element
	 */
	private void addAttributes(Element element, GuiPackStepBean step, CDATASection filterElement) {
		// Clears validation marks from a previous conversion before this pass adds new ones.
		step.resetValidation();
		// Only fields declared on the step's own class are read, not inherited ones.
		Field[] fields = step.getStep().getClass().getDeclaredFields();
		for (Field field : fields) {
			if (!DefaultBody.FIELD_TO_OMMIT.contains(field.getName())) {
				field.setAccessible(true);
				setAttribute(element, step, field);
			}
		}
		if (step.isFilterSet()) {
			setFilter(step, filterElement);
		}
	}

	/**
	 * access to filter attribute.
	 *
	 * @param step step to work with
	 * @param filterElement filter element
	 */
	private void setFilter(GuiPackStepBean step, CDATASection filterElement) {
		if (!step.isNewVersionOK()) {
			problems = true;
		}
		// The filter is written even when the version check fails. The failure only raises the
		// problems flag.
		filterElement.setTextContent(step.getFilterString());
	}

	/**
	 * sets attribute.
	 *
	 * @param element element to add attributes to
	 * @param step step to get attributes from
	 * @param field field to read from
	 */
	private void setAttribute(Element element, GuiPackStepBean step, Field field) {
		try {
			// A null field writes no attribute. It counts as a problem only when the field is
			// required.
			if (field.get(step.getStep()) == null) {
				checkIfProblem(step, field);
				return;
			}
			// Types are matched by a substring of the fully qualified class name, not by exact
			// class.
			if (field.getType().getName().contains(ERROR_TYPE)) {
				element.setAttribute(field.getName(), ((ErrorType) field.get(step.getStep())).value());
			} else if (field.getType().getName().contains(PROPERTY_TYPE)) {
				element.setAttribute(field.getName(), ((PropertyType) field.get(step.getStep())).value());
			} else if (field.getType().getName().contains(XML_GREGORIAN_CALENDAR_TYPE)) {
				element.setAttribute(field.getName(),
						((XMLGregorianCalendar) field.get(step.getStep())).toXMLFormat());
			} else {
				String value = field.get(step.getStep()).toString();
				checkIfValueValid(step, field, value);
				element.setAttribute(field.getName(), value);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			// A field that cannot be read is logged and skipped. It is not counted as a problem.
			LOGGER.error("", e);
		}
	}

	/**
	 * checks if value is valid.
	 *
	 * @param step step with potential invalid values
	 * @param field field to read from
	 * @param value filed to be cheked
	 */
	private void checkIfValueValid(GuiPackStepBean step, Field field, String value) {
		// A blank value is still written as an attribute, but the step is marked invalid.
		if (StringUtils.isBlank(value)) {
			markAsInvalid(step, field);
		}
		if (StringUtils.equals("file", field.getName())) {
			// The file value must be a bare zip name made of letters, digits, '-' and '_'. For
			// example "pack_1.zip" passes, while "my pack.zip" or "dir/pack.zip" fails.
			if (!Pattern.matches(PATTERN, value)) {
				step.addIncorrectValue(field.getName(), PATTERN);
				this.problems = true;
			}
		}
	}

	/**
	 * marks step if has some required elements missing.
	 *
	 * @param step to mark
	 * @param field field to mark
	 */
	private void checkIfProblem(GuiPackStepBean step, Field field) {
		if (DefaultBody.isRequired(field)) {
			markAsInvalid(step, field);
		}
	}

	/**
	 * marks step if has some required elements missing.
	 *
	 * @param step to mark
	 * @param field field to mark
	 */
	private void markAsInvalid(GuiPackStepBean step, Field field) {
		step.addProblem(field.getName());
		problems = true;
	}
}
