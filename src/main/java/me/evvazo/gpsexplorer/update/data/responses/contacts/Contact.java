/*
 * Holds one contact record that Gson reads from or writes to JSON, with each field bound to its
 * JSON key through @SerializedName. Lombok generates the accessors, equals, hashCode and toString.
 * Date-like values such as birthday and the various "until" fields stay as raw strings, so no date
 * parsing happens here. The only Date, lastUpdate, sits outside the JSON mapping.
 */
package me.evvazo.gpsexplorer.update.data.responses.contacts;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import lombok.Data;
import lombok.ToString;

@Data
@lombok.Setter
@lombok.Getter
@ToString
public class Contact {

	/**
	 * Because this is a primitive long, a response without "contactid" leaves it at 0 rather than
	 * null, and that 0 can't be told apart from a real id of zero.
	 */
	@SerializedName("contactid")
	private long contactId;
	@SerializedName("salutation")
	private String salutation;
	@SerializedName("name")
	private String name;
	@SerializedName("firstname")
	private String firstName;
	@SerializedName("lastname")
	private String lastName;
	@SerializedName("uniqueid")
	private String uniqueId;
	@SerializedName("street")
	private String street;
	@SerializedName("code")
	private String code;
	@SerializedName("city")
	private String city;
	@SerializedName("country")
	private String country;
	@SerializedName("phone")
	private String phone;
	@SerializedName("mobile")
	private String mobile;
	@SerializedName("email")
	private String email;
	@SerializedName("skype_account")
	private String skypeAccount;
	@SerializedName("fax")
	private String fax;
	@SerializedName("title")
	private String title;
	@SerializedName("department")
	private String department;
	@SerializedName("type")
	private String type;
	@SerializedName("birthday")
	private String birthday;
	@SerializedName("employeesince")
	private String employeeSince;
	@SerializedName("pinnr")
	private String pinNumber;
	@SerializedName("drivercard")
	private String driverCard;
	@SerializedName("drivercarduntil")
	private String driverCardUntil;
	/**
	 * Gson reads this as a JSON integer, so a fractional value such as 1.5 makes parsing of the
	 * whole contact fail instead of being truncated.
	 */
	@SerializedName("drivercardisused")
	private int driverCardIsUsed;
	@SerializedName("licence")
	private String licence;
	@SerializedName("licenceuntil")
	private String licenceUntil;
	@SerializedName("passport")
	private String passport;
	@SerializedName("passportuntil")
	private String passportUntil;
	@SerializedName("passportgovernment")
	private String passportGovernment;
	@SerializedName("nationality")
	private String nationality;
	@SerializedName("creator")
	private int creator;
	@SerializedName("lastdrivercard")
	private String lastDriverCard;
	/**
	 * Unlike the other keys this one is mixed case, and Gson matches key names exactly, so the
	 * JSON must use this spelling for the field to be filled.
	 */
	@SerializedName("photoAttachmentID")
	private String photoAttachmentID;
	
	// Not serialized and left out of equals/hashCode
	private transient Date lastUpdate;
	
	/**
	 * Gson can create the object through this no-argument constructor and then set fields by
	 * reflection, so any key absent from the JSON keeps null or 0.
	 */
	public Contact()
	{
	}
	
	/**
	 * Sets every field, including lastUpdate, which JSON never supplies; arguments are stored as
	 * given, with no null checks and no copy of the Date.
	 */
	public Contact(long contactId, String salutation, String name, String firstName, String lastName, String uniqueId, String street, String code,
	               String city, String country, String phone, String mobile, String email, String skypeAccount, String fax, String title, String department,
	               String type, String birthday, String employeeSince, String pinNumber, String driverCard, String driverCardUntil,
	               int driverCardIsUsed, String licence, String licenceUntil, String passport, String passportUntil,
	               String passportGovernment, String nationality, int creator, String lastDriverCard, String photoAttachmentID, Date lastUpdate)
	{
		this.contactId = contactId;
		this.salutation = salutation;
		this.name = name;
		this.firstName = firstName;
		this.lastName = lastName;
		this.uniqueId = uniqueId;
		this.street = street;
		this.code = code;
		this.city = city;
		this.country = country;
		this.phone = phone;
		this.mobile = mobile;
		this.email = email;
		this.skypeAccount = skypeAccount;
		this.fax = fax;
		this.title = title;
		this.department = department;
		this.type = type;
		this.birthday = birthday;
		this.employeeSince = employeeSince;
		this.pinNumber = pinNumber;
		this.driverCard = driverCard;
		this.driverCardUntil = driverCardUntil;
		this.driverCardIsUsed = driverCardIsUsed;
		this.licence = licence;
		this.licenceUntil = licenceUntil;
		this.passport = passport;
		this.passportUntil = passportUntil;
		this.passportGovernment = passportGovernment;
		this.nationality = nationality;
		this.creator = creator;
		this.lastDriverCard = lastDriverCard;
		this.photoAttachmentID = photoAttachmentID;
		this.lastUpdate = lastUpdate;
	}
	
}
