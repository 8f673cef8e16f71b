/*
 * Edits a four-byte configuration read over the Bluetooth link and writes it back when it changes.
 * onCreate binds the widgets, attaches label updaters to both sliders and calls LoadParam, which
 * decodes blt.Result into the widgets and keeps a copy in ldatiConf. Back, the toolbar arrow and
 * the Save menu all end in SaveParam. SaveParam encodes the widgets into sdatiConf, the bytes to
 * send, and into cdatiConf, the same values in slider units for comparison. If nothing differs the
 * screen closes at once; otherwise Inviadati sends the block, with a confirmation dialog first
 * unless Save was chosen.
 */
package eu.albetec.viewsensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

public class setup_kaptur extends AppCompatActivity {

    private main_view _view;

    /**
     * Block length: sizes all three arrays, sets how many bytes are copied from blt.Result, and is
     * sent as the count after the command byte.
     */
    private static final byte len_setup = 4;
    /**
     * ldatiConf holds the loaded values and cdatiConf the current widget values in the same units,
     * for change detection; sdatiConf holds the bytes actually sent. Index 2 is in slider steps in
     * the first two arrays and in seconds in sdatiConf.
     */
    private char[] ldatiConf = new char[len_setup];
    private char[] sdatiConf = new char[len_setup];
    private char[] cdatiConf = new char[len_setup];

    private Blt blt;

    private TextView tQuiete;
    private CheckBox ckRptQuiete;
    private SeekBar sbQuiete;

    /**
     * Three-way mask choice, stored in bits 0 and 4 of byte 0.
     */
    private RadioGroup tbMask;
    private ToggleButton tbLed;

    private TextView tSens ;
    private SeekBar sTrimSens;
    private RadioGroup rMode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_kaptur);
        Sensore sensore = ((viewsensor)getApplication()).get_sensore();

        blt = ((viewsensor)getApplication()).get_blt();
        _view = ((viewsensor) getApplication()).get_view();
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar) ;

        tbMask= (RadioGroup) findViewById(R.id.tbMask);
        tbLed = (ToggleButton) findViewById(R.id.tbLed);
        tQuiete = (TextView) findViewById(R.id.valquiete);
        sbQuiete = (SeekBar) findViewById(R.id.valQuiete);
        ckRptQuiete = (CheckBox) findViewById(R.id.rptQuiete) ;
        tSens =(TextView) findViewById(R.id.tvSens) ;
        sTrimSens = (SeekBar) findViewById(R.id.trimSens);
        rMode = (RadioGroup) findViewById(R.id.resMode);

        // When the sensor has no quiet time, these views are hidden, but the slider is still read,
        // compared and sent by SaveParam.
        if (sensore.ConQuiete == false) {
            findViewById(R.id.valquiete).setVisibility(View.GONE);
            findViewById(R.id.LLQuiete).setVisibility(View.GONE);
        }
        toolbar.setTitle(" WMP/WRM300EXT");
        toolbar.setSubtitle(" " + getString(R.string.setup));



        // The arrow takes the same path as back: if anything changed, the user is asked before
        // sending.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveParam(false);
            }
        });
        sbQuiete.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar hsb, int progress, boolean tracking) {
                int value;
                value = sbQuiete.getProgress();
                // Progress counts tens of seconds, and the format prints a literal 0 after the
                // number, so progress 3 shows as "30 Sec.".
                tQuiete.setText(String.format(Locale.getDefault() ,"%s %d0 Sec.",getString(R.string.quiet_time),value));
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });

        sTrimSens.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar hsb, int progress, boolean tracking) {
                int value;
                // The slider is zero-based and the shown and sent value is one higher: progress 0
                // shows 1%, progress 49 shows 50%.
                value = sTrimSens.getProgress()+1;
                tSens.setText(String.format(Locale.getDefault() ,"%s %d%%",getString(R.string.sensitivity),value));
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });
        LoadParam();
    }
    @Override
    public void onBackPressed() {
        SaveParam(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_Save) {
            // An explicit save sends the changes without a confirmation dialog.
            SaveParam(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void LoadParam() {
        // Presetting to 1 turns a loaded value of 0 into a progress change, so the listeners still
        // refresh the labels.
        sbQuiete.setProgress(1);
        sTrimSens.setProgress(1);
        // The snapshot is taken before any widget changes; only index 2 is rewritten below.
        System.arraycopy(blt.Result, 0, ldatiConf, 0, len_setup);
        // Bit 0 with bit 4 selects mask 3, bit 0 alone mask 1, and bit 0 clear mask 2. SaveParam
        // encodes these back as 0x11, 0x01 and 0.
        if (IsBitSet(blt.Result[0], 0)) {
            if (IsBitSet(blt.Result[0], 4)) tbMask.check(R.id.rBMask3);
            else tbMask.check(R.id.rBMask1);
        } else tbMask.check(R.id.rBMask2);

        // Byte 0 bit 1 drives the LED toggle, bit 2 the repeat-quiet box and bit 3 the slow/fast
        // choice.
        tbLed.setChecked(IsBitSet(blt.Result[0], 1));
        ckRptQuiete.setChecked(IsBitSet(blt.Result[0], 2));
        if (IsBitSet(blt.Result[0], 3)) rMode.check(R.id.rBSlow);
        else rMode.check(R.id.rBFast);

        // The device stores seconds, and integer division turns them into slider steps, so 125
        // becomes 12. The snapshot keeps steps so it compares with cdatiConf[2].
        final int sec = blt.Result[2] / 10;
        sbQuiete.setProgress(sec);
        ldatiConf[2] = (char) sec;

        // Undoes the +1 display offset: a stored 50 gives progress 49.
        sTrimSens.setProgress(blt.Result[3] - 1);
    }

    private void SaveParam(boolean save) {
        // Byte 0 is rebuilt from widget state alone, so only bits 0 to 4 can be set.
        byte nr = 0;
        RadioButton selBtn = (RadioButton) findViewById(tbMask.getCheckedRadioButtonId());

        if (selBtn == findViewById(R.id.rBMask3)) nr = BitSet(BitSet(nr, 0), 4);
        else if (selBtn == findViewById(R.id.rBMask1)) nr = BitSet(nr, 0);

        if (tbLed.isChecked()) nr = BitSet(nr, 1);
        if (ckRptQuiete.isChecked()) nr = BitSet(nr, 2);

        selBtn = (RadioButton) findViewById(rMode.getCheckedRadioButtonId());
        if (selBtn == findViewById(R.id.rBSlow)) nr = BitSet(nr, 3);

        cdatiConf[0] = sdatiConf[0] = (char) nr;
        // This screen always sends byte 1 as 0.
        sdatiConf[1] = 0;

        // Progress 12 compares as 12 but is sent as 120 seconds.
        cdatiConf[2] = (char) sbQuiete.getProgress();
        nr = (byte) (sbQuiete.getProgress() * 10);
        sdatiConf[2] = (char) nr;

        nr = (byte) (sTrimSens.getProgress() + 1);
        cdatiConf[3] = sdatiConf[3] = (char) nr;


        int i=-1;
        // i is the first index that differs; -1 means nothing changed.
        for (byte n=0; n<len_setup;n++) if (ldatiConf[n]!= cdatiConf[n])  {i=n; break;}

        // Unchanged settings close the screen with no dialog and no transmission.
        if (i < 0) finish();
        else {
            // false comes from back or the toolbar arrow.
            if (save == false) askInviadati();
            else {
                Inviadati();
                finish();
            }
        }
    }

    private void askInviadati() {
        // Yes sends and closes; No shows the failure toast and closes without sending. Either way
        // the screen finishes.
        AlertDialog.Builder msgup = new AlertDialog.Builder(this);
        msgup.setTitle(R.string.setup);
        msgup.setMessage(R.string.ask_save_setup);

        msgup.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                dialoginterface.dismiss();
                Inviadati();
                finish();
            }
        });
        msgup.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                dialoginterface.dismiss();
                Toast.makeText(getApplicationContext(), R.string.setup_ko, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        msgup.create().show();
    }

    private void Inviadati() {
        // The frame is command byte 0x1E, then the length, then each byte of sdatiConf, with short
        // pauses between writes. The sleeps block the calling thread, which for every caller here
        // is the UI thread.
        SystemClock.sleep(10);
        blt.Invia((byte) 0x1E);
        SystemClock.sleep(100);
        blt.Invia(len_setup);
        for (byte i = 0; i < len_setup; i++) {
            SystemClock.sleep(10);
            // Each char is narrowed back to its low 8 bits when sent.
            blt.Invia((byte) sdatiConf[i]);
        }
        Toast.makeText(getApplicationContext(), R.string.setup_ok, Toast.LENGTH_SHORT).show();
        SystemClock.sleep(500);
        // After a half-second pause, the main view is asked, through AskParamC18, to fetch the
        // parameters again.
        _view.AskParamC18();
    }

    /**
     * Returns nr with one bit set. The byte cast means setting bit 7 yields a negative value.
     */
    public byte  BitSet (byte nr,int bit){
        return (byte) (nr | (1 << bit));
    }
    /**
     * Tests one bit of an int; used on the loaded bytes.
     */
    public boolean IsBitSet (int nr, int bit){
        return ((nr & (1 << bit))!= 0);
    }
}
