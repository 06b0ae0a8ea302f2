/*
 * Lists the accepted file extensions; getSuffix returns each with a leading dot, for example
 * ".js".
 */
package pl.dormezo.mpp.imports.function;

public enum CorrectFileSuffixes {

  JS("js"), GROOVY("groovy"), DEFINITION("xlsx");

  private String suffix;

  CorrectFileSuffixes(String suffix) {
    this.suffix = suffix;
  }

  public String getSuffix() {
    return "." + suffix;
  }
}
