/*
 * Drives the main screen. It connects to the paired device picked by the index in the intent,
 * identifies the sensor, and then runs a cycle that streams bar readings to the canvas. A
 * one-second timer, posted to the UI thread, steps the TipoOper state: TO_start requests the
 * status and parameters, then moves on to TO_cover or TO_run, and TO_cover falls back to TO_start
 * on the next tick. While running, Blt calls onByte for each record; onByte pauses capture, turns
 * the record into the two bars and resumes capture. Blt callbacks update the toolbar subtitle and
 * reconnect, and switching Bluetooth off hands control to Select.
 */
package eu.albetec.viewsensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class main_view extends AppCompatActivity implements Blt.CommunicationCallback
{
    // Timer fra C18 e Rev.
    public final static byte TO_null = 0, TO_start = 1, TO_cover = 2, TO_run = 3, TO_stop = 4;
	private CanvasView customCanvas;
    Toolbar myToolbar;
    private Blt blt;
    private Button btnStop, btnSetup, btnInfo;
    private TextView tBatteria, tTemperatura, tSide;
    private trimmer tTrimmer;
    /**
     * Tracks whether mReceiver is registered, so onDestroy and the receiver itself each unregister
     * it at most once.
     */
    private boolean registered = false;
    // Set when Bluetooth turns off and Select takes over, which must outlive this activity.
    private boolean toSelect = false;
    /**
     * Side selector, cycling 0 to 2; AskParamC18 sends it as numSide+'%', which gives command
     * bytes 37, 38 or 39.
     */
    private int numSide;
    private String name, sSottotitolo;
    private Sensore sensore;
    /**
     * Each click on Setup or Info increments this counter, and only the click that brings it to 1
     * opens a screen; DoSetup and DoInfo reset it to 0, so clicks made in between are dropped.
     */
    private int InForm = 0; //  inlimite un bottone alla volta.
    /**
     * InRun chooses between Run and Stop on the button; InitSens is set after a successful
     * identify so that later connects skip it; CoverOpen comes from status bit 0.
     */
    private boolean InRun = false, InitSens = false, CoverOpen;
    private int TipoOper;

    /**
     * The same two Barra objects are refilled by onByte for every record before they are handed to
     * the canvas.
     */
    private Barra barraUp = new Barra(), barraDn = new Barra();

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_view);

        // The new sensor is stored on the application so other screens, such as info_contatori,
        // read the same identified device.
        sensore = new Sensore();
        ((viewsensor)getApplication()).set_sensore(sensore);
        ((viewsensor)getApplication()).set_view(this);

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.drawable.logo_sicurit);

        customCanvas = (CanvasView)findViewById(R.id.signature_canvas);
        btnStop = (Button)findViewById(R.id.btnStop);
        btnSetup = (Button)findViewById(R.id.btnSetup);
        btnInfo = (Button)findViewById(R.id.btnInfo);
        tBatteria = (TextView)findViewById(R.id.batteria);
        tTemperatura = (TextView)findViewById(R.id.temperatura);
        tSide = (TextView)findViewById(R.id.sideSelect);
        tTrimmer = (trimmer)findViewById(R.id.trimmer);

        numSide = 1;
        tBatteria.setVisibility(View.INVISIBLE);
        tSide.setVisibility(View.INVISIBLE);
        tTemperatura.setVisibility(View.INVISIBLE);
        tTrimmer.setVisibility(View.INVISIBLE);

        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InForm++;
                if (InForm==1)
                    DoSetup();
            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InForm++;
                if (InForm==1)
                    DoInfo();
            }
        });


        // Stop is enabled once onConnect runs, and Setup and Info are enabled by NotOperate.
        btnStop.setEnabled(false);
        btnSetup.setEnabled(false);
        btnInfo.setEnabled(false);

        blt = ((viewsensor)getApplication()).get_blt();
        blt.setCommunicationCallback(this);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no device index, so the screen closes at once.
        if (bundle == null)
        {
            finish();
            return;
        }

        int pos = bundle.getInt("pos");
        // pos indexes the paired-device list from Blt; the same list supplies both the name shown
        // and the device connected.
        name = blt.getPairedDevices().get(pos).getName();
        SetTitolo(name);
        SetSottotitolo(getString(R.string.connecting));
        blt.connectToDevice(blt.getPairedDevices().get(pos));
        TipoOper = TO_null;

        // The first tick comes 2 s after start and the next ones every 1 s on the Timer's thread;
        // runOnUiThread moves the work to the UI thread, where the TipoOper changes and view
        // updates happen.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(timer18_Tick);
            }
        }, 2000,1000);

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InRun==true)
                    NotOperate();
                else
                    Operate();
            }
        });

        // Each tap cycles the side in the order 1, 2, 0, 1, starting from the centre value 1 set
        // in onCreate, and changes the background to match.
        tSide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numSide++;
                if (numSide>2)
                    numSide = 0;
                switch (numSide) {
                    case 0:tSide.setBackgroundResource(R.drawable.sidesx);break;
                    case 1:tSide.setBackgroundResource(R.drawable.sidecx);break;
                    case 2:tSide.setBackgroundResource(R.drawable.sidedx);break;
                }
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(mReceiver, filter);
        registered = true;
	}
//............................................................................... onDestroy
    public void onDestroy() {
        super.onDestroy();
        // The receiver may already have been unregistered by a Bluetooth-off event, so the flag is
        // checked first.
        if (registered) {
            this.unregisterReceiver(mReceiver);
            registered = false;
        }
        blt.disconnect();
        // When Select has taken over, the process must live on; otherwise finishAffinity and
        // System.exit end the whole app along with this screen.
        if (toSelect)
            return;
        this.finishAffinity();
        System.exit(0);
    }

//............................................................................... onStop
    public void onStop() {
        super.onStop();
        // NotOperate returns at once when no run is active, so stopping a screen that is idle
        // sends nothing.
        NotOperate();
    }

//............................................................................... onBackPressed
    @Override
    public void onBackPressed() {
        // The task goes to the background instead of finishing, so the connection and the timer
        // keep going.
        moveTaskToBack(true);
    }

//............................................................................... BroadcastReceiver
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                Intent titlesBack = new Intent(main_view.this, Select.class);
                switch (state) {
                    // Turning off and off are handled the same way. toSelect is set before finish,
                    // so onDestroy skips the process exit and a pending retry in onConnectError
                    // does not reconnect.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        if (registered) {
                            unregisterReceiver(mReceiver);
                            registered = false;
                        }
                        toSelect = true;
                        startActivity(titlesBack);
                        finish();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

//............................................................................... NotOperate
    private void NotOperate() {
        // Capture is stopped first so onByte no longer reads. Then command 3 is sent, and after
        // 600 ms the buffer is cleared to drop any records still arriving.
        if (!InRun)
            return;
        InRun = false;
        TipoOper = TO_null;
        SetBtnStop();

        blt.StopCattura();
        SetSottotitolo(getString(R.string.stop));
        SystemClock.sleep(20);
        blt.Invia((byte) 3);
        SystemClock.sleep(600);
        blt.ClearInBuffer();

        btnSetup.setEnabled(true);
        btnInfo.setEnabled(true);
        tSide.setEnabled(true);
    }

//............................................................................... Operate
    private void Operate() {
        // Only the state is set here; the first request to the sensor waits for the next timer
        // tick. AskParamC18 overwrites the forced CoverOpen with the real status bit.
        InRun = true;
        SetBtnStop();

        btnSetup.setEnabled(false);
        btnInfo.setEnabled(false);
        tSide.setEnabled(false);

        SystemClock.sleep(200);
        blt.ClearInBuffer();
        SystemClock.sleep(200);

        CoverOpen = true;
        TipoOper = TO_start;    // Run
    }

//............................................................................... DoInfo
// Run the view with former count values.
//...............................................................................
    private void DoInfo(){
        boolean ok =true;
        // Only TipoForm 1 and 2 have a counter screen; any other type shows a "not supported"
        // toast.
        switch (sensore.TipoForm) {
            case 1:
            case 2:
                break;
            default:
                Toast.makeText(this, R.string.non_supportato, Toast.LENGTH_LONG).show();
                ok = false;
                break;
        }
        if (ok == true) {
            Intent info = new Intent(getApplicationContext(), info_contatori.class);
            startActivity(info);
        }
        InForm = 0;
    }
//............................................................................... DoSetup
// Asks for the programming mode.
//...............................................................................
    private void DoSetup() {
        // Command 29 asks whether the sensor is in programming mode. A reply under 2 bytes means
        // it is not, and no reply at all opens nothing; in every case InForm goes back to 0.
        SystemClock.sleep(50);
        blt.ClearInBuffer();
        blt.Invia((byte) 29); // Prog Mode ?
        SystemClock.sleep(100);
        if (blt.Ricevi() == true) {
            if (blt.NByte < 2) {
                Toast.makeText(this, getString(R.string.no_prog_mode), Toast.LENGTH_LONG).show();
                InForm = 0;
                return;
            }
            switch (sensore.TipoForm) {
                case 1:
                    Intent setup = new Intent(getApplicationContext(), setup_viper.class);
                    startActivity(setup);
                    break;
                case 2:
                    Intent setup1 = new Intent(getApplicationContext(), setup_viper_dt.class);
                    startActivity(setup1);
                    break;
                case 3:
                    Intent setup3 = new Intent(getApplicationContext(), setup_kaptur.class);
                    startActivity(setup3);
                    break;
                case 4:
                    Intent setup4 = new Intent(getApplicationContext(), setup_moskito.class);
                    startActivity(setup4);
                    break;
                default:
                    Toast.makeText(this, R.string.non_supportato, Toast.LENGTH_LONG).show();
                    break;
            }
        }
        InForm = 0;
    }
//............................................................................... SetBtnStop
    private void SetBtnStop() {
        btnStop.setText(getString(InRun?R.string.stop:R.string.run));
    }
//............................................................................... DoInitConf
    public void DoInitConf(){

        // sSottotitolo still holds the last subtitle, so the wait message is appended to it.
        SetSottotitolo(sSottotitolo+" "+getString(R.string.wait_sensor));
        blt.Invia((byte) 10); // Identify
        SystemClock.sleep(100);

        // Resends every ~2.1 s until any data is available, at most five times.
        for (int i = 0; i < 5 && !blt.DataAvailable(); i++) {
            SystemClock.sleep(2000);
            blt.Invia((byte) 10);
            SystemClock.sleep(100);
        }

        // The 8-byte identify reply fills the sensor's type, version, id and random bytes. After
        // Componi, ConBatteria and TipoForm decide which indicators are shown.
        if (blt.Ricevi() == true) {

            sensore.tipo = blt.Result[0];
            sensore.ver_h = blt.Result[1];
            sensore.ver_l = blt.Result[2];
            sensore.id1 = blt.Result[3];
            sensore.id2 = blt.Result[4];
            sensore.id3 = blt.Result[5];
            sensore.rand1 = blt.Result[6];
            sensore.rand2 = blt.Result[7];

            sensore.Componi();
            tBatteria.setVisibility(sensore.ConBatteria?View.VISIBLE:View.GONE);
            tSide.setVisibility(sensore.TipoForm==4?View.VISIBLE:View.GONE);
            tTemperatura.setVisibility(View.VISIBLE);
            SetTrimmerH();
            SetTitolo("WPM/WRM300EXT");
            InitSens = true;
        }
        // The wait and the buffer clear run even when no reply came; InitSens then stays false, so
        // the next onConnect tries to identify again.
        SystemClock.sleep(1000);
        blt.ClearInBuffer();
    }
//............................................................................... SetTrimmerH
    public void SetTrimmerH() {
        // The trimmer's height is made equal to the temperature text's current height so the two
        // line up.
        ViewGroup.LayoutParams parami = tTrimmer.getLayoutParams();
        parami.height = tTemperatura.getHeight();
        tTrimmer.setLayoutParams(parami);
        tTrimmer.setVisibility(View.VISIBLE);
    }
//............................................................................... SetTitolo
    public void SetTitolo(String t) {
        // The change is posted to the UI thread, so Blt callbacks on other threads can call this.
        final String tt = " "+t;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myToolbar.setTitle(tt);
            }
        });
    }
//............................................................................... SetSottotitolo
    public void SetSottotitolo(String s) {
        final String ss = " "+s;
        // The text is stored without the leading space, so DoInitConf can append to it.
        sSottotitolo = s;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myToolbar.setSubtitle(ss);
            }
        });
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
//  callback from Blt
///////////////////////////////////////////////////////////////////////////////////////////////////

//............................................................................... onConnect - Callback
    @Override
    public void onConnect(BluetoothDevice device)
    {
        SetSottotitolo(getString(R.string.connected_to));
        // On the first connect this identifies the sensor and starts a run on the UI thread.
        // DoInitConf sleeps up to about 100 ms + 5 × 2.1 s + 1 s, roughly 11.6 s, during which the
        // UI is blocked.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
               btnStop.setEnabled(true);
                if (InitSens==false) {
                    DoInitConf();
                    Operate();
                }
            }
        });
    }

//............................................................................... onDisconnect - Callback
    @Override
    public void onDisconnect(BluetoothDevice device, String message)
    {
        // The second subtitle replaces the first at once, and the same device is asked to connect
        // again.
        SetSottotitolo(getString(R.string.disconnected));
        SetSottotitolo(getString(R.string.reconnecting));
        blt.connectToDevice(device);
    }

//............................................................................... onMessage - Callback
    @Override
    public void onMessage(String message)
    {
        SetSottotitolo(name+": "+message);
    }

//............................................................................... onError - Callback
    @Override
    public void onError(String message)
    {
        SetSottotitolo("Error: "+message);
    }

//............................................................................... onConnectError - Callback
    @Override
    public void onConnectError(final BluetoothDevice device, String message) {
        // The Handler is created on the UI thread, so the retry runs there 3 s later.
        SetSottotitolo(getString(R.string.tray3sec));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Once Select has taken over, a link lost with Bluetooth is not sought again.
                        if (!toSelect)
                            blt.connectToDevice(device);
                    }
                }, 3000);
            }
        });
    }
///////////////////////////////////////////////////////////////////////////////////////////////////
//  callback from Blt
///////////////////////////////////////////////////////////////////////////////////////////////////

//............................................................................... AskParamC18
//......................................................... Asks the main parameters for drawing.
    public boolean AskParamC18()
    {
        // Capture is paused so onByte does not consume the replies read here. For TipoForm 4, the
        // side byte is sent before the status request (28).
        blt.StopCattura();
        SystemClock.sleep(50);
        blt.ClearInBuffer();
        if (sensore.TipoForm == 4){
            SystemClock.sleep(50);
            blt.Invia((byte)(numSide+'%'));
        }

        SystemClock.sleep(50);
        blt.Invia((byte) 28); // Stato + temperatura
        SystemClock.sleep(100);
        if (blt.Ricevi() == true) {
            final Locale locale = Locale.getDefault();

            // In the status byte, bit 0 is the cover and bits 2 and 3 go to the trimmer's
            // attenuation; bytes 2 and 1 are passed to SetValore in that order.
            CoverOpen = IsBitSet(blt.Result[0],0);
            tTrimmer.SetAttenua(IsBitSet(blt.Result[0], 2), IsBitSet(blt.Result[0], 3));
            tTrimmer.SetValore(blt.Result[2], blt.Result[1]);
            // The battery is a 16-bit value from bytes 3 and 4, scaled by 16.85 or 13.28 per count
            // and divided by 1000; for example 512 × 13.28 / 1000 = 6.799, shown as "6.8V".
            double Bat = (blt.Result[3] << 8) + blt.Result[4];
            if (sensore.TipoForm == 4)
                Bat = (Bat * 16.85) / 1000.0;
            else
                Bat = (Bat * 13.28) / 1000.0;
            final String w = String.format(locale, "%1.1fV ", Bat);
            tBatteria.setText(w);

            // The temperature comes from bytes 5 and 6 as 16 bits; for example 250 with the 3.22
            // factor gives (805 − 500) / 10 = 30.5.
            double Temp = (blt.Result[5] << 8) + blt.Result[6];
            if (sensore.TipoForm == 4)
                Temp = (Temp * 2.93 - 500) / 10;
            else
                Temp = (Temp * 3.22 - 500) / 10;
            final String t = String.format(locale, "%2.1f° ", Temp);
            tTemperatura.setText(t);

            SystemClock.sleep(100);
            // The reply to command 32 carries the UP integral in bytes 4–5 and DN in bytes 6–7.
            // Each maximum is 1.5 times its value, for example 1000 gives 1500; a value of 0 falls
            // back to the sensor's MaxIntegrale.
            blt.Invia((byte) 32); // Segnale integrato
            SystemClock.sleep(100);
            if (blt.Ricevi() == true) {
                customCanvas.MaxIntegUP = customCanvas.MaxIntegDN = 0;
                customCanvas.ValIntegUP = (blt.Result[4] << 8) + blt.Result[5];
                customCanvas.ValIntegDN = (blt.Result[6] << 8) + blt.Result[7];
                customCanvas.MaxIntegUP = (int) (customCanvas.ValIntegUP * 1.5);
                customCanvas.MaxIntegDN = (int) (customCanvas.ValIntegDN * 1.5);
                if (customCanvas.MaxIntegUP == 0)
                    customCanvas.MaxIntegUP = sensore.MaxIntegrale;
                if (customCanvas.MaxIntegDN == 0)
                    customCanvas.MaxIntegDN = sensore.MaxIntegrale;
                customCanvas.SetValInteg();
                customCanvas.ClearBarre();
                return true;
            }
        }
        // False leaves TipoOper at TO_start, so the next tick asks again.
        return false;
    }

    @Override
    public void onByte() 
    {
        // Capture is paused while this record is read and resumed at the end whatever the record
        // held.
        blt.StopCattura();
        if (blt.Ricevi() == true) {

            int evento = blt.Result[0];
            // A set cover bit sends the state to TO_cover, so the tick goes back to TO_start and
            // the status and parameters are read again.
            if (IsBitSet(evento, 0)) { // Cover
                CoverOpen = true;
                TipoOper = TO_cover;
            } else {
                // Bytes 1 and 2 are the UP and DN bar levels. Event bits 1 to 7 carry the LED
                // flags, the alarm flag on UP, the integral flags, and the start and end of the
                // shared timing window.
                barraUp.valore = blt.Result[1];
                barraDn.valore = blt.Result[2];
                barraUp.Led = IsBitSet(evento, 1);
                barraDn.Led = IsBitSet(evento, 2);
                barraUp.LAll = IsBitSet(evento, 3);
                barraUp.integ = IsBitSet(evento, 4);
                barraDn.integ = IsBitSet(evento, 5);
                barraUp.IniTempoAnd = barraDn.IniTempoAnd = IsBitSet(evento, 6);
                barraUp.EndTempoAnd = barraDn.EndTempoAnd = IsBitSet(evento, 7);
                customCanvas.AddBarr(barraUp, barraDn);
            }
        }
        blt.StartCattura();
    }

//............................................................................... IsBitSet
    public boolean IsBitSet(int value, int loc)
    {
        // For example, value 0x05 with loc 2 masks with 0x04 and gives true; loc 1 masks with 0x02
        // and gives false.
        return (value & (0x01 << loc)) != 0;
    }

//............................................................................... TimersTick
// Communication timer for alivness.
//...............................................................................
    private Runnable timer18_Tick = new Runnable() {
        @Override
        public void run() {

            // In TO_run the tick does nothing, because bars arrive through onByte.
            if (TipoOper == TO_start) {
                // While the cover stays open, the state alternates between TO_cover and TO_start,
                // so the status is checked again about every 2 s.
                if (AskParamC18()) {
                    if (CoverOpen) {
                        SetSottotitolo(getString(R.string.coveropen));
                        TipoOper = TO_cover;
                    } else {
                        SetSottotitolo(getString(R.string.running));
                        TipoOper = TO_run;
                        SystemClock.sleep(100);
                        // The buffer is cleared and capture started before command 25 is sent, so
                        // the first run records are caught by onByte.
                        blt.ClearInBuffer();
                        blt.StartCattura();

                        blt.Invia((byte) 25); // Start Run mode
                    }
                }
            } else if (TipoOper == TO_stop)
                NotOperate();
            else if (TipoOper == TO_cover)
                TipoOper = TO_start;
        }
    };
}
