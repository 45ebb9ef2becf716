/*
 * Options for a session, created only through Builder from string properties. The builder hands
 * its own Properties object to each built instance, so later setProperty calls on the same builder
 * also show up in options already built.
 */
package app.res;

import java.util.Properties;

public final class SessionOptions {
	private Properties properties = null;
	private boolean secure = false;

	protected boolean isSecure(){
		return secure;
	}

	protected Properties getProperties(){
		return properties;
	}

	private SessionOptions(Properties properties, boolean secure){
		this.properties = properties;
		this.secure = secure;
	}
	
	/**
	 * setProperty returns the builder for chaining; a later value for the same name replaces the
	 * earlier one, and a null name or value throws NullPointerException.
	 */
	public static final class Builder {
		
		private Properties properties = new Properties();
		private boolean secure = false;
		
		public Builder setProperty(String name, String value) {
			this.properties.setProperty(name, value);
			return this;
		}

		public SessionOptions build() {
			return new SessionOptions(this.properties, this.secure);
		}
	}
}
