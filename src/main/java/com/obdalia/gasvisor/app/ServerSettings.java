package com.obdalia.gasvisor.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provide settings thats retrieved for your server
 *
 */
public class ServerSettings {

	/**
	 * Color price thresholds is using to calculate map markers 
	 * price color
	 */
	protected List<Double> mPriceColorThresholds;
	
	public ServerSettings( final List<Double> priceColorThresholds ) {
		// A null list leaves the field null, and persist then throws on iteration.
		if ( priceColorThresholds != null )
			this.mPriceColorThresholds = Collections
				.unmodifiableList( priceColorThresholds );
	}
	
	/**
	 * Return map marker price color thresholds
	 */
	public List<Double> getPriceColorThresholds() {
		return mPriceColorThresholds;
	}
	
	/**
	 * Returns persist string 
	 */
	String persist() {
		// Values are joined with ':', e.g. [1.3, 1.8] gives "1.3:1.8", the format load expects.
		final StringBuilder builder = new StringBuilder();
		
		for ( final Double priceColor : mPriceColorThresholds ) {
			if ( builder.length() > 0 ) builder.append( ':' );
			
			builder.append( Double.toString( priceColor.doubleValue() ) );
		}

		return builder.toString();
	}
	
	/**
	 * Loads server settings from persist string
	 * 
	 * @return loaded server settings
	 */
	static ServerSettings load( String data ) {
	
		// splits string to double values
		final String[] elements = data.split( ":" );
		final List<Double> priceColorThresholds = new ArrayList<Double>( 
							elements.length );
		
		for ( final String element : elements ) {
			if ( element.length() == 0 ) continue;
			priceColorThresholds.add( Double.parseDouble( element ) );
		}
		
		return new ServerSettings( priceColorThresholds );
	}
}
