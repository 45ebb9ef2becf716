/*
 * Holds a label, a single value and a list of values, all null until set; each setter stores the
 * reference it is given and returns this, so calls can chain.
 */
package app.data;

import java.util.List;

public class Criteria {
    public Criteria(){
    }

    private String label = null;


    private List<String> values = null;


    private String value = null;

    public Criteria setValue(String value) {
this.value = value;
return this;
    }

    public Criteria setLabel(String label) {
this.label = label;
return this;
    }

    public String getLabel() {
return label;
  }

    public Criteria setValues(List<String> values) {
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
