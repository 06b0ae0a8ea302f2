/*
 * Converts objects to and from JSON text with Jackson, and each method wraps any failure in a
 * RuntimeException that keeps the cause. The String overloads put the text in a StringReader or
 * gather output in a StringWriter, then hand off to the Reader and Writer versions. All mapper
 * settings therefore live in those three methods.
 */
package pl.dormezo.mpp.mp.service.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ObjectReaderWriter {

    public void write(Object objToWrite, Writer out) {
        try {
            // A new ObjectMapper is built on every call, and its output is pretty-printed with
            // indentation.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
            objectMapper.writeValue(out, objToWrite);
        } catch (Exception e) {
            throw new RuntimeException("Error writing to json", e);
        }
    }

    public <T> T read(Class<T> type, Reader source) {
        try {
            /* support for jdk8 types and any other modules found on the classpath */
            ObjectMapper objectMapper = new ObjectMapper()
                    .registerModule(new Jdk8Module())
                    .findAndRegisterModules();
            T obj = objectMapper.readValue(source, type);
            return obj;
        } catch (Exception e) {
            throw new RuntimeException("Error reading " + type + " from json", e);
        }
    }

    public <K, V> Map<K, V> readMap(Reader source) {
        try {
            TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {
            };
            ObjectMapper objectMapper = new ObjectMapper();
            // The JSON is always parsed as a map of String to String, whatever K and V the caller
            // names; the raw cast only relabels that map.
            Map<K, V> obj = (Map) objectMapper.readValue(source, typeRef);
            return obj;
        } catch (Exception e) {
            throw new RuntimeException("Error reading Map from json", e);
        }
    }

    public String write(Object objToWrite) {
        StringWriter writer = new StringWriter();
        write(objToWrite, writer);
        return writer.toString();
    }

    public <T> T read(Class<T> type, String content) {
        // Null content throws from the StringReader constructor, before the try block, so it is
        // not wrapped.
        return read(type, new StringReader(content));
    }

    public <K, V> Map<K, V> readMap(String source) {
        return readMap(new StringReader(source));
    }
}
