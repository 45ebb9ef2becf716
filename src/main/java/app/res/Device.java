package app.res;

import app.data.User;

/**
 * Every method dereferences the wrapped User, so it must be set before any call. Setters change
 * that User in place, and getUser returns the same instance, so changes are shared with its
 * holders.
 */
public class Device {

	private User user = null;
	
	protected Device setUser(User user){
		this.user = user;
		return this;
	}
	
	public String getCountry() {
		
		return this.user.getCountry();
	}

	public void setFirstName(String firstName) {
		
		this.user.setFirstName(firstName);
	}

	public String getFirstName() {
		
		return this.user.getFirstName();
	}

	public String getLastName() {
		
		return this.user.getLastName();
	}

	public void setStreetAddress(String streetAddress) {
		
		this.user.setStreetAddress(streetAddress);
	}

	public String getStreetAddress() {
		
		return this.user.getStreetAddress();
	}
	
	protected User getUser(){
		return this.user;
	}

	public String getZipcode() {
		return this.user.getZipcode();
	}
	
	@Override
	public String toString(){
		return this.user.toString();
	}

	public String getCity() {
		return this.user.getCity();
	}
	
	public void setCountry(String country) {
		this.user.setCountry(country);
	}

	public String getEmail() {
		return this.user.getEmail();
	}

	public void setLastName(String lastName) {
		this.user.setLastName(lastName);
		
	}

	public void setPhoneNumber(String phoneNumber) {
		this.user.setPhoneNumber(phoneNumber);
		
	}

	public String getPhoneNumber() {
		return this.user.getPhoneNumber();
	}

	public void setZipcode(String zipcode) {
		this.user.setZipcode(zipcode);
		
	}

	public void setCity(String city) {
		this.user.setCity(city);
		
	}

	protected Device(User user){
		this.user = user;
	}
	
	
}
