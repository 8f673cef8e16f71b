/*
 * Edits an eight-byte configuration read over the Bluetooth link, with three parallel sets of
 * controls (Sx, Cx, Dx), each with a sensitivity slider, an enable group and an Ombre group.
 * onCreate binds the widgets, attaches label updaters to the four sliders and calls LoadParam,
 * which decodes blt.Result and keeps a copy in ldatiConf. Back, the toolbar arrow and the Save
 * menu all end in SaveParam. SaveParam encodes the widgets into sdatiConf for sending and into
 * cdatiConf in slider units for comparison. Unchanged settings close the screen at once; changed
 * ones go out through Inviadati, after a dialog unless Save was chosen.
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

public class setup_moskito extends AppCompatActivity {

    private main_view _view;

    /**
     * Byte layout: byte 0 holds flags, byte 1 per-group disable flags, byte 2 quiet time, bytes 3
     * to 5 the Sx, Cx and Dx sensitivities, byte 6 three 2-bit Ombre fields, and byte 7 is always
     * sent as 0.
     */
    private static final byte len_setup = 8;
    /**
     * The loaded, compared and sent arrays play the same roles as on the four-byte screen. Indexes
     * 2 to 5 hold slider units in ldatiConf and cdatiConf and device units in sdatiConf.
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
    private ToggleButton tbBuzzer;
    private ToggleButton tbLed;


    // Sx
    private TextView tSensSx ;
    private SeekBar sTrimSx;
    private RadioGroup rSx;
    private RadioGroup rOmbreSx;


    // Cx
    private TextView tSensCx ;
    private SeekBar sTrimCx;
    private RadioGroup rCx;
    private RadioGroup rOmbreCx;

    // Dx
    private TextView tSensDx ;
    private SeekBar sTrimDx;
    private RadioGroup rDx;
    private RadioGroup rOmbreDx;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_moskito);

        Sensore sensore = ((viewsensor)getApplication()).get_sensore();
        blt = ((viewsensor)getApplication()).get_blt();
        _view = ((viewsensor) getApplication()).get_view();

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar) ;

        tbMask= (RadioGroup) findViewById(R.id.tbMask);
        tbBuzzer = (ToggleButton) findViewById(R.id.tbBuzzer);
        tbLed = (ToggleButton) findViewById(R.id.tbLed);
        tQuiete = (TextView) findViewById(R.id.valquiete);
        sbQuiete = (SeekBar) findViewById(R.id.valQuiete);
        ckRptQuiete = (CheckBox) findViewById(R.id.rptQuiete) ;

        tSensSx= (TextView) findViewById(R.id.tvSensSx) ;
        sTrimSx = (SeekBar) findViewById(R.id.trimSx);
        rSx = (RadioGroup) findViewById(R.id.rdSx);
        rOmbreSx = (RadioGroup) findViewById(R.id.ombreSx);

        tSensCx= (TextView) findViewById(R.id.tvSensCx) ;
        sTrimCx = (SeekBar) findViewById(R.id.trimCx);
        rCx = (RadioGroup) findViewById(R.id.rdCx);
        rOmbreCx = (RadioGroup) findViewById(R.id.ombreCx);

        tSensDx= (TextView) findViewById(R.id.tvSensDx) ;
        sTrimDx = (SeekBar) findViewById(R.id.trimDx);
        rDx = (RadioGroup) findViewById(R.id.rdDx);
        rOmbreDx = (RadioGroup) findViewById(R.id.ombreDx);

        // These views are hidden when the sensor has no quiet time, but the slider value is still
        // encoded, compared and sent.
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
                // Progress counts tens of seconds, and "%d0" prints a literal 0 after it, so
                // progress 4 shows "40 Sec.".
                tQuiete.setText(String.format(Locale.getDefault() ,"%s %d0 Sec.",getString(R.string.quiet_time),value));
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });

        sTrimSx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar hsb, int progress, boolean tracking) {
                int value;
                // No offset is applied here: the label shows the progress itself as a percentage,
                // 0 to whatever the layout's maximum is.
                value =sTrimSx.getProgress();
                tSensSx.setText(String.format(Locale.getDefault() ,"%s %d%%",getString(R.string.left_side_sensitivity),value));
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });
        sTrimCx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar hsb, int progress, boolean tracking) {
                int value;
                value =sTrimCx.getProgress();
                tSensCx.setText(String.format(Locale.getDefault() ,"%s %d%%",getString(R.string.center_side_sensitivity),value));
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });
        sTrimDx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar hsb, int progress, boolean tracking) {
                int value;
                value =sTrimDx.getProgress();
                tSensDx.setText(String.format(Locale.getDefault() ,"%s %d%%",getString(R.string.right_side_sensitivity),value));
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
            // Save sends at once, without the confirmation dialog.
            SaveParam(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void LoadParam() {
        // The presets make a loaded value of 0 a real progress change, so every label listener
        // fires at least once.
        sbQuiete.setProgress(1);
        sTrimSx.setProgress(1);
        sTrimCx.setProgress(1);
        sTrimDx.setProgress(1);
        // The raw snapshot is copied first; indexes 2 to 5 are then replaced with slider-unit
        // values so they compare with cdatiConf.
        System.arraycopy(blt.Result, 0, ldatiConf, 0, len_setup);
        // Bit 0 with bit 4 selects mask 3, bit 0 alone mask 1, and bit 0 clear mask 2.
        if (IsBitSet(blt.Result[0], 0)) {
            if (IsBitSet(blt.Result[0], 4)) tbMask.check(R.id.rBMask3);
            else tbMask.check(R.id.rBMask1);
        } else tbMask.check(R.id.rBMask2);


        // Byte 0 bit 1 drives the buzzer, bit 2 the LED and bit 3 the repeat-quiet box.
        tbBuzzer.setChecked(IsBitSet(blt.Result[0], 1));
        tbLed.setChecked(IsBitSet(blt.Result[0], 2));
        ckRptQuiete.setChecked(IsBitSet(blt.Result[0], 3));

        // In byte 1 a set bit means that group is disabled: bit 0 for Sx, bit 1 for Cx and bit 3
        // for Dx. Bit 2 selects the Elus option of the Cx group.
        if (IsBitSet(blt.Result[1], 0)) rSx.check(R.id.rBSxDisab);
        else rSx.check(R.id.rBSxEnab);

        if (IsBitSet(blt.Result[1], 1)) rCx.check(R.id.rBCxDisab);
        else rCx.check(R.id.rBCxEnab);

        // This check runs after the bit 1 check, so if both bits are set, Elus wins. SaveParam
        // never sets both.
        if (IsBitSet(blt.Result[1], 2)) rCx.check(R.id.rBCxElus);

        if (IsBitSet(blt.Result[1], 3)) rDx.check(R.id.rBDxDisab);
        else rDx.check(R.id.rBDxEnab);

        // Seconds become slider steps by integer division: 95 becomes 9.
        final int sec = blt.Result[2] / 10;
        sbQuiete.setProgress(sec);
        ldatiConf[2] = (char) sec;

        // The 0 to 255 device range is mapped to percent with truncation, so 200 gives 20000/255 =
        // 78. Storing the percent keeps an untouched slider equal in the comparison, though a
        // changed save would re-encode 78 as 198.
        int x = blt.Result[3] * 100;
        x = x / 255;
        sTrimSx.setProgress(x);
        ldatiConf[3] = (char)x;


        x = blt.Result[4] * 100;
        x = x / 255;
        sTrimCx.setProgress(x);
        ldatiConf[4] = (char)x;


        x = blt.Result[5] * 100;
        x = x / 255;
        sTrimDx.setProgress(x);
        ldatiConf[5] = (char)x;


        // Byte 6 packs three 2-bit fields: Dx in bits 0-1, Cx in bits 2-3 and Sx in bits 4-5. A
        // field value of 0 leaves that group as the layout set it.
        x = blt.Result[6] & 3;
        switch (x) {
            case 1: rOmbreDx.check(R.id.rBombreDx1); break;
            case 2: rOmbreDx.check(R.id.rBombreDx2); break;
            case 3: rOmbreDx.check(R.id.rBombreDx3); break;
        }

        // Shifting then masking isolates bits 2-3: 0x27 >> 2 is 9, and 9 & 3 is 1.
        x = blt.Result[6] >>2;
        x = x & 3;
        switch (x) {
            case 1: rOmbreCx.check(R.id.rBombreCx1); break;
            case 2: rOmbreCx.check(R.id.rBombreCx2); break;
            case 3: rOmbreCx.check(R.id.rBombreCx3); break;
        }

        x = blt.Result[6] >>4;
        x = x & 3;
        switch (x) {
            case 1: rOmbreSx.check(R.id.rBombreSx1); break;
            case 2: rOmbreSx.check(R.id.rBombreSx2); break;
            case 3: rOmbreSx.check(R.id.rBombreSx3); break;
        }
    }

    private void SaveParam(boolean save) {
        // Byte 0 is rebuilt from widget state alone, so only bits 0 to 4 can be set.
        byte nr = 0;
        RadioButton selBtn = (RadioButton) findViewById(tbMask.getCheckedRadioButtonId());

        if (selBtn == findViewById(R.id.rBMask3)) nr = BitSet(BitSet(nr, 0), 4);
        else if (selBtn == findViewById(R.id.rBMask1)) nr = BitSet(nr, 0);

        if (tbBuzzer.isChecked()) nr = BitSet(nr, 1);
        if (tbLed.isChecked()) nr = BitSet(nr, 2);
        if (ckRptQuiete.isChecked()) nr = BitSet(nr, 3);

        cdatiConf[0] = sdatiConf[0] = (char) nr;

        // Byte 1 starts from 0 and each disabled group sets its bit. For Cx, Disab takes bit 1 and
        // Elus bit 2, so the two bits are never both set.
        nr = 0;
        selBtn = (RadioButton) findViewById(rSx.getCheckedRadioButtonId());
        if (selBtn == findViewById(R.id.rBSxDisab))nr = BitSet(nr, 0);
        selBtn = (RadioButton) findViewById(rCx.getCheckedRadioButtonId());
        if (selBtn == findViewById(R.id.rBCxDisab)) nr = BitSet(nr, 1);
        else if (selBtn == findViewById(R.id.rBCxElus)) nr = BitSet(nr, 2);

        selBtn = (RadioButton) findViewById(rDx.getCheckedRadioButtonId());
        if (selBtn == findViewById(R.id.rBDxDisab))nr = BitSet(nr, 3);
        cdatiConf[1] = sdatiConf[1] = (char) nr;

        // Progress 12 compares as 12 but is sent as 120 seconds.
        cdatiConf[2] = (char) sbQuiete.getProgress();
        nr = (byte) (sbQuiete.getProgress() * 10);
        sdatiConf[2] = (char) nr;

        cdatiConf[3] = (char) sTrimSx.getProgress();
        // Percent goes back to 0 to 255 by multiplying first, then dividing: 100 gives 255 and 50
        // gives 127.
        nr = (byte) (sTrimSx.getProgress() * 255/100);
        sdatiConf[3] = (char) nr;

        cdatiConf[4] = (char) sTrimCx.getProgress();
        nr = (byte) (sTrimCx.getProgress() * 255/100);
        sdatiConf[4] = (char) nr;

        cdatiConf[5] = (char) sTrimDx.getProgress();
        nr = (byte) (sTrimDx.getProgress() * 255/100);
        sdatiConf[5] = (char) nr;

        // Fields are built from high to low: the Sx value, a shift by 2, plus the Cx value, a
        // shift by 2, plus the Dx value. Any selection other than 2 or 3 counts as 1. Example: Sx
        // 2, Cx 1, Dx 3 gives ((2<<2)+1)<<2 = 36, plus 3 = 39 (0x27), which LoadParam decodes back
        // to the same choices.
        byte n=1;
        selBtn = (RadioButton) findViewById(rOmbreSx.getCheckedRadioButtonId());
        if (selBtn == findViewById(R.id.rBombreSx2)) n=2;
        else if (selBtn == findViewById(R.id.rBombreSx3)) n=3;
        n = (byte) (n<<2);

        selBtn = (RadioButton) findViewById(rOmbreCx.getCheckedRadioButtonId());
        if (selBtn == findViewById(R.id.rBombreCx2)) n=(byte)(n+2);
        else if (selBtn == findViewById(R.id.rBombreCx3)) n=(byte)(n+3);
        else n=(byte)(n+1);
        n = (byte) (n<<2);

        selBtn = (RadioButton) findViewById(rOmbreDx.getCheckedRadioButtonId());
        if (selBtn == findViewById(R.id.rBombreDx2)) n=(byte)(n+2);
        else if (selBtn == findViewById(R.id.rBombreDx3)) n=(byte)(n+3);
        else n=(byte)(n+1);

        cdatiConf[6] = sdatiConf[6] = (char) n;
        // Byte 7 is always sent as 0.
        cdatiConf[7] = sdatiConf[7] = 0;
        // i is the first index that differs; -1 means nothing changed.
        int i = -1;
        for (byte b = 0; b < len_setup; b++)
            if (ldatiConf[b] != cdatiConf[b]) {
                i = b;
                break;
            }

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
        // The frame is command byte 0x1E, then the length 8, then eight bytes with 10 ms gaps. The
        // sleeps block the calling thread, which for every caller here is the UI thread.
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
