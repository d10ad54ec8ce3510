/*
 * Holds one station as Jackson reads it from JSON and converts it into a GasStation. Several JSON
 * keys map to the same field (imagePath or logoUrl, fuels or fuelInfoList, phone or phoneNumber,
 * services or gasStationServices). Either spelling is accepted, and when both appear the later one
 * in the document wins. Nested private wrappers subclass the model types and add the setters
 * Jackson fills them through.
 */
package com.obdalia.gasvisor.api;

import com.obdalia.gasvisor.model.Address;
import com.obdalia.gasvisor.model.FuelInfo;
import com.obdalia.gasvisor.model.FuelType;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.model.GasStationServiceInfo;
import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.utils.Helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class GasStationWrapper
{
	private String mId;
	private String mName;
	private Address mAddress;
	private Location mLocation;
	private String mLogoUrl;
	private String mBrand;
	private String mBrandLogoUrl;
	private List<? extends FuelInfo> mFuelInfoList = Collections.emptyList();
	private String mPhoneNumber;
	private String mEmail;
	private List<? extends GasStationServiceInfo> mGasStationServices = Collections.emptyList();

	public void setId(String id)
	{
		mId = id;
	}
	
	public String getId()
	{
		return mId;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public void setAddress(AddressWrapper address)
	{
		mAddress = address;
	}
	
	public void setLocation(LocationWrapper location)
	{
		mLocation = location;
	}

	public void setImagePath(String logoUrl)
	{
		mLogoUrl = logoUrl;
	}
	
	public void setLogoUrl(String logoUrl)
	{
		mLogoUrl = logoUrl;
	}

	/**
	 * A null etailer leaves any brand set by setBrand or setBrandLogoUrl unchanged; when both
	 * forms appear, whichever key comes later in the JSON wins.
	 */
	public void setEtailer(EtailerWrapper etailer)
	{
		if (etailer != null)
		{
			mBrand = etailer.mName;
			mBrandLogoUrl = etailer.mLogoPath;
		}
	}
	
	public void setBrand(String brand)
	{
		mBrand = brand;
	}
	
	public void setBrandLogoUrl(String brandLogoUrl)
	{
		mBrandLogoUrl = brandLogoUrl;
	}

	public void setFuels(List<FuelInfoWrapper> fuelInfoList)
	{
		mFuelInfoList = fuelInfoList;
	}
	
	public void setFuelInfoList(List<FuelInfoWrapper> fuelInfoList)
	{
		mFuelInfoList = fuelInfoList;
	}

	public void setPhone(String phoneNumber)
	{
		mPhoneNumber = phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		mPhoneNumber = phoneNumber;
	}

	public void setEmail(String email)
	{
		mEmail = email;
	}

	public void setServices(List<GasStationServiceInfoWrapper> gasStationServices)
	{
		mGasStationServices = gasStationServices;
	}

	public void setGasStationServices(List<GasStationServiceInfoWrapper> gasStationServices)
	{
		mGasStationServices = gasStationServices;
	}
	
	/**
	 * String fields go through wrapNullString, and the lists are handed over as read-only views;
	 * a list the JSON leaves out stays empty.
	 * Edit URLs come from the enclosing response, not from the station JSON.
	 */
	public GasStation toGasStation(String editFuelUrl, String editStationUrl)
	{
		return new GasStation(mId, Helper.wrapNullString(mName), mAddress,
				mLocation, Helper.wrapNullString(mLogoUrl), Helper.wrapNullString(mBrand), 
				 Helper.wrapNullString(mBrandLogoUrl), 
				 Collections.unmodifiableList(mFuelInfoList),
				 Helper.wrapNullString(mPhoneNumber), Helper.wrapNullString(mEmail), 
				 Collections.unmodifiableList(mGasStationServices), editFuelUrl, editStationUrl);
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static final class AddressWrapper extends Address
	{
		AddressWrapper()
		{
			// The cast selects the Address constructor whose last parameter is a String; every
			// field starts null until its setter runs.
			super(null, null, null, null, (String) null);
		}

		/**
		 * JSON keys are renamed here: address fills address1 and state fills region.
		 */
		void setAddress(String address)
		{
			address1 = address;
		}

		void setZipcode(String zipcode)
		{
			this.zipcode = zipcode;
		}

		void setState(String state)
		{
			region = state;
		}

		void setCountry(String country)
		{
			this.country = country;
		}

		void setCity(String city)
		{
			this.city = city;
		}
		
	}

	/**
	 * Coordinates start at 0,0 and keep that value for any key the JSON leaves out. Without
	 * ignoreUnknown, an extra key inside location makes the mapping fail.
	 */
	private static final class LocationWrapper extends Location
	{
		LocationWrapper()
		{
			super(0.0f, 0.0f);
		}

		public void setLatitude(float latitude)
		{
			mLatitude = latitude;
		}
		
		public void setLongitude(float longitude)
		{
			mLongitude = longitude;
		}
		
	}
	
	private static final class GasStationServiceInfoWrapper extends GasStationServiceInfo
	{
		GasStationServiceInfoWrapper()
		{
			super(null, null);
		}

		public void setName(String name)
		{
			mName = name;
		}

		public void setImagePath(String imageUrl)
		{
			mImageUrl = imageUrl;
		}
		
		public void setImageUrl(String imageUrl)
		{
			mImageUrl = imageUrl;
		}
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static final class FuelInfoWrapper extends FuelInfo
	{
		FuelInfoWrapper()
		{
			// Defaults kept when a fuel entry omits a key: price 0.0, the given colour constant
			// and currency code USD.
			super(null, 0.0d, 0xff0f8e02, "USD", null);
		}

		void setPriceValue(double priceValue)
		{
			mPriceValue = priceValue;
		}

		void setPriceCalour(int priceCalour)
		{
			mPriceColor = priceCalour;
		}

		void setCurrency(String currencyCode)
		{
			mCurrencyCode = currencyCode;
		}				

		/**
		 * Inside FuelInfoWrapper the name FuelTypeWrapper resolves to the nested private class
		 * below, not the package-level one, so the fuel type is read through that class's setters.
		 */
		void setFuelType(FuelTypeWrapper fuelType)
		{
			mFuelType = fuelType;
		}

		/**
		 * Both keys carry milliseconds since the epoch, which is what Date(long) expects.
		 */
		void setDateUpdating(long updated)
		{
			mUpdated = new Date(updated);
		}
		
		void setUpdated(long updated)
		{
			mUpdated = new Date(updated);
		}
		
		private static final class FuelTypeWrapper extends FuelType
		{
			
			
			FuelTypeWrapper()
			{
				super(null, null);
			}

			void setId(String id)
			{
				mId = id;
			}

			void setName(String name)
			{
				mName = name;
			}
			
		}

		
	}
	

	/**
	 * Read only by setEtailer; both setEtailerName and setName write the name, so the JSON may use
	 * etailerName or name.
	 */
	private static final class EtailerWrapper
	{
		private String mName;
		private String mLogoPath;

		public void setEtailerName(String name)
		{
			mName = name;
		}
		
		public void setName(String name)
		{
			mName = name;
		}

		public void setLogoPath(String name)
		{
			mLogoPath = name;
		}
	}
}
