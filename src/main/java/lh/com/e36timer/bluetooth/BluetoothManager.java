/*
 * Keeps one process-wide Bluetooth session to the timer and turns app actions into framed byte
 * packets. All state is static, so the adapter, the BluetoothChatService, the toast context and
 * the listener are shared by every caller of getInstance. isEnabled or onActivityResult must
 * create the service before a send or read does anything; until then write drops packets and
 * getState reports STATE_NONE. Replies come back through mHandler, which updates the connection
 * icon, shows upload results and checks downloaded data with a Fletcher-16 checksum before asking
 * the context to load it.
 */
package lh.com.e36timer.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import lh.com.e36timer.MainActivity;
import lh.com.e36timer.R;

public class BluetoothManager {

	/**
	 * Values of Message.what that mHandler dispatches on; they are separate from the packet type
	 * bytes below.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ_RESULT = 2;
	public static final int MESSAGE_READ_DATA = 22;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_DEVICE_AT = 6;

	/**
	 * Bundle keys read from MESSAGE_DEVICE_NAME and MESSAGE_TOAST messages.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	/**
	 * First byte of an outgoing packet, telling the timer which command follows.
	 */
	public static final byte MESSAGE_TYPE_SEND_STEP = (byte) 0xAB;
	public static final byte MESSAGE_TYPE_SEND_SERVO_CMD = (byte) 0xBC;
	public static final byte MESSAGE_TYPE_SEND_CONFIG = (byte) 0xCD;
	public static final byte MESSAGE_TYPE_GET_CONFIG = (byte) 0xDC;
	public static final byte MESSAGE_TYPE_SEND_PROGRAM = (byte) 0xDE;
	public static final byte MESSAGE_TYPE_GET_PROGRAM = (byte) 0xED;

	/**
	 * Request codes matched in onActivityResult; both scan methods use REQUEST_CONNECT_DEVICE.
	 */
	public static final int REQUEST_CONNECT_DEVICE = 2;
	public static final int REQUEST_ENABLE_BT = 3;

	private static final boolean D = true;
	private static final String TAG = "BluetoothChat";
	private static BluetoothAdapter mBluetoothAdapter = null;
	private static BluetoothChatService mChatService = null;
	private static String mConnectedDeviceName = null;

	/**
	 * When false, write drops every packet without notice.
	 */
	private static boolean isAllowedToWrite = true;
	/**
	 * Last activity passed to isEnabled, scan or scanBoundDevices; toasts and load calls go to it.
	 */
	private static BluetoothActivity context;

	private static BluetoothManager instance;

	/**
	 * Receives every message mHandler handles, whatever its kind, so it must be set before the
	 * service posts anything.
	 */
	private static BlueToothListener btListener;

	/**
	 * Reply the timer sends after a successful upload; also sent back for MESSAGE_DEVICE_AT.
	 */
	protected static final String OK_RESPONSE = "OK";

	/**
	 * getDefaultAdapter returns null when the device has no Bluetooth; isEnabled tells the user.
	 */
	protected BluetoothManager() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	}

	Runnable runnableConnection;

	/**
	 * Schedules an auto-connect loop once; repeat calls are ignored while it exists, and stop
	 * clears it so start can begin a new one.
	 */
	public void start() {

		if (runnableConnection == null) {
			runnableConnection = new Runnable() {

				@Override
				public void run() {
					// Reposting before the check keeps a retry every 8000 ms whether or not this
					// pass connects.
					mHandler.postDelayed(runnableConnection, 8000);
					if (mChatService != null
							&& mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
						Log.d(TAG, "Auto Connect to BT");
						mChatService.connect(null);
					}
				}
			};
			mHandler.post(runnableConnection);
		}
	}

	public static BluetoothManager getInstance() {
		if (instance == null) {
			instance = new BluetoothManager();
		}
		return instance;
	}

	/**
	 * Restarts the service only from STATE_NONE.
	 */
	public void recover() {
		if (mChatService != null) {
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				mChatService.start();
			}
		}
	}

	/**
	 * Stores the context for later toasts. Without Bluetooth it returns false. If Bluetooth is off,
	 * it asks the user to enable it and returns false; onActivityResult then creates the service.
	 */
	public boolean isEnabled(BluetoothActivity context) {
		BluetoothManager.context = context;
		if (mBluetoothAdapter == null) {
			Toast.makeText(context, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			context.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			return false;
		} else {
			if (mChatService == null) {
				mChatService = new BluetoothChatService(context, mHandler);
			}
			return true;
		}
	}

	public void scan(BluetoothActivity context) {
		BluetoothManager.context = context;
		Intent serverIntent = new Intent(context, DeviceListActivity.class);
		context.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	public void scanBoundDevices(BluetoothActivity context) {
		BluetoothManager.context = context;
		Intent serverIntent = new Intent(context,
				BoundDeviceListActivity.class);
		context.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	public void connectDevice(Intent data) {
		// The address comes from the extras DeviceListActivity returns.
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mChatService.connect(device);

	}

	/**
	 * Created without an explicit Looper, so it is bound to the thread that first loads this
	 * class.
	 */
	private static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The listener gets every message before its type is examined, with obj cast to byte[]
			// and arg1 passed as its length.
			btListener.onDataReceived((byte[]) msg.obj, msg.arg1, true);
			// The icon is looked up in the activity MainActivity reports, not in context.
			ImageView iv = ((Activity) MainActivity.getActivityContext()).findViewById(R.id.imageViewBT);
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// Connected, connecting and none map to blue, yellow and red icons; any other state leaves
				// the icon unchanged.
				switch (msg.arg1) {
				case BluetoothChatService.STATE_CONNECTED:
					iv.setImageResource(R.drawable.bluetooth_icon_blue);
					break;
				case BluetoothChatService.STATE_CONNECTING:
					iv.setImageResource(R.drawable.bluetooth_icon_yellow);
					break;
				case BluetoothChatService.STATE_NONE:
					iv.setImageResource(R.drawable.bluetooth_icon_red);
					break;
				}
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ_RESULT:
				byte[] readBuf = (byte[]) msg.obj;
				// Only the first arg1 bytes are decoded, and the reply must be exactly OK to count
				// as success.
				String readMessage = new String(readBuf, 0, msg.arg1);
				if (readMessage.equals(OK_RESPONSE)) {
					Toast.makeText(context, "Data uploaded successfully!",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "Failed to upload data!",
							Toast.LENGTH_LONG).show();
				}
				break;
			case MESSAGE_READ_DATA:
				byte[] buff = (byte[]) msg.obj;
				// The first arg1 bytes are checksummed and compared with arg2, the checksum that
				// came with the data; on a mismatch the data is ignored without notice.
				int cs1 = fletcher16(buff, msg.arg1);
				if (cs1 == msg.arg2) {
					context.load();
				}
				break;
			case MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				break;
			case MESSAGE_TOAST:
				Toast.makeText(context,
						msg.getData().getString(TOAST),
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_DEVICE_AT:
				// Answers the device with OK, through the same write gate as any packet.
				write(OK_RESPONSE.getBytes());
				break;
			}
		}
	};

	/**
	 * Every send path ends here; packets are dropped without error when no service exists or
	 * writing is disabled.
	 */
	public static void write(byte[] packet) {
		if (mChatService != null && isAllowedToWrite) {
			mChatService.write(packet);
		}
	}

	public byte[] read() {
		if (mChatService != null) {
			return mChatService.read();
		}
		return null;
	}

	public void sendStep(byte[] packet) {
		if (packet == null)
			return;
		// Prepends the step type byte: {5, 6} becomes {0xAB, 5, 6}.
		byte[] data = new byte[packet.length + 1];
		data[0] = MESSAGE_TYPE_SEND_STEP;
		System.arraycopy(packet, 0, data, 1, packet.length);
		write(data);
	}

	public void sendServoCommand(byte b1, byte b2) {
		// Three-byte packet: the type, then the two servo bytes unchanged.
		byte[] packet = { MESSAGE_TYPE_SEND_SERVO_CMD, b1, b2 };
		write(packet);
	}

	public boolean sendData(byte[] data) {
		boolean isOK = false;
		if (data == null) {
			return isOK;
		}
		// Only STATE_CONNECTED counts; otherwise the user sees a toast and false is returned.
		if (getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(context, "Bluetooth is not connected",
					Toast.LENGTH_LONG).show();
		} else {
			write(data);
			isOK = true;
		}
		return isOK;
	}

	public void sendDataToEEPRom(byte command, byte[] data) {
		// A zero command byte or null data sends nothing.
		if (data == null || command == 0) {
			return;
		}

		if (getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(context, "Bluetooth is not connected",
					Toast.LENGTH_LONG).show();
		}
		// Layout is command, checksum high byte, checksum low byte, then the data.
		byte[] packet = new byte[3 + data.length];
		packet[0] = command;
		int checksum = fletcher16(data);
		// ByteBuffer is big-endian and the checksum fits in 16 bits, so the last two bytes hold
		// it: data {1, 2} gives 0x0403, stored as 0x04 then 0x03.
		byte[] temp = ByteBuffer.allocate(4).putInt(checksum).array();
		packet[1] = temp[2];
		packet[2] = temp[3];
		System.arraycopy(data, 0, packet, 3, data.length);
		write(packet);
	}

	public void getDataFromEEPRom(byte command) {
		if (getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(context, "Bluetooth is not connected",
					Toast.LENGTH_LONG).show();
		}

		// Sends the bare command byte with no payload or checksum.
		write(new byte[] { command });
	}

	public void sendConfiguration(byte[] packet) {
		sendDataToEEPRom(MESSAGE_TYPE_SEND_CONFIG, packet);
	}

	public void sendProgram(byte[] packet) {
		sendDataToEEPRom(MESSAGE_TYPE_SEND_PROGRAM, packet);
	}

	/**
	 * STATE_NONE when no service has been created yet.
	 */
	public int getState() {
		if (mChatService == null) {
			return BluetoothChatService.STATE_NONE;
		} else {
			return mChatService.getState();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// BoundDeviceListActivity finishes with RESULT_CANCELED, so returning from it
				// connects nothing.
				connectDevice(data);
			}
			break;
		// Once the user enables Bluetooth, a new service is created, replacing any existing one.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				mChatService = new BluetoothChatService(context, mHandler);
			} else {
				// User did not enable Bluetooth or an error occured
				Log.d(TAG, "BT not enabled");
			}
		}
	}

	public void setIsAllowedToWrite(boolean isAllowedToWrite) {
		BluetoothManager.isAllowedToWrite = isAllowedToWrite;
	}

	/**
	 * Checksum over the whole array.
	 */
	private static int fletcher16(byte[] data) {
		return fletcher16(data, -1);
	}

	/**
	 * A len of -1 means the whole array. Bytes are read unsigned and both sums are kept mod 255:
	 * {1, 2} gives sum1 3 and sum2 4, returning 0x0403, and a byte of 0xFF adds 255, which is 0
	 * mod 255.
	 */
	private static int fletcher16(byte[] data, int len) {
		if (len == -1) {
			len = data.length;
		}
		int sum1 = 0;
		int sum2 = 0;
		int index;
		for (index = 0; index < len; ++index) {
			int n = (data[index] >= 0) ? data[index] : (256 + data[index]);
			sum1 = (sum1 + n) % 255;
			sum2 = (sum2 + sum1) % 255;
		}
		// sum2 goes in the high byte and sum1 in the low byte, so the result never exceeds 0xFEFE.
		return (sum2 << 8) | sum1;
	}

	public void setListener(BlueToothListener listener) {
		btListener = listener;
	}

	public BluetoothChatService getChatService() {
		return mChatService;
	}

	/**
	 * Cancels the auto-connect loop and stops the service; start can then schedule a new loop.
	 */
	public void stop() {
		mHandler.removeCallbacks(runnableConnection);
		runnableConnection = null;
		if (mChatService != null) {
			mChatService.stop();
		}
	}

}
