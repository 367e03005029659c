package lh.com.e36timer.bluetooth;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import lh.com.e36timer.R;

/**
 * An activity that owns the Bluetooth link: it listens to BluetoothManager, creates the chat
 * service once BLUETOOTH_CONNECT is held and handles the bluetooth menu.
 */
public abstract class BluetoothActivity extends AppCompatActivity implements BlueToothListener {

    /**
     * Set once the user has been asked to turn Bluetooth on, so a declined request is not repeated.
     */
    private boolean enableRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothManager.getInstance().setListener(this);
        enableBluetooth();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        enableBluetooth();
    }

    private void enableBluetooth() {
        if (!enableRequested && hasPermission(android.Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION_CODES.S)) {
            enableRequested = !BluetoothManager.getInstance().isEnabled(this);
        }
    }

    /**
     * Permissions introduced in sinceSdk count as held on older versions.
     */
    public boolean hasPermission(String permission, int sinceSdk) {
        return Build.VERSION.SDK_INT < sinceSdk
                || ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BluetoothManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_connect) {
            if (BluetoothManager.getInstance().isEnabled(this)) {
                BluetoothManager.getInstance().scan(this);
            }
            return true;
        }
        if (id == R.id.action_remove_device) {
            BluetoothManager.getInstance().scanBoundDevices(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by BluetoothManager after data whose checksum matches.
     */
    public void load() {
    }
}
