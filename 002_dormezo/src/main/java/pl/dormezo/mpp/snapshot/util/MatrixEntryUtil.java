/*
 * Escapes chosen substrings in each value of a string array and restores them again. Each string
 * to escape gets a token: "<#", then its entry in a special-characters mapping (or the string
 * itself when unmapped), then "#>". For example, with the defaults "a;b" encodes to "a<#s#>b".
 * encodeEntry and decodeEntry both run every value through transform. transform applies each pair
 * of the one mapping built in the constructor, in the map's iteration order.
 */
package pl.dormezo.mpp.snapshot.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MatrixEntryUtil {

  private static final Set<String> DEFAULT_STRINGS_TO_ESCAPE = createDefaultStringsToEscape();
  private static final Map<String, String> DEFAULT_SPECIAL_CHARACTERS_MAPPING = createSpecialCharactersMapping();
  private static final String ENCODED_VALUE_PREFIX = "<#";
  private static final String ENCODED_VALUE_SUFFIX = "#>";

  /**
   * Key is the raw string and value is its token. The map is built once and shared by encoding and
   * decoding, so both use the same pairs.
   */
  private final Map<String, String> decodedToEncodedStringsMapping;

  private MatrixEntryUtil(Set<String> stringsToEscape, Map<String, String> specialCharactersMapping) {
    this.decodedToEncodedStringsMapping = createDefaultEscapeMapping(stringsToEscape, specialCharactersMapping);
  }

  private Map<String, String> createDefaultEscapeMapping(Set<String> decodedStrings, Map<String, String> specialCharactersMapping) {
    return decodedStrings.stream()
        .collect(Collectors.toMap(Function.identity(), createEncodingFunction(specialCharactersMapping)));
  }

  public static MatrixEntryUtil createWithDefaultStringsToEscape() {
    return new MatrixEntryUtil(DEFAULT_STRINGS_TO_ESCAPE, DEFAULT_SPECIAL_CHARACTERS_MAPPING);
  }

  public static MatrixEntryUtil createWithCustomStringsToEscape(Set<String> stringsToEscape) {
    return new MatrixEntryUtil(stringsToEscape, Collections.emptyMap());
  }

  public static MatrixEntryUtil createWithCustomStringsToEscapeAndCustomMapping(Set<String> decodedStrings, Map<String, String> specialCharactersMapping) {
    return new MatrixEntryUtil(decodedStrings, specialCharactersMapping);
  }

  /**
   * For example, with the default mapping ";" becomes "<#s#>". With an empty mapping, "x" becomes
   * "<#x#>".
   */
  private Function<String, String> createEncodingFunction(Map<String, String> specialCharactersMapping) {
    return val -> ENCODED_VALUE_PREFIX + specialCharactersMapping.getOrDefault(val, val) + ENCODED_VALUE_SUFFIX;
  }

  public String[] encodeEntry(String[] entry) {
    String[] encodedEntry = new String[entry.length];
    for (int i = 0; i < entry.length; i++) {
      encodedEntry[i] = encode(entry[i]);
    }
    return encodedEntry;
  }

  private String encode(String entryValue) {
    return transform(entryValue, String::replace);
  }

  public String[] decodeEntry(String[] encodedEntry) {
    String[] decodedEntry = new String[encodedEntry.length];
    for (int i = 0; i < encodedEntry.length; i++) {
      decodedEntry[i] = decode(encodedEntry[i]);
    }
    return decodedEntry;
  }

  private String decode(String entryValue) {
    // The arguments are swapped here, so every token is replaced by its raw string.
    return transform(entryValue, (value, encoded, decoded) -> value.replace(decoded, encoded));
  }

  private String transform(String entryValue, Transformable action) {
    // Null and empty values are returned unchanged, so no replacement runs on them.
    if (StringUtils.isEmpty(entryValue)) {
      return entryValue;
    }
    String transformedValue = entryValue;
    // Each pair works on the result of the previous pair, so earlier replacements are visible to
    // later ones.
    for (Map.Entry<String, String> entry : decodedToEncodedStringsMapping.entrySet()) {
      transformedValue = action.transform(transformedValue, entry.getKey(), entry.getValue());
    }
    return transformedValue;
  }

  private static Set<String> createDefaultStringsToEscape() {
    return new HashSet<>(Arrays.asList("\n", "\r", ";"));
  }

  private static Map<String, String> createSpecialCharactersMapping() {
    Map<String, String> mapping = new HashMap<>();
    mapping.put("\n", "n");
    mapping.put("\r", "r");
    mapping.put(";", "s");
    return mapping;
  }

  @FunctionalInterface
  private interface Transformable {
    String transform(String value, String key, String replacement);
  }
}
