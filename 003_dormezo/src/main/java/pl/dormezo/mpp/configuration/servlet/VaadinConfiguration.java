/*
 * Spring configuration that switches on the Vaadin Spring integration and imports the two named
 * XML bean files from every matching classpath location.
 */
package pl.dormezo.mpp.configuration.servlet;

import com.vaadin.spring.annotation.EnableVaadin;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@Configuration
@EnableVaadin
@ImportResource({
        "classpath*:mpp-context.xml",
        "classpath*:mpp-gui-context.xml"
})
public class VaadinConfiguration {

}
