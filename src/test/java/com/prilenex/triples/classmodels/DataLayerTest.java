package com.prilenex.triples.classmodels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private static final String STICK = TestSupport.STICK_NAME;
    private static final String ARTIST_KEY = "tripleS-V1";

    // Theme lookups by device name, image index and artist key over the theme MainApplication loads; unknowns give "".
    @Test
    public void themeLookupsByDeviceNameAndIndex() {
        DataManagement data = MainApplication.dataManagement;
        assertTrue(data.getDeviceAsset(STICK, 0).endsWith("/device_icon.png"));
        assertTrue(data.getDeviceAsset(STICK, 1).endsWith("/device_dfu.png"));
        assertTrue(data.getDeviceAsset(STICK, 5).endsWith("/device_realsync.png"));
        assertTrue(data.getDeviceAsset(STICK, 6).endsWith("/device_realsync_service.png"));
        assertEquals("", data.getDeviceAsset(STICK, 7));
        assertEquals("", data.getDeviceAsset("OTHER_STICK", 0));
        assertEquals("1.0.1", data.getFirmwareInfo(STICK).getVersion());
        assertEquals("http://127.0.0.1:18080/firmware/TRIPLES_V1.zip", data.getFirmwareInfo(STICK).getFileUrl());
        assertEquals("", data.getFirmwareInfo("OTHER_STICK").getVersion());
        assertEquals("tripleS", data.getArtistName(STICK));
        assertEquals("", data.getArtistName("OTHER_STICK"));
        assertTrue(data.getArtistImage(ARTIST_KEY, 0).endsWith("/artist_square.png"));
        assertTrue(data.getArtistImage(ARTIST_KEY, 1).endsWith("/artist_horizontal.png"));
        assertTrue(data.getArtistLink(ARTIST_KEY, 0).endsWith("/artist.html"));
        assertTrue(data.getArtistLink(ARTIST_KEY, 1).endsWith("/store.html"));
        assertEquals("", data.getArtistLink("other", 0));
    }

    // findUserDevice / saveDeviceInfo / getBondedDeviceInfo match the user's devices by address, and the master follows.
    @Test
    public void userDevicesAreFoundAndReplacedByAddress() {
        DataManagement data = MainApplication.dataManagement;
        DeviceInfo first = device("AA:BB:CC:DD:EE:01", "DEV-1");
        DeviceInfo second = device("AA:BB:CC:DD:EE:02", "DEV-2");
        first.setConnected(true);
        data.setUserDeviceList(new ArrayList<>(Arrays.asList(first, second, new DeviceInfo())));
        data.setMasterDeviceInfo(first);
        assertSame(second, data.findUserDevice("AA:BB:CC:DD:EE:02"));
        assertNull(data.findUserDevice("AA:BB:CC:DD:EE:09"));

        DeviceInfo edited = device("AA:BB:CC:DD:EE:01", "DEV-1");
        edited.setDeviceAlias("Renamed");
        data.saveDeviceInfo(edited);
        assertEquals(3, data.getUserDeviceList().size());
        assertSame(edited, data.findUserDevice("AA:BB:CC:DD:EE:01"));
        assertTrue(edited.isConnected());
        assertSame(edited, data.getMasterDeviceInfo());
        assertSame(second, data.getUserDeviceList().get(1));

        assertEquals("DEV-2", data.getBondedDeviceInfo("AA:BB:CC:DD:EE:02", 0));
        assertTrue(data.getBondedDeviceInfo("AA:BB:CC:DD:EE:02", 1).endsWith("/device_icon.png"));
        assertEquals("", data.getBondedDeviceInfo("AA:BB:CC:DD:EE:09", 0));
        data.setMasterDeviceInfo(null);
        assertEquals("", data.getMasterDeviceInfo().getDeviceAddress());
    }

    // PageInfo parses index and size ("-1" = no page received yet) and travels to the server and back under the same names.
    @Test
    public void pageInfoParsesAndRoundTripsThroughTheServer() throws Exception {
        PageInfo none = new PageInfo("-1", "1");
        assertEquals(-1, none.getPageIndex());
        assertEquals(1, none.getPageSize());
        assertEquals("-1", none.getIndexText());

        TestSupport.startHost();
        ApiViewModel api = new ApiViewModel();
        api.requestSyncPlayList("tripleS", new PageInfo("1", "2"));
        TestSupport.idleUntil(() -> api.getSyncPlayListInfo().getValue() != null);
        SyncPlayListInfo reply = api.getSyncPlayListInfo().getValue();
        assertEquals("1", reply.getPageInfo().getIndexText());
        assertEquals("2", reply.getPageInfo().getSizeText());
        assertNotEquals(none.getPageIndex(), reply.getPageInfo().getPageIndex());
        assertEquals(2, reply.getSyncPlayList().size());
        assertEquals("SP003", reply.getSyncPlayList().get(0).getSyncPlayId());
    }

    // The user's device list from the server ends with exactly one empty "new device" slot, also after an update.
    @Test
    public void deviceListEndsWithOneNewDeviceSlot() throws Exception {
        TestSupport.startHost();
        ApiViewModel api = new ApiViewModel();
        api.requestUserDeviceList("seed-user-1");
        TestSupport.idleUntil(() -> api.getUserDeviceListInfo().getValue() != null);
        UserDeviceListInfo seeded = api.getUserDeviceListInfo().getValue();
        assertEquals(2, seeded.getUserDeviceList().size());
        assertEquals(TestSupport.STICK_ADDRESS, seeded.getUserDeviceList().get(0).getDeviceAddress());
        assertEmptySlot(seeded.getUserDeviceList().get(1));

        api.requestUpdateDevice("seed-user-1", device("AA:BB:CC:DD:EE:02", ""));
        TestSupport.idleUntil(() -> api.getUserDeviceListInfo().getValue() != seeded);
        List<DeviceInfo> updated = api.getUserDeviceListInfo().getValue().getUserDeviceList();
        assertEquals(3, updated.size());
        assertEquals("AA:BB:CC:DD:EE:02", updated.get(1).getDeviceAddress());
        assertEmptySlot(updated.get(2));
    }

    // A request the server rejects publishes only an error ApiStatus carrying the server's reply.
    @Test
    public void serverRejectionReachesApiStatus() throws Exception {
        TestSupport.startHost();
        ApiViewModel api = new ApiViewModel();
        api.requestDeleteDevice("seed-user-1", device("AA:BB:CC:DD:EE:09", ""));
        TestSupport.idleUntil(() -> api.getApiStatus().getValue() != null);
        ApiStatus status = api.getApiStatus().getValue();
        assertEquals("user_device_delete", status.getName());
        assertTrue(status.getStatus(), status.getStatus().startsWith("error 400") && status.getStatus().contains("AA:BB:CC:DD:EE:09"));
        assertNull(api.getUserDeviceListInfo().getValue());
    }

    // InputFilterMinMaxUtil keeps an edit only when the resulting text is a whole number within [min, max].
    @Test
    public void minMaxFilterAcceptsOnlyNumbersInRange() {
        InputFilterMinMaxUtil filter = new InputFilterMinMaxUtil("0", "255");
        assertNull(filter.filter("5", 0, 1, new SpannableStringBuilder("25"), 2, 2));
        assertNull(filter.filter("0", 0, 1, new SpannableStringBuilder("12"), 1, 2));
        assertNull(filter.filter("", 0, 0, new SpannableStringBuilder("255"), 0, 3));
        assertEquals("", filter.filter("6", 0, 1, new SpannableStringBuilder("25"), 2, 2));
        assertEquals("", filter.filter("-1", 0, 2, new SpannableStringBuilder(""), 0, 0));
        assertEquals("", filter.filter("a", 0, 1, new SpannableStringBuilder("1"), 1, 1));
    }

    // hexStringToByteArray converts hex pairs and gives null for null, odd-length or non-hex text.
    @Test
    public void hexConversionRejectsBadInput() {
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, DataConversionUtil.hexStringToByteArray("0aFF"));
        assertEquals(0, DataConversionUtil.hexStringToByteArray("").length);
        assertNull(DataConversionUtil.hexStringToByteArray(null));
        assertNull(DataConversionUtil.hexStringToByteArray("ABC"));
        assertNull(DataConversionUtil.hexStringToByteArray("0G"));
        assertNull(DataConversionUtil.hexStringToByteArray(" 1"));
    }

    private static DeviceInfo device(String address, String id) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName(STICK);
        device.setDeviceAddress(address);
        device.setDeviceId(id);
        return device;
    }

    private static void assertEmptySlot(DeviceInfo device) {
        assertEquals("", device.getDeviceName());
        assertEquals("", device.getDeviceAddress());
    }
}
