/*
 * Model handed to the suggestion HTML template: one Suggestion describing a single bundle entry,
 * together with the Headings labels shared by all entries. The nested classes have private fields,
 * getters only and no setters, so their values come from Jackson's convertValue in
 * SuggestionBundleControl. Jackson binds map keys by property name, so renaming a field or getter
 * changes which YAML key is read. SuggestionContent itself is built directly from the two
 * converted beans.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import java.util.List;

public final class SuggestionContent {

    private final Suggestion suggestion;
    private final Headings headings;

    public Suggestion getSuggestion() {
        return suggestion;
    }

    public Headings getHeadings() {
        return headings;
    }

    public SuggestionContent(Suggestion suggestion, Headings headings) {
        this.suggestion = suggestion;
        this.headings = headings;
    }

    /**
     * Includes both parts; Suggestion and Headings have no toString of their own, so they print as
     * default object text.
     */
    @Override
    public String toString() {
        return "SuggestionContent(suggestion=" + this.getSuggestion() + ", headings=" + this.getHeadings() + ")";
    }

    /**
     * One entry of a suggestion's thrown list: an exception name and its description.
     */
    static public class Throw {

        private String exc;
        private String desc;

        public String getExc() {
            return exc;
        }

        public String getDesc() {
            return desc;
        }

    }

    /**
     * One documented parameter: a name and its description.
     */
    static public class Parameter {

        private String name;
        private String desc;

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

    }

    /**
     * One signature argument: its type and name.
     */
    static public class Argument {

        private String type;
        private String name;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Labels read once from the headings entry of a bundle and shared by every suggestion in that
     * bundle. Their names mirror Suggestion's section fields: deprecated, example, output, params,
     * returns, thrown, since and see.
     */
    @SuppressWarnings("unused")
    static public class Headings {

        private String deprecated;
        private String example;
        private String output;
        private String params;
        private String returns;
        private String thrown;
        private String since;
        private String see;

        public String getDeprecated() {
            return deprecated;
        }

        public String getExample() {
            return example;
        }

        public String getOutput() {
            return output;
        }

        public String getParams() {
            return params;
        }

        public String getReturns() {
            return returns;
        }

        public String getThrown() {
            return thrown;
        }

        public String getSince() {
            return since;
        }

        public String getSee() {
            return see;
        }

    }

    /**
     * Content of one suggestion entry. Any key missing from the YAML leaves its field null.
     */
    static public class Suggestion {

        private String type;
        private String name;
        private List<Argument> args;
        private String deprecated;
        private String desc;
        /**
         * Sits beside the shared example heading in Headings; outputAlternativeHeading pairs the
         * same way with the output heading.
         */
        private String exampleAlternativeHeading;
        private List<String> example;
        private String outputAlternativeHeading;
        private String output;
        private List<Parameter> params;
        private String returns;
        private List<Throw> thrown;
        private List<String> see;
        private String since;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public List<Argument> getArgs() {
            return args;
        }

        public String getDeprecated() {
            return deprecated;
        }

        public String getDesc() {
            return desc;
        }

        public String getExampleAlternativeHeading() {
            return exampleAlternativeHeading;
        }

        public List<String> getExample() {
            return example;
        }

        public String getOutputAlternativeHeading() {
            return outputAlternativeHeading;
        }

        public String getOutput() {
            return output;
        }

        public List<Parameter> getParams() {
            return params;
        }

        public String getReturns() {
            return returns;
        }

        public List<Throw> getThrown() {
            return thrown;
        }

        public List<String> getSee() {
            return see;
        }

        public String getSince() {
            return since;
        }

    }
}
