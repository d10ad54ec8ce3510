/*
 * Top-level object of a stations response, holding a stations array and an editUrls array.
 * toGasStations walks the stations in order and, for each one, scans editUrls for the first entry
 * with the same id. That entry's fuel and station edit URLs are passed to
 * GasStationWrapper.toGasStation, and stations without a match get null URLs.
 */
package com.obdalia.gasvisor.api;

import com.obdalia.gasvisor.model.GasStation;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StationDataWrapper
{
	private List<GasStationWrapper> mStations;
	private List<EditUrlsWrapper> mEditUrls;

	public void setStations(List<GasStationWrapper> stations)
	{
		mStations = stations;
	}

	public void setEditUrls(List<EditUrlsWrapper> editUrls)
	{
		mEditUrls = editUrls;
	}

	public List<GasStation> toGasStations()
	{
		List<GasStation> result = new ArrayList<GasStation>(mStations.size());

		for (GasStationWrapper wrapper : mStations)
		{
			String id = wrapper.getId();
			EditUrlsWrapper editUrl = null;
			for (EditUrlsWrapper urlWrapper : mEditUrls)
			{
				// With stations A and B and a single edit entry for A, A receives that entry's
				// URLs and B receives nulls.
				if (urlWrapper.mId.equals(id))
				{
					editUrl = urlWrapper;
					break;
				}
			}

			result.add(wrapper.toGasStation(editUrl == null ? null : editUrl.mEditFuelUrl, editUrl == null ? null : editUrl.mEditStationUrl));
		}

		return result;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class EditUrlsWrapper
	{
		private String mId;
		private String mEditFuelUrl;
		private String mEditStationUrl;

		public void setId(String id)
		{
			mId = id;
		}

		/**
		 * The JSON key priceUrl fills the fuel edit URL, and stationUrl fills the station edit
		 * URL.
		 */
		public void setPriceUrl(String url)
		{
			mEditFuelUrl = url;
		}

		public void setStationUrl(String url)
		{
			mEditStationUrl = url;
		}
	}
}
