/*
 * One validation message with its text, position and position type key.
 */
package pl.dormezo.mpp.mp.service.sonar;

public interface SonarValidationMessage {

    String getMessage();

    String getPosition();

    String getPositionTypeMessageKey();

    String getValidationResult();

}
