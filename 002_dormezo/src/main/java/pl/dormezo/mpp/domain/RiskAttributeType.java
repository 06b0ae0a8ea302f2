/*
 * Lists the three value kinds a risk attribute can take: number, text and date.
 */
package pl.dormezo.mpp.domain;

public enum RiskAttributeType {
    NUMBER, TEXT, DATE
}
