package app.data;

/**
 * Seven independent string fields, all null until set. Each setter returns this so values chain in
 * one expression. Nothing checks that any field was filled before use.
 */
public class Bundle2 {
    public Bundle2(){
    }

    private String delta = null;


    private String gamma = null;


    private String epsilon = null;


    private String zeta = null;


    private String alpha = null;


    private String eta = null;


    private String beta = null;

    public String getDelta() {
return delta;
  }

    public String getGamma() {
return gamma;
  }

    public String getEpsilon() {
return epsilon;
  }

    public Bundle2 setZeta(String zeta) {
this.zeta = zeta;
return this;
    }

    public String getAlpha() {
return alpha;
  }

    public Bundle2 setEta(String eta) {
this.eta = eta;
return this;
    }

    public Bundle2 setBeta(String beta) {
this.beta = beta;
return this;
    }

    public Bundle2 setDelta(String delta) {
this.delta = delta;
return this;
    }

    public Bundle2 setGamma(String gamma) {
this.gamma = gamma;
return this;
    }

    public Bundle2 setEpsilon(String epsilon) {
this.epsilon = epsilon;
return this;
    }

    public String getZeta() {
return zeta;
  }

    public Bundle2 setAlpha(String alpha) {
this.alpha = alpha;
return this;
    }

    public String getBeta() {
return beta;
  }

    public String getEta() {
return eta;
  }

}
