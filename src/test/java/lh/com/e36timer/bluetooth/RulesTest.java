package lh.com.e36timer.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.SpannedString;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import lh.com.e36timer.InputFilterMinMax;
import lh.com.e36timer.MainActivity;
import lh.com.e36timer.R;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest extends TimerTest {

    /** Counts the calls of the hook that BluetoothManager makes after checksummed data. */
    public static class LoadCounter extends MainActivity {
        int loads;

        @Override
        public void load() {
            loads++;
        }
    }

    @Test
    public void inputFilterLimitsDecimalsLeadingZerosAndLength() {
        InputFilterMinMax seconds = new InputFilterMinMax(0, 59, 1, 2);
        InputFilterMinMax decimal = new InputFilterMinMax(0, 20);
        assertNull(decimal.filter("4", 0, 1, new SpannedString("1.23"), 4, 4));
        assertEquals("", decimal.filter("5", 0, 1, new SpannedString("1.234"), 5, 5).toString());
        assertEquals("", decimal.filter("5", 0, 1, new SpannedString("0"), 1, 1).toString());
        assertNull(decimal.filter(".", 0, 1, new SpannedString("0"), 1, 1));
        assertNull(seconds.filter("5", 0, 1, new SpannedString("0"), 1, 1));
        assertEquals("", seconds.filter("5", 0, 1, new SpannedString("00"), 2, 2).toString());
        assertNull(seconds.filter("", 0, 0, new SpannedString("5"), 0, 1));
    }

    @Test
    public void repliesAreReadAsWholeFramesAndUnknownCommandsSkipped() {
        launch(true, true);
        activity.onDataReceived(Arrays.copyOf(frame('M', 150), 7), 7, true);
        assertEquals("", text(R.id.editTextMaxRPM));
        activity.onDataReceived(frames(frame('X', 7), frame('M', 150)), 10, true);
        assertEquals("100", text(R.id.editTextMaxRPM));
    }

    @Test
    public void eepromPacketCarriesFletcher16OfItsData() {
        launch(true, true);
        connect();
        BluetoothManager manager = BluetoothManager.getInstance();
        manager.sendConfiguration(new byte[]{(byte) 0x80, (byte) 0xFF});
        assertArrayEquals(new byte[]{(byte) 0xCD, 0x01, (byte) 0x80, (byte) 0x80, (byte) 0xFF}, written());
        manager.sendConfiguration(null);
        manager.sendDataToEEPRom((byte) 0, new byte[]{1});
        assertEquals(0, written().length);
    }

    @Test
    public void replyKindFollowsTheLastPacketWritten() throws Exception {
        launch(LoadCounter.class, true, true);
        connect();
        LoadCounter app = (LoadCounter) activity;
        BluetoothChatService service = BluetoothManager.getInstance().getChatService();
        BluetoothManager.getInstance().getDataFromEEPRom(BluetoothManager.MESSAGE_TYPE_GET_PROGRAM);
        byte[] badChecksum = {0x01, (byte) 0x81, (byte) 0x80, (byte) 0xFF};
        reply(badChecksum);
        await(() -> Arrays.equals(badChecksum, service.read()));
        reply((byte) 0x01, (byte) 0x80, (byte) 0x80, (byte) 0xFF);
        await(() -> app.loads == 1);

        activity.findViewById(R.id.fabRec).performClick();
        reply(frame('P', 3));
        await(() -> text(R.id.editTextStabPopDelaySec).equals("3"));
        assertFalse(ShadowToast.showedToast("Failed to upload data!"));
        assertEquals(1, app.loads);
    }

    @Test
    public void connectNullGoesToTheRememberedTimerOnly() {
        launch(true, true);
        BluetoothChatService service = BluetoothManager.getInstance().getChatService();
        service.connect(null);
        assertEquals(0, service.getState());
        connect();
        service.stop();
        ShadowBluetoothDevice.reset();
        service.connect(null);
        await(() -> service.getState() == 3);
    }

    @Test
    public void deviceListFindsNearbyTimersAndStopsScanningWhenClosed() {
        launch(true, true);
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity list = controller.get();
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals("No devices have been paired", paired.getAdapter().getItem(0));
        shadowOf(paired).performItemClick(0);
        assertFalse(list.isFinishing());

        list.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice(ADDRESS);
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(getMainLooper()).idle();
        ListView nearby = list.findViewById(R.id.new_devices);
        assertTrue(((String) nearby.getAdapter().getItem(0)).endsWith(ADDRESS));
        controller.destroy();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void boundDeviceListWithoutDataShowsNonePaired() {
        launch(true, true);
        BoundDeviceListActivity list = Robolectric.buildActivity(BoundDeviceListActivity.class).setup().get();
        assertEquals("No devices have been paired", ((ListView) list.findViewById(R.id.bound_devices)).getAdapter().getItem(0));
        assertEquals(View.GONE, list.findViewById(R.id.title_bound_devices).getVisibility());
    }
}
