/*
 * Turns a JSON response body into a list of fuel categories. Jackson reads the whole stream as a
 * top-level array of FuelCategoryWrapper, whose setters fill the inherited FuelCategory fields,
 * and each element is copied into a plain List<FuelCategory>. Malformed or mis-shaped JSON is
 * logged and rethrown as ResponseFormatException, other read failures as TransferException, and
 * the stream is closed in every case.
 */
package com.obdalia.gasvisor.api;

import android.util.Log;

import com.obdalia.gasvisor.model.FuelCategory;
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

public class FuelCategoryParser implements Parser<List<FuelCategory>>
{
	@Override
	public List<FuelCategory> parse(InputStream inStream) throws TransferException, ResponseFormatException
	{
		
		List<FuelCategory> fuelCategries = null;
		FuelCategoryWrapper[] result = null;
		ObjectMapper mapper = new ObjectMapper();
		// Both Jackson exception types extend IOException, so they must be caught before it;
		// otherwise format errors would surface as TransferException.
		try
		{
			result = mapper.readValue(inStream, FuelCategoryWrapper[].class);
			// An empty JSON array gives an empty list.
			fuelCategries = new ArrayList<FuelCategory>(result.length);
			for (FuelCategoryWrapper fc : result)
			{
				fuelCategries.add(fc);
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
				// A failure to close is dropped so it cannot replace the parsed result or the
				// exception already on its way out.
				inStream.close();
			}
			catch (IOException e)
			{
			}
		}
		
		return fuelCategries;
	}
}
