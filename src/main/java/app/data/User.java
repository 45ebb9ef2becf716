/*
 * Holds a person's contact details as twelve strings, all null until set. Setters store their
 * argument and return this, so a User is usually built in one chained expression, and toString
 * gives a multi-line summary of part of the data.
 */
package app.data;

public class User {
    public User(){
    }

    private String title = null;


    private String firstName = null;


    private String department = null;


    private String lastName = null;


    private String city = null;


    private String country = null;


    private String email = null;


    private String phoneNumber = null;


    private String mobile = null;


    private String fax = null;


    private String streetAddress = null;


    private String zipcode = null;

    public String getTitle() {
return title;
  }

    public String getDepartment() {
return department;
  }

    public String getCity() {
return city;
  }

    public String getCountry() {
return country;
  }

    public String getEmail() {
return email;
  }

    public String getFirstName() {
return firstName;
  }

    public String getLastName() {
return lastName;
  }

    public String getPhoneNumber() {
return phoneNumber;
  }

    public String getMobile() {
return mobile;
  }

    public String getFax() {
return fax;
  }

    public String getStreetAddress() {
return streetAddress;
  }

    public String getZipcode() {
return zipcode;
  }

    /**
     * Prints only eight fields: first and last name, street address, zipcode, city, country, email
     * and phone number; title, department, mobile and fax are left out. Unset fields appear as the
     * text null, because StringBuffer.append writes a null String that way. Example: a User with
     * only firstName set to X yields a first-name line reading X, and every other printed line
     * ends in null.
     */
    public String toString()  {
        return new StringBuffer()
            .append("User\n")
            .append("  First name: ").append(firstName).append("\n")
            .append("  Last name: ").append(lastName).append("\n")
            .append("  Street address: ").append(streetAddress).append("\n")
            .append("  Zipcode: ").append(zipcode).append("\n")
            .append("  City: ").append(city).append("\n")
            .append("  Country: ").append(country).append("\n")
            .append("  Email: ").append(email).append("\n")
            .append("  Phone number: ").append(phoneNumber).append("\n")
            .toString();
    }

    /**
     * Every setter overwrites the previous value without checks; passing null returns the field to
     * its initial state.
     */
    public User setTitle(String title) {
this.title = title;
return this;
    }

    public User setDepartment(String department) {
this.department = department;
return this;
    }

    public User setCity(String city) {
this.city = city;
return this;
    }

    public User setCountry(String country) {
this.country = country;
return this;
    }

    public User setEmail(String email) {
this.email = email;
return this;
    }

    public User setFirstName(String firstName) {
this.firstName = firstName;
return this;
    }

    public User setLastName(String lastName) {
this.lastName = lastName;
return this;
    }

    public User setPhoneNumber(String phoneNumber) {
this.phoneNumber = phoneNumber;
return this;
    }

    public User setMobile(String mobile) {
this.mobile = mobile;
return this;
    }

    public User setFax(String fax) {
this.fax = fax;
return this;
    }

    public User setStreetAddress(String streetAddress) {
this.streetAddress = streetAddress;
return this;
    }

    public User setZipcode(String zipcode) {
this.zipcode = zipcode;
return this;
    }
}
