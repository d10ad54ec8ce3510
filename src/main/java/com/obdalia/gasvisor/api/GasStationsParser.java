/*
 * Parses a stations response. The body is one JSON object read into StationDataWrapper, which
 * pairs each station with its edit URLs and builds the GasStation list. Format errors become
 * ResponseFormatException and other I/O errors TransferException; the stream is closed either way.
 */
package com.obdalia.gasvisor.api;

import android.util.Log;

import com.obdalia.gasvisor.model.GasStation;
import com.ellaza.wsc.Parser;
import com.ellaza.wsc.exception.ResponseFormatException;
import com.ellaza.wsc.exception.TransferException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

final class GasStationsParser implements Parser<List<GasStation>>
{
	@Override
	public List<GasStation> parse(InputStream inStream) throws TransferException, ResponseFormatException
	{
		List<GasStation> result = null;
		StationDataWrapper data = null;
		
		ObjectMapper mapper = new ObjectMapper();
		// The Jackson exceptions extend IOException, which fixes the order of the catch blocks.
		try
		{
			data = mapper.readValue(inStream, StationDataWrapper.class);
			result = data.toGasStations();
		}
		catch (JsonParseException e)
		{
			Log.e(GasVisorApi.LOGS_TAG, e.getMessage());
			throw new ResponseFormatException(e);
		}
		catch (JsonMappingException e)
		{
			Log.e(GasVisorApi.LOGS_TAG, e.getMessage());
			throw new ResponseFormatException(e);
		}
		catch (IOException e)
		{
			Log.e(GasVisorApi.LOGS_TAG, e.getMessage());
			throw new TransferException(e);
		}
		finally
		{
			try
			{
				inStream.close();
			}
			catch (IOException e)
			{
			}
		}
		return result;
	}
}
