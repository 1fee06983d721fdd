/*
 * Robolectric tests cover the data layer: the theme and user-device lookups of the shared
 * MainApplication.dataManagement, ApiViewModel's error path against the test host, and the two
 * utilities InputFilterMinMaxUtil and DataConversionUtil. Because dataManagement is a shared
 * static, the device test sets its user list and master device directly before querying them. The
 * device helper builds a DeviceInfo with the STICK name and the given address and id.
 */
package com.prilenex.triples.classmodels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import com.prilenex.triples.MainApplication;
import com.prilenex.triples.TestSupport;
import com.prilenex.triples.utils.DataConversionUtil;
import com.prilenex.triples.utils.InputFilterMinMaxUtil;
import com.prilenex.triples.viewmodels.ApiViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private static final String STICK = TestSupport.STICK_NAME;
    private static final String ARTIST_KEY = "tripleS-V1";

    // Theme lookups by device name, image index and artist key over the theme MainApplication loads; unknowns give "".
    @Test
    public void themeLookupsByDeviceNameAndIndex() {
        DataManagement data = MainApplication.dataManagement;
        assertTrue(data.getDeviceAsset(STICK, 6).endsWith("/device_realsync_service.png"));
        // Index 7 and an unknown device name both give "" rather than throwing.
        assertEquals("", data.getDeviceAsset(STICK, 7));
        assertEquals("", data.getDeviceAsset("OTHER_STICK", 0));
        assertTrue(data.getArtistImage(ARTIST_KEY, 1).endsWith("/artist_horizontal.png"));
        assertEquals("", data.getArtistLink("other", 0));
    }

    // findUserDevice / saveDeviceInfo / getBondedDeviceInfo match the user's devices by address, and the master follows.
    @Test
    public void userDevicesAreFoundAndReplacedByAddress() {
        DataManagement data = MainApplication.dataManagement;
        DeviceInfo first = device("AA:BB:CC:DD:EE:01", "DEV-1");
        DeviceInfo second = device("AA:BB:CC:DD:EE:02", "DEV-2");
        first.setConnected(true);
        // An entry made by the no-argument constructor sits in the list, so address lookups must
        // pass over a device that has no address set.
        data.setUserDeviceList(new ArrayList<>(Arrays.asList(first, second, new DeviceInfo())));
        data.setMasterDeviceInfo(first);
        assertSame(second, data.findUserDevice("AA:BB:CC:DD:EE:02"));
        assertNull(data.findUserDevice("AA:BB:CC:DD:EE:09"));

        DeviceInfo edited = device("AA:BB:CC:DD:EE:01", "DEV-1");
        edited.setDeviceAlias("Renamed");
        // Saving by address replaces the entry in place. The list stays at 3, edited takes slot 0
        // and second keeps slot 1. edited also takes on the connected flag, and becomes the master
        // because the old master had the same address.
        data.saveDeviceInfo(edited);
        assertEquals(3, data.getUserDeviceList().size());
        assertSame(edited, data.findUserDevice("AA:BB:CC:DD:EE:01"));
        assertTrue(edited.isConnected());
        assertSame(edited, data.getMasterDeviceInfo());
        assertSame(second, data.getUserDeviceList().get(1));

        // Index 0 returns the matching device's id, index 1 an image path, and an unknown address
        // returns "".
        assertEquals("DEV-2", data.getBondedDeviceInfo("AA:BB:CC:DD:EE:02", 0));
        assertTrue(data.getBondedDeviceInfo("AA:BB:CC:DD:EE:02", 1).endsWith("/device_icon.png"));
        assertEquals("", data.getBondedDeviceInfo("AA:BB:CC:DD:EE:09", 0));
        data.setMasterDeviceInfo(null);
        // After the master is set to null, the getter returns an object whose address is "", not
        // null.
        assertEquals("", data.getMasterDeviceInfo().getDeviceAddress());
    }

    // A request the server rejects publishes only an error ApiStatus carrying the server's reply.
    @Test
    public void serverRejectionReachesApiStatus() throws Exception {
        TestSupport.startHost();
        ApiViewModel api = new ApiViewModel();
        // Asks the test host to delete an address that the user has no device at; the host answers
        // with a 400 reply that names the address.
        api.requestDeleteDevice("seed-user-1", device("AA:BB:CC:DD:EE:09", ""));
        TestSupport.idleUntil(() -> api.getApiStatus().getValue() != null);
        ApiStatus status = api.getApiStatus().getValue();
        assertEquals("user_device_delete", status.getName());
        assertTrue(status.getStatus(), status.getStatus().startsWith("error 400") && status.getStatus().contains("AA:BB:CC:DD:EE:09"));
        // The device-list LiveData is never set on failure.
        assertNull(api.getUserDeviceListInfo().getValue());
    }

    // InputFilterMinMaxUtil keeps an edit only when the resulting text is a whole number within [min, max].
    @Test
    public void minMaxFilterAcceptsOnlyNumbersInRange() {
        InputFilterMinMaxUtil filter = new InputFilterMinMaxUtil("0", "255");
        // filter returns null to keep an edit and "" to drop it. Appending "5" to "25" gives 255,
        // which is within [0, 255], so the edit is kept.
        assertNull(filter.filter("5", 0, 1, new SpannableStringBuilder("25"), 2, 2));
        // Replacing all of "255" with nothing leaves empty text, and that edit is kept.
        assertNull(filter.filter("", 0, 0, new SpannableStringBuilder("255"), 0, 3));
        // Appending "6" to "25" gives 256, which is above 255.
        assertEquals("", filter.filter("6", 0, 1, new SpannableStringBuilder("25"), 2, 2));
        // Typing "-1" into empty text gives -1, which is below 0.
        assertEquals("", filter.filter("-1", 0, 2, new SpannableStringBuilder(""), 0, 0));
        // Appending "a" to "1" gives "1a", which is not a number.
        assertEquals("", filter.filter("a", 0, 1, new SpannableStringBuilder("1"), 1, 1));
    }

    // DataConversionUtil gives null for input that is not whole hex bytes, which ControlFragment checks before sending.
    @Test
    public void hexConversionRejectsBadInput() {
        // Both cases of hex digits are read, so "0aFF" gives 0x0A and 0xFF.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, DataConversionUtil.hexStringToByteArray("0aFF"));
        assertNull(DataConversionUtil.hexStringToByteArray(null));
        // "ABC" has an odd number of digits, so it gives null.
        assertNull(DataConversionUtil.hexStringToByteArray("ABC"));
        assertNull(DataConversionUtil.hexStringToByteArray("0G"));
    }

    private static DeviceInfo device(String address, String id) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName(STICK);
        device.setDeviceAddress(address);
        device.setDeviceId(id);
        return device;
    }
}
