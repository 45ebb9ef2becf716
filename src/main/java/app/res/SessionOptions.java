package app.res;

import java.util.Properties;

public final class SessionOptions {
	private Properties secure = null;
	private boolean properties = false;

	protected boolean isSecure(){
		return properties;
	}

	protected Properties getProperties(){
		return secure;
	}

	private SessionOptions(Properties secure, boolean properties){
		this.secure = secure;
		this.properties = properties;
	}
	
	public static final class Builder {
		
		/**
		 * Every setProperty call writes into this one Properties object, and build passes it
		 * without copying, so later calls also change options already built.
		 */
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
