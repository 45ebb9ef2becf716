package app.res;

import app.data.User;

/**
 * Every method dereferences the wrapped User, so it must be set before any call. Setters change
 * that User in place, and getDevice returns the same instance, so changes are shared with its
 * holders.
 */
public class Device {

	private User device = null;
	
	protected Device setDevice(User device){
		this.device = device;
		return this;
	}
	
	public String getCountry() {
		
		return this.device.getCountry();
	}

	public void setFirstName(String firstName) {
		
		this.device.setFirstName(firstName);
	}

	public String getFirstName() {
		
		return this.device.getFirstName();
	}

	public String getLastName() {
		
		return this.device.getLastName();
	}

	public void setStreetAddress(String streetAddress) {
		
		this.device.setStreetAddress(streetAddress);
	}

	public String getStreetAddress() {
		
		return this.device.getStreetAddress();
	}
	
	protected User getDevice(){
		return this.device;
	}

	public String getZipcode() {
		return this.device.getZipcode();
	}
	
	@Override
	public String toString(){
		return this.device.toString();
	}

	public String getCity() {
		return this.device.getCity();
	}
	
	public void setCountry(String country) {
		this.device.setCountry(country);
	}

	public String getEmail() {
		return this.device.getEmail();
	}

	public void setLastName(String lastName) {
		this.device.setLastName(lastName);
		
	}

	public void setPhoneNumber(String phoneNumber) {
		this.device.setPhoneNumber(phoneNumber);
		
	}

	public String getPhoneNumber() {
		return this.device.getPhoneNumber();
	}

	public void setZipcode(String zipcode) {
		this.device.setZipcode(zipcode);
		
	}

	public void setCity(String city) {
		this.device.setCity(city);
		
	}

	protected Device(User device){
		this.device = device;
	}
	
	
}
