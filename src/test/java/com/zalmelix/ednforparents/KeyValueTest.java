/*
 * Exercises KeyValue's static helpers on a small JSON object. list keeps the object's order and
 * gives an empty list for text that isn't JSON, and sort orders by value with capitals first.
 * filter keeps only exactly listed keys, in the items' order. findByKey matches keys ignoring case
 * and returns null for a missing key or a null list.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueTest {

    public static String shown(List<KeyValue> items) {
        String sShown = "";
        // Each item prints as key=text|, where the text comes from the item's toString, so one
        // expected string checks both order and contents.
        for (KeyValue item : items) sShown += item.getKey() + "=" + item + "|";
        return sShown;
    }

    @Test
    public void listSortAndFilterGiveSpinnerItems() {
        String sJson = "{\"3\":\"alpha\",\"1\":\"Zeta\",\"a\":\"Beta\",\"2\":\"beta\"}";

        assertEquals("3=alpha|1=Zeta|a=Beta|2=beta|", shown(KeyValue.list(sJson)));
        assertEquals("", shown(KeyValue.list("not json")));
        // Case-sensitive by value: capitals first.
        assertEquals("a=Beta|1=Zeta|3=alpha|2=beta|", shown(KeyValue.sort(sJson)));
        // Exact keys, in the items' order, spaces around commas ignored.
        assertEquals("3=alpha|a=Beta|2=beta|", shown(KeyValue.filter(KeyValue.list(sJson), "2 , a,3")));
        // Neither key matches, because A differs in case from a and 4 is absent, so filtering is
        // case-sensitive and yields nothing.
        assertEquals("", shown(KeyValue.filter(KeyValue.list(sJson), "A,4")));
    }

    @Test
    public void findByKeyIgnoresCaseAndGivesNullWhenAbsent() {
        ArrayList<KeyValue> items = new ArrayList<>(KeyValue.list("{\"ab\":\"First\",\"AB\":\"Second\",\"c\":\"Third\"}"));

        // Two keys match aB when case is ignored; the first one in list order wins, giving First.
        assertEquals("First", KeyValue.findByKey("aB", items).getValue());
        assertEquals("Third", KeyValue.findByKey("C", items).getValue());
        assertNull(KeyValue.findByKey("d", items));
        assertNull(KeyValue.findByKey("c", null));
    }
}
