/*
 * Sets up the device-picking screen: it shows a start-up help dialog, registers a receiver for
 * Bluetooth adapter state changes, creates a Blt bound to this activity, stores it in the
 * application object and asks it to enable Bluetooth, then fills a ListView with the names of the
 * paired devices. Tapping a row unregisters the receiver, starts main_view with the row index
 * under "pos" and closes this screen. The button starts Scan, and a pull-to-refresh gesture
 * rebuilds the list. The receiver greys out the list when Bluetooth goes off and rebuilds it when
 * Bluetooth comes back on.
 */
package eu.albetec.viewsensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Select extends Activity implements MyPullToRefresh.OnRefreshListener {

    private Button not_found;
    /**
     * Snapshot of the paired devices taken when the list was last built; the list rows follow its
     * order.
     */
    private List<BluetoothDevice> paired;
    private Blt bt;


    private ListView listView;
    /**
     * True while mReceiver is registered, so that the row click and onDestroy unregister it at
     * most once. Android throws IllegalArgumentException when a receiver that is not registered is
     * unregistered.
     */
    private boolean registered = false;

    private MyPullToRefresh pull_to_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.drawable.logo_sicurit);
        toolbar.setTitle(R.string.sicurit);
        toolbar.setSubtitle(R.string.appsicurit);


        // show() does not block, so setup goes on while the dialog is still open.
        MsgIniziale();

        // The receiver is registered before enableBluetooth is called, so the STATE_ON broadcast
        // that enabling can cause reaches it and refills the list.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        registered = true;

        bt = new Blt(this);
        // Hands the same Blt instance to the application object, where any code that holds the
        // Application can reach it.
        viewsensor app = ((viewsensor)getApplication());
        app.set_blt(bt);

        bt.enableBluetooth();


        pull_to_refresh = (MyPullToRefresh) findViewById(R.id.pull_to_refresh);

        listView = (ListView) findViewById(R.id.list);
        not_found = (Button) findViewById(R.id.not_in_list);
        not_found.setVisibility(View.INVISIBLE);

        pull_to_refresh.setListView(listView);
        pull_to_refresh.setOnRefreshListener(this);
        pull_to_refresh.setSlide(500.0F);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mainActivity = new Intent(Select.this, main_view.class);
                // The row index matches the order of bt.getPairedDevices() when the adapter was
                // built, so index 2 is the third paired device in that list.
                mainActivity.putExtra("pos", position);
                // The receiver is unregistered before finish(), which keeps onDestroy from
                // unregistering it a second time.
                if(registered) {
                    unregisterReceiver(mReceiver);
                    registered = false;
                }
                startActivity(mainActivity);
                finish();

            }
        });

        not_found.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(Select.this, Scan.class);
                startActivity(in);
            }
        });
        // This is the first fill. The STATE_ON branch of mReceiver calls this again once the
        // adapter reports it is on.
        addDevicesToList();
    }

    @Override
    public void onRefresh() {

        List<String> names;

        names = new ArrayList<String>();
        for(BluetoothDevice dev :  bt.getPairedDevices()){
            names.add(dev.getName());

        }

        final String[] devs = names.toArray(new String[names.size()]);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, devs
        );

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.removeViews(0, listView.getChildCount());
                listView.setAdapter(adapter);
                // Takes the paired snapshot again so that it stays in line with the rows of the
                // new adapter.
                paired = bt.getPairedDevices();
            }
        });

        pull_to_refresh.refreshComplete();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(registered) {
            unregisterReceiver(mReceiver);
            registered = false;
        }

    }

    /**
     * Reads the paired devices once, stores them in paired and maps each one to its name in the
     * same order. If nothing is paired, the adapter is simply empty.
     */
    private void addDevicesToList() {
        paired = bt.getPairedDevices();
        List<String> names;

        names = new ArrayList<String>();

        for (BluetoothDevice device : paired) {
            names.add(device.getName());

        }
        final String[] devs = names.toArray(new String[names.size()]);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, devs
        );
        listView.setAdapter(adapter);
        not_found.setEnabled(true);

    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives ERROR, and neither case matches it. The same holds for
                // intermediate states such as turning on or off, so all of these are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Select.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setEnabled(false);
                            }
                        });
                        // Only the list is disabled here, so "Turn on bluetooth" is shown while
                        // the list stays on screen but can't be tapped.
                        Toast.makeText(Select.this, "Turn on bluetooth", Toast.LENGTH_LONG).show();

                        break;

                    case BluetoothAdapter.STATE_ON:
                        Select.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                addDevicesToList();
                                listView.setEnabled(true);
                            }
                        });
                        break;
                }
            }
        }
    };

    /**
     * Joins six string resources, separating each pair with a blank line (\r\n\r\n), and shows
     * them in a dialog whose single button only closes it.
     */
    private void MsgIniziale() {
        String s;

        s = getString(R.string.helpstart1)+ "\r\n\r\n" ;
        s +=getString(R.string.helpstart2SICURIT)+ "\r\n\r\n" ;
        s +=getString(R.string.helpstart3) + "\r\n\r\n" ;
        s +=getString(R.string.helpstart4)+ "\r\n\r\n" ;
        s +=getString(R.string.helpstart5SICURIT)+ "\r\n\r\n" ;
        s +=getString(R.string.helpstart6SICURIT)+ "\r\n" ;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Avvio") ;
        builder.setMessage(s) ;
        builder.setPositiveButton("avanti" , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }
}
