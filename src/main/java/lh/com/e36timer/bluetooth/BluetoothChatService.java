/*
 * Keeps one RFCOMM link with the timer, opened either by AcceptThread when the timer connects in
 * or by ConnectThread when the app connects out, and then read by ConnectedThread. Each state
 * change, device name, failure text and received chunk is posted to the handler given at
 * construction. The three thread fields and mState are guarded by this object's monitor. The
 * threads report back through synchronized methods that first check whether the caller is still
 * the current thread, so a thread that was cancelled stays silent. write records the first byte it
 * sends, and received uses that byte to decide how to post the reply that follows.
 */
package lh.com.e36timer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The RFCOMM link to the timer. One thread listens for the timer to connect in, one connects out
 * and one reads the link once it is up. Each state change and each chunk read is posted to the
 * handler. States: 0 none, 1 listening, 2 connecting, 3 connected.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    /**
     * Service name for the server socket's SDP record.
     */
    private static final String NAME = "E36Timer";
    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Preferences file and key under which connected() saves the address that connect(null)
     * reuses.
     */
    private static final String PREFS = "bluetooth";
    private static final String LAST_DEVICE = "last_device_address";

    /**
     * Sent as arg1 of MESSAGE_STATE_CHANGE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private final SharedPreferences mPreferences;
    /**
     * These three fields are read and replaced only while holding this object's lock.
     */
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;
    // The first byte of the last packet written tells what kind of reply comes next.
    private volatile byte mLastCommand;
    /**
     * Volatile because ConnectedThread sets it while callers of read() run on other threads.
     */
    private volatile byte[] mLastData;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The message is sent while the lock is held, so the handler receives state changes in the
     * order they were made.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(BluetoothManager.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any link and listens for the timer to connect in.
     */
    public synchronized void start() {
        // This ends any outgoing attempt and any live link. A listening thread that is already
        // running is kept, so repeated calls do not open a second server socket.
        cancelConnecting();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * Connects to the device; null means the last device connected to, and nothing happens when
     * there is none.
     */
    public synchronized void connect(BluetoothDevice device) {
        // With a null device, the address saved by the last successful connection is used, and
        // getRemoteDevice builds the device from that address.
        if (device == null) {
            String address = mPreferences.getString(LAST_DEVICE, null);
            if (address == null) {
                return;
            }
            device = mAdapter.getRemoteDevice(address);
        }
        // The AcceptThread is left running, so the timer can still connect in while this outgoing
        // attempt is pending.
        cancelConnecting();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Called with the lock held by whichever thread got the socket. On the accept path,
     * cancelConnecting closes a pending ConnectThread's socket, and that thread's connectionFailed
     * then finds itself replaced and reports nothing. On the connect path the field was already
     * cleared, so the socket being handed over is not closed.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnecting();
        stopListening();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        // The address is saved before STATE_CONNECTED is posted, and the device name is posted
        // before the state.
        mPreferences.edit().putString(LAST_DEVICE, device.getAddress()).apply();
        post(BluetoothManager.MESSAGE_DEVICE_NAME, BluetoothManager.DEVICE_NAME, device.getName());
        setState(STATE_CONNECTED);
    }

    /**
     * Ends every thread.
     */
    public synchronized void stop() {
        cancelConnecting();
        stopListening();
        setState(STATE_NONE);
    }

    /**
     * Closing the server socket makes the blocked accept() throw, which ends AcceptThread.
     */
    private void stopListening() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * Closing the sockets wakes a blocked connect() or read(). Because the fields are cleared
     * here, those threads' failure callbacks find themselves replaced and post nothing.
     */
    private void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * The thread reference is taken under the lock, but the write happens outside it, so a slow
     * write does not hold up state changes. When the state is not connected, the bytes are dropped
     * with no message.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * The bytes last received, or null.
     */
    public byte[] read() {
        // This holds the whole chunk as read, including the two checksum bytes of a GET reply,
        // which the handler receives stripped.
        return mLastData;
    }

    public String getLastDataAsString() {
        byte[] data = mLastData;
        // Decodes with the platform default charset.
        return data == null ? null : new String(data);
    }

    /**
     * Carries one string in the message's Bundle; used for the device name and for toast text.
     */
    private void post(int what, String key, String value) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Not synchronized itself; both callers hold the lock while calling it.
     */
    private void lost(String message) {
        post(BluetoothManager.MESSAGE_TOAST, BluetoothManager.TOAST, message);
        setState(STATE_NONE);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        // A thread that was cancelled on purpose reports nothing.
        if (mConnectThread != thread) return;
        mConnectThread = null;
        lost("Unable to connect device");
    }

    /**
     * A ConnectedThread closed by cancelConnecting has already been cleared or replaced, so its
     * read failure posts no "lost" toast.
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        if (mConnectedThread != thread) return;
        mConnectedThread = null;
        lost("Device connection was lost");
    }

    /**
     * Posts a chunk as the kind of reply that the last packet written asks for.
     */
    private void received(byte[] chunk) {
        // Each read() result is handled as one reply, so a reply split across two reads is posted
        // as two messages. mLastCommand is not reset, so every chunk keeps being classified by the
        // last write until another write happens.
        mLastData = chunk;
        int len = chunk.length;
        byte command = mLastCommand;
        // The chunk must be exactly the two bytes "AT"; a longer chunk that contains them takes
        // the branches below.
        if ("AT".equals(new String(chunk))) {
            // The device's ping, whatever was written last
            mHandler.obtainMessage(BluetoothManager.MESSAGE_DEVICE_AT, len, -1, chunk).sendToTarget();
        } else if (command == BluetoothManager.MESSAGE_TYPE_SEND_CONFIG || command == BluetoothManager.MESSAGE_TYPE_SEND_PROGRAM) {
            // The whole chunk is posted, for example "OK" or "NO" after a config or program
            // upload.
            mHandler.obtainMessage(BluetoothManager.MESSAGE_READ_RESULT, len, -1, chunk).sendToTarget();
        } else if ((command == BluetoothManager.MESSAGE_TYPE_GET_CONFIG || command == BluetoothManager.MESSAGE_TYPE_GET_PROGRAM) && len >= 2) {
            // [checksum high][checksum low][data]
            byte[] data = Arrays.copyOfRange(chunk, 2, len);
            // The high byte comes first, and & 0xFF stops sign extension. For example, {0x01,
            // 0x02, 'a', 'b'} gives checksum 258 and posts data "ab" with arg1 2.
            int checksum = ((chunk[0] & 0xFF) << 8) | (chunk[1] & 0xFF);
            mHandler.obtainMessage(BluetoothManager.MESSAGE_READ_DATA, data.length, checksum, data).sendToTarget();
        } else {
            // Any other command, or a GET reply shorter than two bytes, is posted raw with -1 in
            // arg2.
            mHandler.obtainMessage(BluetoothManager.MESSAGE_READ_DATA, len, -1, chunk).sendToTarget();
        }
    }

    /**
     * The server socket is opened in the constructor, on the caller's thread. If that fails, the
     * field stays null and run() ends at once.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = tmp;
        }

        @Override
        public void run() {
            if (mmServerSocket == null) return;
            while (true) {
                BluetoothSocket socket;
                try {
                    // Blocks until a peer connects, or throws once cancel() closes the server
                    // socket.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    return;
                }
                synchronized (BluetoothChatService.this) {
                    // A peer is taken while listening or while an outgoing attempt is pending.
                    // Once connected, extra peers are closed and the loop waits again.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        // connected() closes this same server socket through stopListening, so the
                        // loop must return here.
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                close(socket);
            }
        }

        void cancel() {
            if (mmServerSocket == null) return;
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        // Set on this thread, closed by cancel() on another
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {
            // Discovery is cancelled first because an ongoing scan slows down a connection.
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                // mmSocket is still null if createRfcommSocketToServiceRecord threw; close()
                // accepts null.
                close(mmSocket);
                connectionFailed(this);
                return;
            }
            synchronized (BluetoothChatService.this) {
                // cancel() before this point leaves the socket unused.
                if (mConnectThread != this) {
                    close(mmSocket);
                    return;
                }
                // Cleared before connected() so that its cancelConnecting does not close the
                // socket being handed over.
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            // Each chunk is at most 1024 bytes. copyOf trims it to the count read, so posted
            // arrays never share this buffer.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                int bytes;
                // read() returns -1 at the end of the stream, which ends the loop.
                while ((bytes = in.read(buffer)) >= 0) {
                    received(Arrays.copyOf(buffer, bytes));
                }
            } catch (IOException e) {
                Log.d(TAG, "read failed", e);
            }
            // End of stream, a read error and a socket closed by cancel() all lead here.
            connectionLost(this);
        }

        void write(byte[] buffer) {
            // Recorded before sending, so a reply that arrives right after the write is already
            // classified by this byte.
            mLastCommand = buffer[0];
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write(buffer);
                // Posted only after a successful write; a failed write is only logged.
                mHandler.obtainMessage(BluetoothManager.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    /**
     * Accepts null and logs a failing close instead of throwing.
     */
    private static void close(BluetoothSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of socket failed", e);
        }
    }
}
