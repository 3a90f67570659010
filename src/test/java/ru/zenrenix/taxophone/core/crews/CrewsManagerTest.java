/*
 * Checks which crews CrewsManager offers for an order, against the server run by TaxiServerRule.
 * It first reads the online list. It then creates an auto-search order through OrderManager and
 * moves crew 12 away from the pickup point and back, so getCrewsForOrder drops it and then regains
 * it. Excluding the first crew from getCrews removes it again, and clearCache then leaves the
 * manager with neither cached nor available crews.
 */
package ru.zenrenix.taxophone.core.crews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.stubs.TaxiServerRule;

@RunWith(RobolectricTestRunner.class)
public class CrewsManagerTest {

    @Rule
    public TaxiServerRule server = new TaxiServerRule();

    /**
     * Maps crews to their ids in list order, so each assertion checks the order of the crews as
     * well as which ones are present.
     */
    private static List<Integer> ids(List<Crew> crews) {
        List<Integer> ids = new ArrayList<>();
        for (Crew crew : crews)
            ids.add(crew.getId());
        return ids;
    }

    @Test
    public void crewsForTheOrderAreFreeNearAndOfItsTypeLessThoseThatTurnedItDown() {
        CrewsManager crews = CrewsManager.getInstance();
        // The server starts with three online crews, 11, 12 and 13, and the online list gives them
        // in that order.
        assertEquals(Arrays.asList(11, 12, 13), ids(crews.getOnlineCrews().blockingFirst()));

        // OrderManager is reset before getInstance, so the draft and search setting below are the
        // only order state this test relies on.
        OrderManager.reset();
        OrderManager orders = OrderManager.getInstance();
        orders.setOrderDraft(new OrderDraft(new ArrayList<>(Arrays.asList(new OrderPoint(55.7530, 37.6180))),
                new CrewType(1, null, false), -1, 0));
        orders.getSearchSettings().setAutoSearchEnabled(true);
        orders.createOrder().blockingGet();
        // With crew 12 moved far from the pickup at 55.7530, 37.6180, only crew 11 remains for the
        // order; crew 13 is online yet absent here, so being online alone does not put a crew in
        // the list.
        server.state().moveCrew(12, 55.9000, 37.9000, 90);
        assertEquals(Arrays.asList(11), ids(crews.getCrewsForOrder().blockingFirst()));

        server.state().moveCrew(12, 55.7532, 37.6182, 90);
        // Moved back beside the pickup, crew 12 returns and now leads the list, ahead of 11.
        assertEquals(Arrays.asList(12, 11), ids(crews.getCrewsForOrder().blockingFirst()));
        // Element 0 of getCrews is crew 12 here, the head of the list just read. Once it is
        // excluded it drops out, although it is still near the pickup.
        orders.excludeCrew(crews.getCrews().get(0));
        assertEquals(Arrays.asList(11), ids(crews.getCrewsForOrder().blockingFirst()));
        assertTrue(crews.hasAvailableCrews());
        crews.clearCache();
        assertFalse(crews.hasCachedCrews() || crews.hasAvailableCrews());
    }
}
