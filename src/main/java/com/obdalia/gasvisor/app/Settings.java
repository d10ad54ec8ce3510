package com.obdalia.gasvisor.app;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.model.UnitType;
import com.obdalia.gasvisor.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * You should get your app configuration from there
 */

public final class Settings {
	private static final String TAG = "Settings";

	/**
	 * Holds a style resource id such as one listed in THEME_CONFIG.
	 */
	private int mTheme; // Theme type setted by user
	private ServerSettings mServerSettings;
	private UnitType mUnitType = UnitType.Metric;
	private String mUserLogin;

	private FuelSettings mFuelSettings = new FuelSettings();

	public static final List<ThemeEntry> THEME_CONFIG;

	public static final class ThemeEntry {
		private int mThemeStyle;
		private int mThemeNameResId;

		public ThemeEntry( int themeStyle, int themeNameResId ) {
			this.mThemeStyle = themeStyle;
			this.mThemeNameResId = themeNameResId;
		}

		public int getThemeStyle() {
			return mThemeStyle;
		}

		public int getThemeNameResId() {
			return mThemeNameResId;
		}
	}

	static {
		List<ThemeEntry> map = new ArrayList<ThemeEntry>();
		map.add( new ThemeEntry( R.style.BlackTheme, R.string.theme_back ) );
		map.add( new ThemeEntry( R.style.WhiteTheme, R.string.theme_white ) );

		THEME_CONFIG = Collections.unmodifiableList( map );
	}

	private int mCurrentRadius; // Last used radius
	private int mMaxRadius; // A Maximum allowed radius
	private int mMinRadius; // A minimum allowed radius

	interface Callback {
		public void onRadiusUpdated( int currentRadius );
	}

	private Callback mCallback;

	void setCallback( final Callback cb ) {
		mCallback = cb;
	}

	/**
	 * Retrieve a current app theme type
	 * 
	 * @return integer value of style
	 */
	public int getTheme() {
		return mTheme;
	}

	/**
	 * Set a new theme type
	 * 
	 * @param theme
	 *            own theme style
	 */
	public void setTheme( final int theme ) {
		mTheme = theme;
	}

	/**
	 * Return a setted UnitType
	 * 
	 * @return getted UnitType
	 */
	public UnitType getUnitType() {

		return mUnitType;
	}

	/**
	 * Set a UnitType option
	 * 
	 * @param unitType
	 *            own UnitType
	 */
	public void setUnitType( final UnitType unitType ) {
		// Conversion runs only on an actual change, so repeated calls with the same unit do not
		// convert twice.
		final boolean changed = ( mUnitType != unitType );

		mUnitType = unitType;

		if ( !changed ) return;

		// Metric -> Imperial (or reverse)
		mCurrentRadius = (int)Helper.convertUnits( unitType, mCurrentRadius );
		setMinRadius(mUnitType == UnitType.Metric 				? SettingStorage.MIN_RADIUS:(int)Helper.convertUnits(unitType,(double)SettingStorage.MIN_RADIUS));
		setMaxRadius(mUnitType == UnitType.Metric 				? SettingStorage.MAX_RADIUS:(int)Helper.convertUnits(unitType,(double)SettingStorage.MAX_RADIUS));
	}

	/**
	 * Get user login account
	 * 
	 * @return getted user account id
	 */
	public String getUserLogin() {
		return mUserLogin;
	}

	/**
	 * Set an new user account
	 * 
	 * @param userLogin
	 *            id as string
	 */
	public void setUserLogin( final String userLogin ) {
		mUserLogin = userLogin;
	}

	/**
	 * Return current server settings
	 * 
	 * @return server settings instance
	 */
	public ServerSettings getServerSettings() {
		return mServerSettings;
	}

	/**
	 * Set a new setting for server settings
	 * 
	 * @param serverSettings
	 *            new server settings
	 */
	public void setServerSettings( final ServerSettings serverSettings ) {
		this.mServerSettings = serverSettings;
	}

	/**
	 * Return short information about user cars
	 * 
	 * @return fuel settings instance
	 */
	public FuelSettings getFuelSettings() {
		return mFuelSettings;
	}

	/**
	 * Set a short information about cars
	 * 
	 * @param setting
	 *            new fuel settings
	 */
	public void setFuelSettings( final FuelSettings setting ) {
		this.mFuelSettings = setting;
	}

	/**
	 * Get application minimum radius in meters
	 * 
	 * @return minimum radius in meters
	 */
	public int getMinRadius() {
		return mMinRadius;
	}

	/**
	 * Set Application minimum radius in meters
	 * 
	 * @param minRadius
	 *            new minimum radius in meters
	 */
	public void setMinRadius( final int minRadius ) {
		// Raising the minimum pulls current and maximum up to keep min <= current and min <= max.
		if ( minRadius < 0 ) throw new IllegalArgumentException();
		mMinRadius = minRadius;
		if ( mCurrentRadius < mMinRadius ) mCurrentRadius = mMinRadius;
		if ( mMaxRadius < mMinRadius ) mMaxRadius = mMinRadius;
	}

	/**
	 * Get a current radius in meters
	 * 
	 * 
	 * @return getted radius in meters
	 */
	public int getCurrentRadius() {
		return mCurrentRadius;
	}

	/**
	 * Set a curent radiuw in meters
	 * 
	 * 
	 * @param currentRadius
	 *            radius in meters
	 */
	public void setCurrentRadius( final int currentRadius ) {
		// Only the lower bound is checked; a value above the maximum is accepted unclamped.
		if ( currentRadius < mMinRadius || mMinRadius > mMaxRadius )
			throw new IllegalArgumentException();

		mCurrentRadius = currentRadius;
		// Listener fires only here, not when the radius is clamped by the min/max setters or unit
		// change.
		if ( mCallback != null ) mCallback.onRadiusUpdated( mCurrentRadius );
	}

	/**
	 * Get a maximum allowed radius in meters
	 * 
	 * @return maximum radius in meters
	 */
	public int getMaxRadius() {
		return mMaxRadius;
	}

	/**
	 * Set a maximym allowed raduius in meters
	 * 
	 * @param maxRadius
	 *            radius in meters
	 */
	public void setMaxRadius( final int maxRadius ) {
		// Lowering the maximum pulls current and minimum down to keep them within range.
		if ( maxRadius < 0 ) throw new IllegalArgumentException();
		mMaxRadius = maxRadius;
		if ( mCurrentRadius > mMaxRadius ) mCurrentRadius = mMaxRadius;
		if ( mMinRadius > mMaxRadius ) mMinRadius = mMaxRadius;
	}

}
