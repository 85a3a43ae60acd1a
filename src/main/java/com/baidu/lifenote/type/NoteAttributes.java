/*
 * Carries weather, place and source-app fields and moves them through a Parcel. The Parcel
 * constructor and writeToParcel must keep one order: eight strings (fromApp, weather, address,
 * street, district, city, province, country) followed by three doubles (latitude, longitude,
 * altitude). A new field has to go in at the same place in both, or every value after it is read
 * into the wrong field. getWeatherJson and getLocation are aliases returning the weather and
 * address fields.
 */
package com.baidu.lifenote.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather, place and source-app columns of a note row.
 */
public class NoteAttributes implements Parcelable {

	/**
	 * The CREATOR that Parcelable requires; it rebuilds an object through the package-private
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<NoteAttributes> CREATOR = new Parcelable.Creator<NoteAttributes>() {
		@Override
		public NoteAttributes createFromParcel(Parcel in) {
			return new NoteAttributes(in);
		}

		@Override
		public NoteAttributes[] newArray(int size) {
			return new NoteAttributes[size];
		}
	};

	private String fromApp;
	private String weather;
	private String address;
	private String street;
	private String district;
	private String city;
	private String province;
	private String country;
	/**
	 * Unset coordinates stay 0.0, so a real zero cannot be told apart from no value.
	 */
	private double latitude;
	private double longitude;
	private double altitude;

	public NoteAttributes() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; a string written as null comes back as
	 * null.
	 */
	NoteAttributes(Parcel in) {
		fromApp = in.readString();
		weather = in.readString();
		address = in.readString();
		street = in.readString();
		district = in.readString();
		city = in.readString();
		province = in.readString();
		country = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		altitude = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Strings first, in the same order the constructor reads them.
		out.writeString(fromApp);
		out.writeString(weather);
		out.writeString(address);
		out.writeString(street);
		out.writeString(district);
		out.writeString(city);
		out.writeString(province);
		out.writeString(country);
		// The doubles go last, after all eight strings.
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeDouble(altitude);
	}

	public String getFromApp() {
		return fromApp;
	}

	public void setFromApp(String fromApp) {
		this.fromApp = fromApp;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	// The weather column holds the weather as JSON.
	public String getWeatherJson() {
		return weather;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Same value as getAddress; Note.getSourceUrl also reads this address.
	 */
	public String getLocation() {
		return address;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
}
