/*
 * Turns a JSON response body into a list of fuel types. Jackson reads the stream as a top-level
 * array of FuelTypeWrapper, and each element is copied into a List<FuelType>. Malformed or
 * mis-shaped JSON becomes ResponseFormatException, other read failures TransferException, and the
 * stream is closed whatever the outcome.
 */
package com.obdalia.gasvisor.api;

import android.util.Log;

import com.obdalia.gasvisor.model.FuelType;
import com.ellaza.wsc.Parser;
import com.ellaza.wsc.exception.ResponseFormatException;
import com.ellaza.wsc.exception.TransferException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class FuelTypeParser implements Parser<List<FuelType>>
{
	@Override
	public List<FuelType> parse(InputStream inStream) throws TransferException, ResponseFormatException
	{
		
		List<FuelType> fuelTypes = null;
		FuelTypeWrapper[] result = null;
		ObjectMapper mapper = new ObjectMapper();
		// Jackson's exception types extend IOException, so they have to be caught ahead of it to
		// be reported as format errors.
		try
		{
			result = mapper.readValue(inStream, FuelTypeWrapper[].class);
			fuelTypes = new ArrayList<FuelType>(result.length);
			for (FuelType fts : result)
			{
				fuelTypes.add(fts);
			}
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
				// A failure to close is ignored so it does not hide the result or the pending
				// exception.
				inStream.close();
			}
			catch (IOException e)
			{
			}
		}
		
		return fuelTypes;
	}
}
