/*
 * Extends Spring's placeholder configurer to keep static copies of every loaded property and each
 * placeholder it resolves, and to log both as sorted, padded tables. processProperties first lets
 * the superclass resolve bean definitions, which calls resolvePlaceholder and fills
 * placeholdersMap, then copies all properties into propertiesMap. Because both maps are static,
 * other code can read values through getProperty and getProperties without holding an instance.
 * Values whose key fully matches the excludeFromLogging regex are logged as "***".
 */
package pl.dormezo.mpp.utils.spring;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class HyperonPropertyProvider
    extends PropertyPlaceholderConfigurer {

  private static final Logger log = LoggerFactory.getLogger(HyperonPropertyProvider.class);

  private static Map<String, String> propertiesMap = new HashMap<>();

  private static Map<String, String> placeholdersMap = new HashMap<>();

  /**
   * Null until setExcludeFromLogging is called; while null, mask returns every value unchanged.
   */
  private static Pattern excludeFromLoggingPattern;

  @Override
  protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props)
      throws BeansException {
    super.processProperties(beanFactory, props);
    copyProperties(props);
    printProperties();
  }

  @Override
  protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
    String value = super.resolvePlaceholder(placeholder, props, systemPropertiesMode);
    // Placeholders containing ':' are not recorded, and only the first resolution of each name is
    // logged and stored, so repeated uses produce one entry.
    if (!placeholder.contains(":") && !placeholdersMap.containsKey(placeholder)) {
      log.info("resolving placeholder [{}] to: [{}]", placeholder, mask(placeholder, value));
      placeholdersMap.put(placeholder, value);
    }
    return value;
  }

  public static String getProperty(String name) {
    return propertiesMap.get(name);
  }

  public static Map<String, String> getProperties() {
    // Returns a new map, so callers cannot change the shared one through the result.
    return new HashMap<>(propertiesMap);
  }

  public static void printPlaceholders() {
    printMap(placeholdersMap, "Resolved {} placeholders during context creation:");
  }

  private void copyProperties(Properties props) {
    for (Object key : props.keySet()) {
      // String.valueOf lets non-String keys be stored under their text form.
      String keyStr = String.valueOf(key);
      String valueStr = props.getProperty(keyStr);
      propertiesMap.put(keyStr, valueStr);
    }
  }

  private void printProperties() {
    printMap(propertiesMap, "Loaded {} properties from property files:");    
  }
  
  private static void printMap(Map<String, String> map, String title) {
    log.info(title, Integer.valueOf(map.size()));
    // Keys are padded to the longest key length, at least 20; e.g. keys of lengths 8 and 35 are
    // both padded to 35.
    int maxKeyLen = 20;

    for (String key : map.keySet()) {
      maxKeyLen = Math.max(key.length(), maxKeyLen);
    }

    // Sorting gives a stable alphabetical order, since HashMap iteration order is unspecified.
    SortedSet<String> sortedKeys = new TreeSet<>(map.keySet());

    for (String key : sortedKeys) {
      String value = map.get(key);
      value = mask(key, value);

      log.info("  {} : {}", StringUtils.rightPad(key, maxKeyLen), value);
    }
  }

  public void setExcludeFromLogging(String excludeFromLogging) {
    // The pattern is stored in a static field, so the last call from any instance decides masking;
    // an invalid regex throws here.
    excludeFromLoggingPattern = Pattern.compile(excludeFromLogging);
  }

  private static String mask(String key, String value) {
    // matches() requires the whole key to match, e.g. ".*password" masks "db.password" but not
    // "db.password.hint".
    if (excludeFromLoggingPattern != null && excludeFromLoggingPattern.matcher(key).matches()) {
      return "***";
    }
    return value;
  }
}
