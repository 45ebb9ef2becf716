/*
 * Pairs a label and one value with a list of values, each null until its setter runs; setters keep
 * the given reference and return this for chaining.
 */
package app.data;

import java.util.List;

public class Options {
    public Options(){
    }

    private String label = null;


    private List<String> values = null;


    private String value = null;

    public Options setValue(String value) {
this.value = value;
return this;
    }

    public Options setLabel(String label) {
this.label = label;
return this;
    }

    public String getLabel() {
return label;
  }

    public Options setValues(List<String> values) {
this.values = values;
return this;
    }

    public List<String> getValues() {
return values;
  }

    public String getValue() {
return value;
  }

}
