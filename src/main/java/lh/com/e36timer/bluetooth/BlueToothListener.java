package lh.com.e36timer.bluetooth;

/**
 * Receives every message that BluetoothManager's handler gets, with arg1 as the length.
 */
public interface BlueToothListener {

    void onDataReceived(byte[] data, int len, boolean btConnected);
}
