/*
 * Reads the default settings response, a single JSON object, into ServerSettingsWrapper and
 * returns it as ServerSettings. The wrapper's one setter takes the ceilingprices array and stores
 * it as the list of price colour thresholds. Format errors become ResponseFormatException and
 * other I/O errors TransferException, and the stream is closed on every path.
 */
package com.obdalia.gasvisor.api;

import android.util.Log;

import com.obdalia.gasvisor.app.ServerSettings;
import com.ellaza.wsc.Parser;
import com.ellaza.wsc.exception.ResponseFormatException;
import com.ellaza.wsc.exception.TransferException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

final class ServerSettingsParser implements Parser<ServerSettings>
{
	@Override
	public ServerSettings parse(InputStream inStream) throws TransferException, ResponseFormatException
	{
		ServerSettingsWrapper ssw = null;

		ObjectMapper mapper = new ObjectMapper();
		// Jackson's exceptions extend IOException, so catching them first keeps format errors from
		// being reported as transfer errors.
		try
		{
			ssw = mapper.readValue(inStream, ServerSettingsWrapper.class);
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

		return ssw;
	}

	private static class ServerSettingsWrapper extends ServerSettings
	{
		ServerSettingsWrapper()
		{
			super(null);
		}

		void setCeilingprices(Double[] ceilingprices)
		{
			// Arrays.asList gives a fixed-size view backed by the array; copying it into an
			// ArrayList yields a growable list detached from the array.
			mPriceColorThresholds = new ArrayList<Double>(Arrays.asList(ceilingprices));
		}
	}

}
