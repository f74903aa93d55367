package com.dorletia.docappointment;

/**
 * Holder for one row of the users table. Every field is taken as given, with no parsing or checks.
 */
public class User {
	public int user_id;
	public String first_name;
	public String last_name;
	public String medicareno;
	public String medicarelineno;
	public String email;
	public String mobile;
	public String user_type;
	public String company;
	public String dob;
	public String username;
	public String password;

	public User(int user_id, String first_name, String last_name, String medicareno, String medicarelineno, String email, String mobile, String user_type, String company, String dob, String username, String password) {
	   this.user_id = user_id;
	   this.first_name = first_name;
	   this.last_name = last_name;
	   this.medicareno = medicareno;
	   this.medicarelineno = medicarelineno;
	   this.email = email;
	   this.mobile = mobile;
	   this.user_type = user_type;
	   this.company = company;
	   this.dob = dob;
	   this.username = username;
	   this.password = password;
	}
}
