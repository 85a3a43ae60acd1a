/*
 * Carries sixteen attribute fields of one resource: the Parcel constructor reads them in the order
 * writeToParcel writes them, and copy duplicates them field by field. Resource holds one instance,
 * parcels it nested, copies it in its own copy and compares it in its equals. equals checks every
 * field, while hashCode mixes only width and height, which equal objects always share.
 */
package com.baidu.lifenote.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Size, duration, place and extended parameters of a resource (the columns of a resources row).
 * Compared by value, so NoteStore writes them back only when they changed.
 */
public class ResourceAttributes implements Parcelable {

	/**
	 * Rebuilds an instance through the package-private Parcel constructor.
	 */
	public static final Parcelable.Creator<ResourceAttributes> CREATOR = new Parcelable.Creator<ResourceAttributes>() {
		@Override
		public ResourceAttributes createFromParcel(Parcel in) {
			return new ResourceAttributes(in);
		}

		@Override
		public ResourceAttributes[] newArray(int size) {
			return new ResourceAttributes[size];
		}
	};

	/**
	 * Unset numbers stay 0 and unset Strings stay null; both states are parcelled, copied and
	 * compared like any other value.
	 */
	private int width;
	private int height;
	private int duration;
	private String filename;
	private boolean recognised;
	private double latitude;
	private double longitude;
	private double altitude;
	private double radius;
	private String address;
	private String street;
	private String district;
	private String city;
	private String province;
	private String country;
	private String extendedParams;

	public ResourceAttributes() {
	}

	/**
	 * The read order must match writeToParcel field for field; a mismatch shifts every later
	 * value. recognised travels as an int, nonzero meaning true.
	 */
	ResourceAttributes(Parcel in) {
		width = in.readInt();
		height = in.readInt();
		duration = in.readInt();
		filename = in.readString();
		recognised = in.readInt() != 0;
		latitude = in.readDouble();
		longitude = in.readDouble();
		altitude = in.readDouble();
		radius = in.readDouble();
		address = in.readString();
		street = in.readString();
		district = in.readString();
		city = in.readString();
		province = in.readString();
		country = in.readString();
		extendedParams = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(duration);
		out.writeString(filename);
		out.writeInt(recognised ? 1 : 0);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeDouble(altitude);
		out.writeDouble(radius);
		out.writeString(address);
		out.writeString(street);
		out.writeString(district);
		out.writeString(city);
		out.writeString(province);
		out.writeString(country);
		out.writeString(extendedParams);
	}

	/**
	 * Every field is a primitive or an immutable String, so a plain field-by-field copy shares
	 * nothing that can change; a field left out here reverts to its default in the copy.
	 */
	public ResourceAttributes copy() {
		ResourceAttributes attrs = new ResourceAttributes();
		attrs.width = width;
		attrs.height = height;
		attrs.duration = duration;
		attrs.filename = filename;
		attrs.recognised = recognised;
		attrs.latitude = latitude;
		attrs.longitude = longitude;
		attrs.altitude = altitude;
		attrs.radius = radius;
		attrs.address = address;
		attrs.street = street;
		attrs.district = district;
		attrs.city = city;
		attrs.province = province;
		attrs.country = country;
		attrs.extendedParams = extendedParams;
		return attrs;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * filename has no getter here but still travels in the Parcel and takes part in equals.
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	public boolean isRecognised() {
		return recognised;
	}

	public void setRecognised(boolean recognised) {
		this.recognised = recognised;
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

	// The accuracy of the location, in meters.
	public void setRadius(double radius) {
		this.radius = radius;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getExtendedParams() {
		return extendedParams;
	}

	public void setExtendedParams(String extendedParams) {
		this.extendedParams = extendedParams;
	}

	// An image description is kept in the extended parameters, the one attribute NoteStore writes
	// back for a resource that is already stored.
	public void setDescription(String description) {
		// setExtendedParams writes the same field, so whichever of the two runs last decides the
		// stored value.
		this.extendedParams = description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ResourceAttributes)) {
			return false;
		}
		ResourceAttributes other = (ResourceAttributes) o;
		// Doubles go through Double.compare, so two NaN values count as equal and 0.0 differs from
		// -0.0, the opposite of what plain == would decide in both cases.
		return width == other.width && height == other.height && duration == other.duration
				&& recognised == other.recognised
				&& Double.compare(latitude, other.latitude) == 0
				&& Double.compare(longitude, other.longitude) == 0
				&& Double.compare(altitude, other.altitude) == 0
				&& Double.compare(radius, other.radius) == 0
				&& NoteType.eq(filename, other.filename) && NoteType.eq(address, other.address)
				&& NoteType.eq(street, other.street) && NoteType.eq(district, other.district)
				&& NoteType.eq(city, other.city) && NoteType.eq(province, other.province)
				&& NoteType.eq(country, other.country)
				&& NoteType.eq(extendedParams, other.extendedParams);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since equal objects share width and height; for example, 640 by
		// 480 gives 640 * 31 + 480 = 20320.
		return width * 31 + height;
	}
}
