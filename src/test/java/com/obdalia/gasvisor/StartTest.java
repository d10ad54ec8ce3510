/*
 * Runs a clean install end to end. After launch it waits up to 90000 ms for more than five
 * markers. It then checks that the database file exists, that no fragment tagged
 * DownloadingFragment remains and that the map fragment is visible.
 */
package com.obdalia.gasvisor;

import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.fragment.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
    }

    /** A clean install: splash, the first download of the country's database, then the map with its stations. */
    @Test
    public void firstStartDownloadsTheCountryAndShowsItsStations() throws Exception {
        Host.launch();
        Host.runUntil("stations on the map", 90000, () -> Host.markers().size() > 5);
        assertTrue(DBHelper.isDatabaseFile());
        assertNull(ContextWrapper.getActivity().getSupportFragmentManager().findFragmentByTag("DownloadingFragment"));
        assertTrue(MapFragment.getMapFragment().isVisible());
    }
}
