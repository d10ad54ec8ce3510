package com.obdalia.gasvisor.app;

import com.obdalia.gasvisor.model.FuelCategory;
import com.obdalia.gasvisor.model.FuelConsumption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Application settings for automotives
 *
 */
public final class FuelSettings {
	
	/**
	 * Selection is kept as an index into this list, so every removal must keep it in step.
	 */
	private List<Entry> mEntryList;
	private int mSelectedEntryIndex;
	
	public FuelSettings() {
		mEntryList = new ArrayList<Entry>();
		// -1 means nothing is selected; a new instance starts with no entries and no selection.
		mSelectedEntryIndex = -1;
	}
	
	/**
	 * Returns an automotives list
	 * 
	 * @return an automotives list, must not be <code>null</code>
	 */
	public List<Entry> getEntryList() {
		// Read-only view of the live list; later adds and removals show through it.
		return Collections.unmodifiableList( mEntryList );
	}
	
	/**
	 * Returns a selected option if option list isn't empty, or <code>-1</code> if
	 * there isn't any option in list
	 * 
	 * @return a selected option if option list isn't empty, or <code>-1</code> if
	 * there isn't any option in list
	 */
	public int getSelectedEntryIndex() {
		return mSelectedEntryIndex;
	}
	
	/**
	 * Set a default option, where <code>-1</code> is using in case when car list isn't contains
	 * anything
	 * 
	 * @param index selected option
	 * @throws IllegalArgumentException if <code>index</code> isn't in range <code>[-1..size-1]</code>
	 */
	public void setSelectedEntryIndex( int index ) {
		// -1 is always accepted, even when the list has entries; any index past the end is
		// rejected.
		if ( index < -1 || index >= mEntryList.size() ) throw new IllegalArgumentException();
		mSelectedEntryIndex = index;
	}
	
	/**
	 * Adds a new entry to collection
	 * 
	 * @param entry not <code>null</code> entry object
	 */
	public void addEntry( Entry entry ) {
		// Adding never changes the selection, so an empty settings object stays at -1 until set
		// explicitly.
		mEntryList.add( entry );
	}

	/**
	 * Removes entry from collection
	 * 
	 * @param position element index
	 * @throws IllegalArgumentException if index is out of range.
	 */
	public void removeEntry( int position ) {
		// range check
		if ( position < 0 || position >= mEntryList.size() ) throw new IllegalArgumentException();		
		
		// removing entry from list
		mEntryList.remove( position );
		
		// selected entry index has to be changed also because it's index may
		// shift down
		if ( position == mSelectedEntryIndex ) mSelectedEntryIndex = -1;
		else if ( position < mSelectedEntryIndex ) mSelectedEntryIndex--;
	}
	
	/**
	 * Remove selected entry from you list
	 * 
	 * @param entry selected entry, if this entry isn't in your entry 
	 * list, method does nothing
	 */
	public void removeEntry( Entry entry ) {
		// The index overload removes it, so the selection is shifted or cleared the same way.
		int index = mEntryList.indexOf( entry );
		if ( index >= 0 ) removeEntry( index );
		// selection is reset when it points past the end of the list
		if ( mSelectedEntryIndex >= mEntryList.size() ) mSelectedEntryIndex = -1;
	}
	
	/**
	 * FuelType models your car it's a car name, car type and their fuel consumption
	 *
	 */
	public static final class Entry {


		
		private String mName;
		private FuelCategory mFuelCategory;
		private FuelConsumption mFuelConsumption;
		
		/**
		 * Arguments are stored as given; no null check is made despite the getters' contracts.
		 */
		public Entry(String name, FuelCategory fuelCategory, FuelConsumption fuelConsumption) {
			mName = name;
			mFuelCategory = fuelCategory;
			mFuelConsumption = fuelConsumption;
		}
		
		/**
		 * Returns an entry name
		 * 
		 * @return an entry name, must not be <code>null</code>
		 */
		public String getName() {
			return mName;
		}

		public void setName( String name ) {
			mName = name;
		}
		
		/**
		 * Returns fuel type
		 * 
		 * @return returns fuel type, must not be <code>null</code>
		 */
		public FuelCategory getFuelCategory() {
			return mFuelCategory;
		}
		
		/**
		 * Set car fuel type
		 */
		public void setFuelType( FuelCategory fuelCategory ) {
			mFuelCategory = fuelCategory;
		}

		/**
		 * Returns car fuel consumption
		 * 
		 * @return car fuel consumption, must not be <code>null</code>
		 */
		public FuelConsumption getFuelConsumption() {
			return mFuelConsumption;
		}
		
		/**
		 * Set car fuel consumption
		 */
		public void setFuelConsumption( FuelConsumption fuelConsumption ) {
			mFuelConsumption = fuelConsumption;
		}		
	}
}
