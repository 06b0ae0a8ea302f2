/*
 * Builds univocity CSV readers and writers that all use a semicolon delimiter. Writers are either
 * bound to a bean class, turning its objects into rows, or have quoting turned off for raw output.
 * Parsers always take the first row as headers and pass the rows to a supplied processor, and
 * parse collects them as beans of a given class.
 */
package pl.dormezo.mpp.snapshot.csv;

import com.univocity.parsers.common.Context;
import com.univocity.parsers.common.processor.BeanListProcessor;
import com.univocity.parsers.common.processor.BeanWriterProcessor;
import com.univocity.parsers.common.processor.core.Processor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class CsvUtils {

    private static final char CSV_DELIMITER = ';';

    public static CsvWriter getSkipQuoteCsvWriter(Writer writer) {
        return new CsvWriter(writer, skipQuoteSettings());
    }

    public static CsvWriter getCsvWriter(Writer writer, Class<?> beanType) {
        return new CsvWriter(writer, writerSettings(beanType));
    }

    private static CsvWriterSettings writerSettings(Class<?> beanType) {
        CsvWriterSettings settings = commonWriterSettings();
        settings.setRowWriterProcessor(new BeanWriterProcessor(beanType));
        return settings;
    }

    private static CsvWriterSettings skipQuoteSettings() {
        CsvWriterSettings settings = commonWriterSettings();
        // Setting the quote and quote escape to the NUL character, with escaping off, writes
        // values exactly as given, without surrounding quotes.
        settings.getFormat().setQuote('\0');
        settings.getFormat().setQuoteEscape('\0');
        settings.setQuoteEscapingEnabled(false);
        return settings;
    }

    private static CsvWriterSettings commonWriterSettings() {
        CsvWriterSettings settings = new CsvWriterSettings();
        settings.getFormat().setDelimiter(CSV_DELIMITER);
        return settings;
    }

    /**
     * Parsing begins only when the caller feeds input to the returned parser; the processor then
     * receives each row after the header.
     */
    public static <T extends Context> CsvParser getCsvParser(Processor<T> processor) {
        return new CsvParser(parserSettings(processor));
    }

    public <T> List<T> parse(Path file, Class<T> clazz) throws IOException {
        BeanListProcessor<T> rowProcessor = new BeanListProcessor<>(clazz);
        CsvParser parser = new CsvParser(parserSettings(rowProcessor));
        // Files.newBufferedReader reads UTF-8; try-with-resources closes the reader even if
        // parsing fails, before the collected beans are returned.
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            parser.parse(reader);
        }
        return rowProcessor.getBeans();
    }

    private static <T extends Context> CsvParserSettings parserSettings(Processor<T> processor) {
        CsvParserSettings settings = new CsvParserSettings();
        settings.getFormat().setDelimiter(CSV_DELIMITER);
        // Detects the line ending from the input, so files with LF or CRLF endings both parse.
        settings.setLineSeparatorDetectionEnabled(true);
        // The first row becomes the header that columns are matched against, and it is not passed
        // on as data.
        settings.setHeaderExtractionEnabled(true);
        settings.setProcessor(processor);
        return settings;
    }


}
