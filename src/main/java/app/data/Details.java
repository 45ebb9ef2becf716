package app.data;

/**
 * Every field starts null and setters return this, so a partly filled instance is normal and
 * callers must null-check each getter.
 */
public class Details {
    public Details(){
    }

    private String delta = null;


    private String gamma = null;


    private String epsilon = null;


    private String beta = null;


    private String alpha = null;

    public Details setDelta(String delta) {
this.delta = delta;
return this;
    }

    public Details setGamma(String gamma) {
this.gamma = gamma;
return this;
    }

    public Details setEpsilon(String epsilon) {
this.epsilon = epsilon;
return this;
    }

    public Details setBeta(String beta) {
this.beta = beta;
return this;
    }

    public Details setAlpha(String alpha) {
this.alpha = alpha;
return this;
    }

    public String getDelta() {
return delta;
  }

    public String getGamma() {
return gamma;
  }

    public String getEpsilon() {
return epsilon;
  }

    public String getBeta() {
return beta;
  }

    public String getAlpha() {
return alpha;
  }

}
