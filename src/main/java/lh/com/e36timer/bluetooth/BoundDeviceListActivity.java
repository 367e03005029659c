/*
 * Lists the IDs of devices bound to the timer and lets the user remove one. The IDs are parsed
 * from the last data string the shared BluetoothChatService received, so they reflect whatever
 * reply arrived before the activity opened. Confirming a removal sends REMOVE_ followed by the ID
 * through BluetoothManager.sendData and closes the screen. The activity sets only RESULT_CANCELED,
 * so BluetoothManager.onActivityResult takes no connect action on its return.
 */
package lh.com.e36timer.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import lh.com.e36timer.R;

public class BoundDeviceListActivity extends Activity {
    private static final String TAG = "BoundDeviceListActivity";
    private static final boolean D = true;

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private ArrayAdapter<String> mBoundDevicesArrayAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_device_remove);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_bound_device_list);

        // Set up front so that leaving with Back also reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        mBoundDevicesArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);
        ListView boundDevicesListView = findViewById(R.id.bound_devices);
        boundDevicesListView.setAdapter(mBoundDevicesArrayAdapter);
        boundDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // A set drops duplicate IDs but does not keep the order they arrived in.
        Set<String> pairedDevices = new HashSet<String>();
        try {
		BluetoothChatService chatService = BluetoothManager.getInstance().getChatService();
		String msg = chatService.getLastDataAsString();
		Log.d(TAG, msg);
		// Expects a reply like "X:a,b", which yields IDs a and b. A null service or string, or a
		// reply without a colon, throws and is swallowed, which leaves the list empty.
		String[] deviceIds = msg.split(":")[1].split(",");
		for (String string : deviceIds) {
			pairedDevices.add(string);
		}	
        } catch (Exception e){
        }
        
        // An empty set shows the none_paired text as the only row.
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_bound_devices).setVisibility(View.VISIBLE);
            for (String device : pairedDevices) {
                mBoundDevicesArrayAdapter.add(device);
            }
        } else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            mBoundDevicesArrayAdapter.add(noDevices);
        }
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
    	boolean shouldFinish = false;

        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
        	// The row view is cast to TextView, so its text is the ID itself.
        	final String info = ((TextView) v).getText().toString(); 
        	// The none_paired row holds no ID and removes nothing.
        	if (info.equals(getString(R.string.none_paired))) {
        		return;
        	}

        	AlertDialog.Builder builder = new AlertDialog.Builder(BoundDeviceListActivity.this);
        	builder.setMessage("Remove device " + info + "?").setTitle("Remove");
        	builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String removeCommand = "REMOVE_";
				String data = removeCommand + info;
				// sendData writes only while connected and otherwise shows a toast; the activity
				// finishes either way.
				BluetoothManager.getInstance().sendData(data.getBytes());
				finish();
			}
        	});
        	// Cancel only dismisses the dialog and leaves the list open.
        	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        	AlertDialog dialog = builder.create();
        	dialog.show();
        }
    };
}
