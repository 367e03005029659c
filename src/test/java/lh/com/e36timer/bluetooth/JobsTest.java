/*
 * Each test drives MainActivity through one user job using TimerTest's helpers. It then checks the
 * bytes written to the fake timer, the link state number and the toasts, snackbars and icons
 * shown. State numbers are the BluetoothChatService constants: 0 none, 2 connecting, 3 connected.
 * Some tests start a fresh process to check what happens on a new launch.
 */
package lh.com.e36timer.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import lh.com.e36timer.MainActivity;
import lh.com.e36timer.R;

/**
 * One test a job of the app, started from MainActivity.
 */
public class JobsTest extends TimerTest {

    /**
     * BLUETOOTH_CONNECT is not granted at first, so the connect menu shows a toast instead of a
     * picker. Granting it and rerunning the permission callback creates the chat service.
     */
    @Test
    public void startAsksForNearbyDevicesFirst() throws Exception {
        launch(false, true);
        for (int id : new int[]{R.id.toolbar, R.id.imageViewBT, R.id.editTextDTMin, R.id.editTextDTSec,
                R.id.editTextMotorSec, R.id.editTextRampUpSec, R.id.editTextMaxRPM, R.id.editTextStartRPM,
                R.id.editTextStabPopDelaySec, R.id.toggleButtonServoRotation, R.id.fabRec, R.id.fab}) {
            assertNotNull(activity.findViewById(id));
        }
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_CONNECT));
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        assertEquals("Nearby devices permission is needed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(BluetoothManager.getInstance().runnableConnection);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // BluetoothActivity ignores the request code and reruns enableBluetooth, so any code works
        // here.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(BluetoothManager.getInstance().getChatService());

        // Bluetooth is marked unsupported before a fresh process and activity, so the connect menu
        // reports it as unavailable.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        newProcess();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A cancelled enable request sets no service up, and the request is not repeated on resume
     * because enableRequested stays true. A later RESULT_OK for the same request creates the
     * service.
     */
    @Test
    public void bluetoothOffIsAskedToTurnOnOnce() {
        launch(true, false);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Pausing and resuming checks that no second enable request starts.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(BluetoothManager.getInstance().getChatService());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertNotNull(BluetoothManager.getInstance().getChatService());
    }

    /**
     * A real DeviceListActivity returns the bonded device's address. blockConnect holds the fake
     * connect, so state 2 and the yellow icon can be seen before unblocking gives state 3 and the
     * blue icon.
     */
    @Test
    public void connectsToThePickedTimer() throws Exception {
        launch(true, true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("E36");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        // Row 0 of the paired list is the only bonded device, "E36" with ADDRESS.
        shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        timer().blockConnect();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        await(() -> state() == 2);
        assertEquals(R.drawable.bluetooth_icon_yellow, icon());
        timer().unblockConnect();
        await(() -> state() == 3);
        assertEquals(R.drawable.bluetooth_icon_blue, icon());
    }

    @Test
    public void reconnectsByItselfUntilExit() throws Exception {
        launch(true, true);
        connect();
        // Closing the feeder ends the input stream, so the reading thread's read returns -1 and
        // connectionLost posts state 0 and the "lost" toast.
        timer().getInputStreamFeeder().close();
        await(() -> state() == 0);
        assertEquals(R.drawable.bluetooth_icon_red, icon());
        assertTrue(shows(activity, "Device connection was lost"));

        ShadowBluetoothDevice.reset(); // the timer is back
        // Eight seconds on the main looper are enough for the app's own retry to reconnect with no
        // user action.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        await(() -> state() == 3);

        // Destroying the activity clears the retry runnable and leaves state 0. A fresh launch
        // then reaches state 3 without any device being picked.
        controller.destroy();
        assertNull(BluetoothManager.getInstance().runnableConnection);
        assertEquals(0, state());
        newProcess();
        ShadowBluetoothDevice.reset();
        launch(true, true);
        await(() -> state() == 3);
    }

    /**
     * Sending is refused while disconnected and while a field is empty, and nothing is written. A
     * full form goes out as one 128-byte packet.
     */
    @Test
    public void sendWritesTheFormAsOnePacket() throws Exception {
        launch(true, true);
        View send = activity.findViewById(R.id.fab);
        send.performClick();
        assertTrue(shows(activity, "Bluetooth is NOT connected"));
        connect();
        awaitGone(activity, "Bluetooth is NOT connected");
        send.performClick();
        assertTrue(shows(activity, "Can't send! Fill missing values."));
        assertEquals(0, written().length);

        type(R.id.editTextDTMin, "2");
        type(R.id.editTextDTSec, "5");
        type(R.id.editTextMotorSec, "1.5");
        type(R.id.editTextRampUpSec, "0.5");
        type(R.id.editTextMaxRPM, "100");
        type(R.id.editTextStartRPM, "20");
        type(R.id.editTextStabPopDelaySec, "3");
        ((ToggleButton) activity.findViewById(R.id.toggleButtonServoRotation)).setChecked(true);
        awaitGone(activity, "Can't send! Fill missing values.");
        send.performClick();
        byte[] packet = written();
        assertEquals(128, packet.length);
        ByteBuffer frames = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        // Each frame is a tag byte and a little-endian int; the seven frames take the first 35
        // bytes. For example, D is 2 min 5 s = 125, E is 1.5 s as 1500 and U is 0.5 as 500, and C
        // is 1 because the toggle is checked.
        for (Object[] f : new Object[][]{{'D', 125}, {'E', 1500}, {'U', 500}, {'M', 150}, {'S', 66}, {'P', 3}, {'C', 1}}) {
            assertEquals((byte) (char) f[0], frames.get());
            assertEquals(f[1], frames.getInt());
        }
        // The seconds field typed as "5" is shown as "05" after sending.
        assertEquals("05", text(R.id.editTextDTSec));
        assertTrue(shows(activity, "Data sent"));
    }

    @Test
    public void fetchFillsTheFormFromTheTimer() throws Exception {
        launch(true, true);
        // A short snackbar lasts the accessibility timeout here, else 2.75 s; at 1.5 s "Try
        // fetching..." is gone before the reply, and the reply's snackbar does not wait behind it.
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setNonInteractiveUiTimeout(1500);
        connect();
        type(R.id.editTextStartRPM, "20");
        View fetch = activity.findViewById(R.id.fabRec);
        fetch.performClick();
        // Fetching clears the form first, then writes an 'R' frame with value 0.
        assertEquals("", text(R.id.editTextStartRPM));
        assertArrayEquals(frame('R', 0), written());
        awaitGone(activity, "Try fetching data from timer...");
        // Each valid frame shows a snackbar, and all but the first would wait: the timer replies
        // with one frame.
        reply(frame('D', 125));
        // The single D frame of 125 fills minutes with 2 and seconds with "05".
        await(() -> text(R.id.editTextDTMin).equals("2"));
        assertEquals("05", text(R.id.editTextDTSec));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(activity, "Data fetched successfully!"));
        awaitGone(activity, "Data fetched successfully!");
        assertFalse(shows(activity, "Failed fetching from timer. Make sure it's awake"));
        assertFalse(ShadowToast.showedToast("Failed to upload data!"));

        // With no reply, the failure snackbar shows within three seconds.
        fetch.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shows(activity, "Failed fetching from timer. Make sure it's awake"));
    }

    /**
     * An edit is rejected as a whole and the field keeps its text: typing 101 over a maximum of
     * 100 clears it with a toast. Replacing "10" in "100" with "20", or the "5" in "1.5" with
     * "1234", leaves the old value.
     */
    @Test
    public void fieldsRejectValuesOutOfRange() {
        launch(true, true);
        type(R.id.editTextMaxRPM, "101");
        assertEquals("", text(R.id.editTextMaxRPM));
        assertEquals("Cannot set value: 101. Max value is: 100.0", ShadowToast.getTextOfLatestToast());
        type(R.id.editTextMaxRPM, "100");
        assertEquals("100", text(R.id.editTextMaxRPM));
        ((EditText) activity.findViewById(R.id.editTextMaxRPM)).getText().replace(0, 2, "20");
        assertEquals("100", text(R.id.editTextMaxRPM));
        type(R.id.editTextMotorSec, "1.5");
        ((EditText) activity.findViewById(R.id.editTextMotorSec)).getText().replace(2, 3, "1234");
        assertEquals("1.5", text(R.id.editTextMotorSec));
    }

    @Test
    public void removesADeviceBoundToTheTimer() throws Exception {
        launch(true, true);
        connect();
        // The timer's reply is stored unchanged as the service's last data. The bound-device list
        // built from it has two rows, and one of them contains "12".
        reply("X:12,34".getBytes());
        await(() -> "X:12,34".equals(BluetoothManager.getInstance().getChatService().getLastDataAsString()));
        shadowOf(activity).clickMenuItem(R.id.action_remove_device);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        BoundDeviceListActivity list = Robolectric.buildActivity(BoundDeviceListActivity.class, intent).setup().get();
        ListView devices = list.findViewById(R.id.bound_devices);
        assertEquals(2, devices.getCount());
        shadowOf(devices).clickFirstItemContainingText("12");
        // Confirming the dialog writes "REMOVE_12" and closes the list.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("REMOVE_12", new String(written()));
        assertTrue(list.isFinishing());
    }

    /**
     * Declining the exit dialog keeps the link at state 3. Accepting it finishes the activity,
     * stops the link and clears the retry runnable.
     */
    @Test
    public void exitAsksThenStopsBluetooth() throws Exception {
        launch(true, true);
        connect();
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, state());
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, state());
        assertNull(BluetoothManager.getInstance().runnableConnection);
    }

    /**
     * Step and servo commands are written as a type byte and their arguments. Config and program
     * uploads carry 4 and 3 before the data. After each upload, the timer's "OK" or "NO" is shown
     * as a toast. After a GET request, an "AT" from the device is still answered, and the test
     * waits for "OK" to be written back.
     */
    @Test
    public void deviceCallsAndAnswers() throws Exception {
        launch(true, true);
        connect();
        BluetoothManager manager = BluetoothManager.getInstance();
        manager.sendStep(new byte[]{1, 2});
        assertArrayEquals(new byte[]{(byte) 0xAB, 1, 2}, written());
        manager.sendServoCommand((byte) 3, (byte) 4);
        assertArrayEquals(new byte[]{(byte) 0xBC, 3, 4}, written());
        manager.sendConfiguration(new byte[]{1, 2});
        assertArrayEquals(new byte[]{(byte) 0xCD, 4, 3, 1, 2}, written());
        reply("OK".getBytes());
        await(() -> ShadowToast.showedToast("Data uploaded successfully!"));
        manager.sendProgram(new byte[]{1, 2});
        assertArrayEquals(new byte[]{(byte) 0xDE, 4, 3, 1, 2}, written());
        reply("NO".getBytes());
        await(() -> ShadowToast.showedToast("Failed to upload data!"));
        manager.getDataFromEEPRom(BluetoothManager.MESSAGE_TYPE_GET_CONFIG);
        assertArrayEquals(new byte[]{(byte) 0xDC}, written());
        reply("AT".getBytes());
        StringBuilder answer = new StringBuilder();
        await(() -> answer.append(new String(written())).toString().equals("OK"));
    }

    /**
     * Returns the resource id the Bluetooth icon's drawable was created from, for comparison with
     * the bluetooth_icon drawables.
     */
    private int icon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.imageViewBT)).getDrawable()).getCreatedFromResId();
    }
}
