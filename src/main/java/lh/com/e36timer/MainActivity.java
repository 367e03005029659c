/*
 * Lets the user read and write timer settings over Bluetooth through a form of text fields and a
 * toggle. The fetch button clears the form and sends a 5-byte 'R' request, then waits 3 seconds.
 * Replies reach onDataReceived as 5-byte records (command byte plus little-endian int); each known
 * record fills its field, and 500 ms later a posted task sets dataFetchedSuccesfully, which the
 * 3-second task checks. The send button parses every field, normalises its text and packs one
 * record per setting into a buffer sent in one call. onCreate stores static contexts that
 * InputFilterMinMax uses for its out-of-range toasts, and attaches range filters to the fields.
 */
package lh.com.e36timer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import lh.com.e36timer.bluetooth.BluetoothActivity;
import lh.com.e36timer.bluetooth.BluetoothChatService;
import lh.com.e36timer.bluetooth.BluetoothManager;

public class MainActivity extends BluetoothActivity {

    /**
     * Reset to false at each fetch, set true by the delayed task in onDataReceived, and read by
     * the 3-second fetch timeout to choose between silence and a failure message.
     */
    private boolean dataFetchedSuccesfully;
    private View fabFetch;
    private View fabSend;
    /**
     * Both static contexts are assigned in onCreate and stay null until then; getActivityContext
     * is what InputFilterMinMax passes to Toast.
     */
    private static Context appCtx;
    private static Context activityCtx;
    private static final String TAG = "E36";
    /**
     * Requested in onCreate only on Android 12 (S) and later, with request code 2.
     */
    private final String[] PERMISSIONS_SDK_S = {android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT};

    public static Context getAppContext() {
        return appCtx;
    }

    public static Context getActivityContext() {
        return activityCtx;
    }


    /**
     * Throws NumberFormatException for empty or non-numeric text; the send handler relies on that
     * to abort and ask for missing values.
     */
    int getIntFromEditText(int id) {
        EditText et = findViewById(id);
        String value = et.getText().toString();
        return Integer.parseInt(value);
    }

    /**
     * Rounds to at most three decimals with US symbols so the separator is always '.', then parses
     * the formatted text back, e.g. "1.23456" becomes 1.235. Empty text throws
     * NumberFormatException.
     */
    double getDoubleFromEditText(int id) {
        EditText et = findViewById(id);
        String value = et.getText().toString();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("##.###", otherSymbols);
        return Double.parseDouble(df.format(Double.parseDouble(value)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so the manager starts once the permission requested in
        // onCreate has been granted.
        if (!this.hasPermission(android.Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION_CODES.S)) return;
        BluetoothManager.getInstance().start();
    }

    @Override
    public void onBackPressed() {
        // Only the positive button stops Bluetooth and runs the default back behaviour; "Stay"
        // just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure do you want to exit?").setTitle("Exit");
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BluetoothManager.getInstance().stop();
                MainActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton("Stay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the manager here too, so it also ends when the activity is destroyed without going
        // through the exit dialog.
        BluetoothManager.getInstance().stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appCtx = getApplicationContext();
        activityCtx = this;

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_SDK_S, 2);
        }

        fabFetch = findViewById(R.id.fabRec);
        fabFetch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than STATE_CONNECTED is treated as not connected, and nothing is sent.
                if (BluetoothManager.getInstance().getState() != BluetoothChatService.STATE_CONNECTED) {
                    Snackbar.make(view, "Bluetooth is NOT connected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    return;
                }
                // Both buttons stay disabled until the 3-second task re-enables them, preventing
                // overlapping requests or sends during a fetch.
                fabFetch.setEnabled(false);
                fabSend.setEnabled(false);
                dataFetchedSuccesfully = false;
                Snackbar.make(view, "Try fetching data from timer...", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                // Empties every EditText first so fields left blank afterwards show which settings
                // the timer did not report.
                clearForm(findViewById(R.id.form));
                // Same record shape as replies: 'R' then a zero int, 5 bytes in total.
                ByteBuffer byteBuffer = ByteBuffer.allocate(5);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.put((byte) 'R');//command
                byteBuffer.putInt(0);
                BluetoothManager.getInstance().sendData(byteBuffer.array());
                final Runnable r = new Runnable() {
                    // A reply must produce a valid record within about 2.5 seconds, since the
                    // success flag is set 500 ms after it arrives and this runs at 3000 ms.
                    public void run() {
                        fabFetch.setEnabled(true);
                        fabSend.setEnabled(true);
                        if (dataFetchedSuccesfully) {
                            return;
                        }
                        Snackbar.make(findViewById(android.R.id.content), "Failed fetching from timer. Make sure it's awake", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                };
                new Handler().postDelayed(r, 3000);
            }
        });

        fabSend = findViewById(R.id.fab);
        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BluetoothManager.getInstance().getState() != BluetoothChatService.STATE_CONNECTED) {
                    Snackbar.make(view, "Bluetooth is NOT connected", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    return;
                }
                // Seven records of 1 command byte plus a 4-byte little-endian int fill 35 bytes;
                // the whole 128-byte array is passed to sendData.
                ByteBuffer byteBuffer = ByteBuffer.allocate(128);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                try {
                    final EditText editTextDTimerMin = findViewById(R.id.editTextDTMin);
                    int DTimerMin = getIntFromEditText(R.id.editTextDTMin);
                    // Writing the parsed value back normalises the field text to what is actually
                    // sent.
                    editTextDTimerMin.setText("" + DTimerMin);
                    final EditText editTextDTimerSec = findViewById(R.id.editTextDTSec);
                    int DTimerSec = getIntFromEditText(R.id.editTextDTSec);
                    // Seconds are shown with two digits, e.g. 5 becomes "05"; the seconds filter
                    // allows one leading zero.
                    editTextDTimerSec.setText((DTimerSec < 10 ? "0" : "") + DTimerSec);
                    byteBuffer.put((byte) 'D');//command
                    // Sent as total seconds, e.g. 2 min 30 s gives 150.
                    byteBuffer.putInt(DTimerMin * 60 + DTimerSec);
                    byteBuffer.put((byte) 'E');//command
                    final EditText editTextMotorDelay = findViewById(R.id.editTextMotorSec);
                    double motorDelaySec = getDoubleFromEditText(R.id.editTextMotorSec);
                    editTextMotorDelay.setText("" + motorDelaySec);
                    // Seconds converted to milliseconds and truncated, e.g. 2.5 gives 2500.
                    byteBuffer.putInt((int) (motorDelaySec * 1000));
                    byteBuffer.put((byte) 'U');//command
                    final EditText editTextRampUpSec = findViewById(R.id.editTextRampUpSec);
                    double rampUpSec = getDoubleFromEditText(R.id.editTextRampUpSec);
                    // Clamped to 2 seconds before the text is rewritten and sent.
                    if (rampUpSec > 2) rampUpSec = 2;
                    editTextRampUpSec.setText("" + rampUpSec);
                    byteBuffer.putInt((int) (rampUpSec * 1000));

                    byteBuffer.put((byte) 'M');//command
                    final EditText editTextMaxRPM = findViewById(R.id.editTextMaxRPM);
                    int maxRPM = getIntFromEditText(R.id.editTextMaxRPM);
                    editTextMaxRPM.setText("" + maxRPM);
                    // Percent is sent as a PWM value through percentToPWM.
                    byteBuffer.putInt(percentToPWM(maxRPM));

                    byteBuffer.put((byte) 'S');//command
                    final EditText editTextStartRPM = findViewById(R.id.editTextStartRPM);
                    int startRPM = getIntFromEditText(R.id.editTextStartRPM);
                    editTextStartRPM.setText("" + startRPM);
                    byteBuffer.putInt(percentToPWM(startRPM));

                    byteBuffer.put((byte) 'P');//command
                    final EditText editTextStabilizingPopDelay = findViewById(R.id.editTextStabPopDelaySec);
                    int stabPopDelaySec = getIntFromEditText(R.id.editTextStabPopDelaySec);
                    editTextStabilizingPopDelay.setText("" + stabPopDelaySec);
                    // Sent as whole seconds with no conversion.
                    byteBuffer.putInt(stabPopDelaySec);

                    byteBuffer.put((byte) 'C');//command
                    final ToggleButton toggleButton = findViewById(R.id.toggleButtonServoRotation);
                    boolean isServoCW = toggleButton.isChecked();
                    // Checked is sent as 1, unchecked as 0; onDataReceived treats only 1 as
                    // checked.
                    byteBuffer.putInt(isServoCW ? 1 : 0);

                } catch (NumberFormatException ignored) {
                    // Any unparsable field aborts the whole send; fields handled before it may
                    // already have had their text rewritten, but nothing is transmitted.
                    Snackbar.make(view, "Can't send! Fill missing values.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    return;
                }
                BluetoothManager.getInstance().sendData(byteBuffer.array());
                Snackbar.make(view, "Data sent", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        });

        EditText editTextDTSec = findViewById(R.id.editTextDTSec);
        // Seconds field: 0 to 59, one leading zero allowed, at most 2 characters. The two-argument
        // filters below allow no leading zero and up to 10 characters.
        editTextDTSec.setFilters(new InputFilter[]{new InputFilterMinMax(0, 59, 1, 2)});

        EditText editTextDTMin = findViewById(R.id.editTextDTMin);
        editTextDTMin.setFilters(new InputFilter[]{new InputFilterMinMax(0, 10)});

        EditText editTextMotorSec = findViewById(R.id.editTextMotorSec);
        editTextMotorSec.setFilters(new InputFilter[]{new InputFilterMinMax(0, 20)});

        EditText editTextRampUpSec = findViewById(R.id.editTextRampUpSec);
        editTextRampUpSec.setFilters(new InputFilter[]{new InputFilterMinMax(0, 2)});

        EditText editTextStartRPM = findViewById(R.id.editTextStartRPM);
        editTextStartRPM.setFilters(new InputFilter[]{new InputFilterMinMax(0, 100)});

        EditText editTextMaxRPM = findViewById(R.id.editTextMaxRPM);
        editTextMaxRPM.setFilters(new InputFilter[]{new InputFilterMinMax(0, 100)});

        EditText editTextStabPopDelaySec = findViewById(R.id.editTextStabPopDelaySec);
        editTextStabPopDelaySec.setFilters(new InputFilter[]{new InputFilterMinMax(0, 10)});
    }

    /**
     * Maps 0–100 percent to 45–150, e.g. 50 gives 45 + 52.5 = 97.5, rounded to 98.
     */
    private int percentToPWM(int value) {
        return Math.round((45 + value * 1.05f));
    }

    /**
     * Inverse of percentToPWM with rounding, e.g. 98 gives 53 / 1.05 ≈ 50.48, rounded to 50; 150
     * gives 100.
     */
    private int pwmToPercent(int value) {
        return Math.round(((value - 45) / 1.05f));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bluetooth, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Checked before any item is handled, so without the permission every menu click is
        // refused with a toast.
        if (!this.hasPermission(android.Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION_CODES.S)) {
            Toast.makeText(this, "Nearby devices permission is needed", Toast.LENGTH_LONG).show();
            return false;
        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Recurses into nested view groups so EditTexts at any depth under the given group are
     * cleared.
     */
    private void clearForm(ViewGroup group) {
        for (int i = 0, count = group.getChildCount(); i < count; ++i) {
            View view = group.getChildAt(i);
            if (view instanceof EditText) {
                ((EditText) view).setText("");
            }

            if (view instanceof ViewGroup && (((ViewGroup) view).getChildCount() > 0))
                clearForm((ViewGroup) view);
        }
    }

    @Override
    public void onDataReceived(byte[] data, int len, boolean btConnected) {
        // A length that is not a multiple of 5 drops the whole buffer; a length of 0 passes but
        // reads nothing.
        if (data == null || len % 5 != 0) return;
        for (int i = 0; i < len; i += 5) {
            byte command = data[i];
            // Wrapping with an offset starts the buffer's position at i + 1, so getInt reads the
            // four bytes after the command byte.
            ByteBuffer byteBuffer = ByteBuffer.wrap(data, i + 1, 4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int value = byteBuffer.getInt();
            boolean isCmdValid = false;

            switch (command) {
                case 'D':
                    isCmdValid = true;
                    EditText editTextDTMin = findViewById(R.id.editTextDTMin);
                    // Total seconds split back into fields, e.g. 150 gives "2" minutes and "30"
                    // seconds.
                    editTextDTMin.setText("" + (value / 60));
                    EditText editTextDTSec = findViewById(R.id.editTextDTSec);
                    value = value % 60;
                    editTextDTSec.setText("" + (value < 10 ? "0" : "") + value);
                    break;
                case 'E':
                    isCmdValid = true;
                    EditText editTextMotorSec = findViewById(R.id.editTextMotorSec);
                    // Milliseconds shown as seconds, e.g. 2500 gives "2.5".
                    editTextMotorSec.setText("" + (value / 1000.0));
                    break;
                case 'U':
                    isCmdValid = true;
                    EditText editTextRampUpSec = findViewById(R.id.editTextRampUpSec);
                    editTextRampUpSec.setText("" + (value / 1000.0));
                    break;
                case 'S':
                    isCmdValid = true;
                    EditText editTextStartRPM = findViewById(R.id.editTextStartRPM);
                    // The PWM value is converted back to percent for display.
                    editTextStartRPM.setText("" + pwmToPercent(value));
                    break;
                case 'M':
                    isCmdValid = true;
                    EditText editTextMaxRPM = findViewById(R.id.editTextMaxRPM);
                    editTextMaxRPM.setText("" + pwmToPercent(value));
                    break;
                case 'P':
                    isCmdValid = true;
                    EditText editTextStabPopDelaySec = findViewById(R.id.editTextStabPopDelaySec);
                    editTextStabPopDelaySec.setText("" + value);
                    break;
                case 'C':
                    isCmdValid = true;
                    ToggleButton toggleButtonServoRotation = findViewById(R.id.toggleButtonServoRotation);
                    // Only the value 1 checks the toggle; any other value unchecks it.
                    toggleButtonServoRotation.setChecked(value == 1);
                    break;
            }

            // Unknown command bytes leave isCmdValid false and neither fill a field nor count
            // toward a successful fetch.
            if (isCmdValid) {
                final Runnable r = new Runnable() {
                    public void run() {
                        // Mark the fetch as successful shortly after a valid command and show snackbar
                        dataFetchedSuccesfully = true;
                        Snackbar.make(findViewById(android.R.id.content), "Data fetched successfully!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                };
                // Each valid record posts its own task, so a reply with several records sets the
                // flag and shows the success snackbar once per record.
                new Handler().postDelayed(r, 500);
            }
        }
    }
}
