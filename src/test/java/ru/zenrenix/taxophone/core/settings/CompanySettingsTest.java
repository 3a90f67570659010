/*
 * Changes two server settings, loads company settings once through AppSettings, and checks that
 * several singletons follow them: zones, map zoom limits, the dispatcher phone and the crew
 * selection flags. A point at 55.75, 37.62 lies inside the zone and one at 59.94, 30.31 does not.
 * The zoom range of 8 to 18 and the crew selection flags come from the server state as it starts.
 */
package ru.zenrenix.taxophone.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.dispatcher.DispatcherInfo;
import ru.zenrenix.taxophone.core.map.MapSettings;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.zones.ZoneManager;
import ru.zenrenix.taxophone.stubs.TaxiServerRule;

/** The company's settings, loaded from its server, reach the managers that follow them. */
@RunWith(RobolectricTestRunner.class)
public class CompanySettingsTest {

    @Rule
    public TaxiServerRule server = new TaxiServerRule();

    @Test
    public void settingsGiveZonesZoomLimitsDispatcherAndCrewSelection() {
        // Both values are set on the server before the load, so the single load carries them.
        server.state().settings.dispatcherPhone = "+7 900 555-55-55";
        server.state().settings.autoSearchAllowed = false;
        AppSettings.getInstance().loadCompanySettings().blockingAwait();

        assertTrue(ZoneManager.getInstance().isInZone(new LatLng(55.75, 37.62)));
        assertFalse(ZoneManager.getInstance().isInZone(new LatLng(59.94, 30.31)));
        assertEquals(8, MapSettings.getInstance().getMinZoom());
        assertEquals(18, MapSettings.getInstance().getMaxZoom());
        assertEquals("+7 900 555-55-55", DispatcherInfo.getInstance().getPhone());
        assertTrue(CrewsManager.getInstance().isCrewSelectionEnabled());
        assertTrue(OrderManager.getInstance().getSearchSettings().isCrewSelectionAllowed());
        // Crew selection stays allowed while auto search is off, so the two flags are read
        // independently.
        assertFalse(OrderManager.getInstance().isAutoSearchAllowed());
    }
}
