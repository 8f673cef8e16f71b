/*
 * Shows a sensor's six-byte setup block, already downloaded into blt.Result, as radio groups,
 * toggles and seek bars, and writes it back when the user leaves. onCreate wires the widgets and
 * calls LoadParam, which decodes the bytes into the widgets and keeps a copy of them in display
 * units in ldatiConf. Leaving by back, by the toolbar arrow or by the save menu item runs
 * SaveParam. SaveParam re-encodes the widgets twice: in display units into cdatiConf for
 * comparison, and in sensor units into sdatiConf for sending. Only if the two display-unit copies
 * differ does Inviadati transmit sdatiConf, directly from the menu or after a yes/no dialog
 * otherwise.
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

public class setup_viper extends AppCompatActivity {
    /**
     * Every copy, comparison loop and transmission below uses this count, so the three arrays and
     * the length byte sent in Inviadati must agree with it.
     */
    private static final byte len_setup = 6;                    // Lunghezza setup viper
    private TextView tSensUp, tSensDn, tQuiete;
    private RadioGroup tbMask, rgOmbreUp, rgOmbreDn;
    private ToggleButton tbAnd, tbLed;
    private SeekBar sbQuiete, sbTrimUp, sbTrimDn;
    private main_view _view;
    private CheckBox ckRptQuiete;
    /**
     * ldatiConf and cdatiConf use the same units (quiet time in tens of seconds, trims in percent)
     * so they can be compared byte for byte; sdatiConf holds the raw values that are transmitted.
     */
    private char[] ldatiConf = new char[len_setup];     // Dati Setup azzerati
    private char[] sdatiConf = new char[len_setup];     // Dati Setup sensore
    private char[] cdatiConf = new char[len_setup];     // Dati Setup corrente
    private Blt blt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_viper);

        Sensore sensore = ((viewsensor) getApplication()).get_sensore();   // get sensor object
        blt = ((viewsensor) getApplication()).get_blt();                  // get blt object
        _view = ((viewsensor) getApplication()).get_view();                   // get view pointer

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tbMask = (RadioGroup) findViewById(R.id.tbMask);
        tbAnd = (ToggleButton) findViewById(R.id.tbAnd);
        tbLed = (ToggleButton) findViewById(R.id.tbLed);
        tQuiete = (TextView) findViewById(R.id.valquiete);
        sbQuiete = (SeekBar) findViewById(R.id.valQuiete);
        ckRptQuiete = (CheckBox) findViewById(R.id.rptQuiete);
        tSensUp = (TextView) findViewById(R.id.sensup);
        sbTrimUp = (SeekBar) findViewById(R.id.trimUp);
        rgOmbreUp = (RadioGroup) findViewById(R.id.ombreUp);
        tSensDn = (TextView) findViewById(R.id.sensdn);
        sbTrimDn = (SeekBar) findViewById(R.id.trimDn);
        rgOmbreDn = (RadioGroup) findViewById(R.id.ombreDn);

        //Se non ce il tempo di Quiete lo elimino
        if (!sensore.ConQuiete) {
            // Only the views are hidden; the seek bar still holds the loaded value, which
            // SaveParam still encodes and sends.
            findViewById(R.id.valquiete).setVisibility(View.GONE);
            findViewById(R.id.LLQuiete).setVisibility(View.GONE);
        }

        //se sono con WRM300EXT nascondo l'opzione OnTilting
        if ((sensore.ver_h < 2) && (sensore.ver_l < 6)) {
            ((RadioButton) findViewById(R.id.rBMask1)).setText(R.string.always_on);
            // INVISIBLE rather than GONE keeps the button's place in the group's layout.
            findViewById(R.id.rBMask3).setVisibility(View.INVISIBLE);
        }


        toolbar.setTitle(" WMP/WRM300EXT");
        toolbar.setSubtitle(" " + getString(R.string.setup));

        //Attivo listerer del Toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false means that leaving this way asks before sending any change.
                SaveParam(false);
            }
        });

        //Attivo i listener dei SeekBal
        sbQuiete.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int q_tm = sbQuiete.getProgress();
                // The literal 0 after %d turns the progress into seconds: progress 4 is shown as
                // 40 Sec., the same value SaveParam sends.
                tQuiete.setText(String.format(Locale.getDefault(), "%s %d0 Sec.", getString(R.string.quiet_time), q_tm));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbTrimUp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int trim = sbTrimUp.getProgress();
                tSensUp.setText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.head_up), trim));

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbTrimDn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int trim = sbTrimDn.getProgress();
                tSensDn.setText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.head_down), trim));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Must run after the widgets and listeners are set, because it fills the widgets and
        // relies on the listeners to write the labels.
        LoadParam();  //Carico i dati di Setup
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen itself; SaveParam finishes it, possibly only after the
        // dialog is answered.
        SaveParam(false);
    }

    //Inflate the menu; this adds items to the action bar if it is present.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    //Handle action bar item clicks here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id != R.id.action_Save)
            return super.onOptionsItemSelected(item);

        // true sends changed data at once, without the confirmation dialog.
        SaveParam(true);
        return true;
    }

    private void LoadParam() {
        // Azero grafica
        sbQuiete.setProgress(1);
        // Forcing 1 first means that a loaded value of 0 is still a change, so the listeners fire
        // and every label gets written.
        sbTrimDn.setProgress(1);
        sbTrimUp.setProgress(1);
        // Copio i dati scaricati dal sensore
        System.arraycopy(blt.Result, 0, ldatiConf, 0, len_setup);

        // ldatiConf starts as a raw copy; indexes 2, 4 and 5 are overwritten below in display
        // units. Bit 0 clear selects mode 2 whatever bit 5 says; with bit 0 set, bit 5 picks mode
        // 3 over mode 1, the same table SaveParam encodes.
        if (IsBitSet(blt.Result[0], 0)) {
            if (IsBitSet(blt.Result[0], 5))
                tbMask.check(R.id.rBMask3);                          // Mode 3
            else
                tbMask.check(R.id.rBMask1);                          // Mode 1
        } else {
            tbMask.check(R.id.rBMask2);                              // Mode 2
        }

        tbAnd.setChecked(IsBitSet(blt.Result[0], 1));                // And Logico
        tbLed.setChecked(IsBitSet(blt.Result[0], 3));                // Led On/Off
        ckRptQuiete.setChecked(IsBitSet(blt.Result[0], 4));           // Ripeti Quiete

        // Integer division truncates: a stored 45 becomes 4 and is later sent as 40, yet it
        // compares equal to the unchanged slider, so no send is triggered.
        int tQ = blt.Result[2] / 10;                                  // Tempo di Quiete (*10 Sec)
        sbQuiete.setProgress(tQ);
        ldatiConf[2] = (char) tQ;

        // High nibble feeds the up group: 0x23 gives 2 here and 3 for the down group below. Values
        // outside 1 to 4 leave the group unchecked, which SaveParam then encodes as 1.
        switch ((blt.Result[3] & 0xF0) >> 4) {                   // Predisposizione Trim in Salita
            case 1:
                rgOmbreUp.check(R.id.rBombreUp1);
                break;
            case 2:
                rgOmbreUp.check(R.id.rBombreUp2);
                break;
            case 3:
                rgOmbreUp.check(R.id.rBombreUp3);
                break;
            case 4:
                rgOmbreUp.check(R.id.rBombreUp4);
                break;
        }

        switch (blt.Result[3] & 0xF) {                       // Predisposizione Trim in Discesa
            case 1:
                rgOmbreDn.check(R.id.rBombreDn1);
                break;
            case 2:
                rgOmbreDn.check(R.id.rBombreDn2);
                break;
            case 3:
                rgOmbreDn.check(R.id.rBombreDn3);
                break;
            case 4:
                rgOmbreDn.check(R.id.rBombreDn4);
                break;
        }

        // Scales 0..255 to 0..100 with truncation, so 200 gives 78. SaveParam turns 78 back into
        // 198; the comparison is done in percent, so an unchanged value is not resent.
        int Valtrim = blt.Result[4] * 100 / 255;              // Trim Discesa max
        sbTrimDn.setProgress(Valtrim);
        ldatiConf[4] = (char) Valtrim;
        Valtrim = blt.Result[5] * 100 / 255;                  // Trim Salita max
        sbTrimUp.setProgress(Valtrim);
        ldatiConf[5] = (char) Valtrim;
    }

    /**
     * premuto is true only from the save menu item, which sends without asking. On false, a change
     * opens askInviadati, which then takes over finishing the activity.
     */
    private void SaveParam(boolean premuto) {
        //Controllo delle modifiche
        byte bt = 0;
        // ibt stays -1 unless some display-unit byte differs; only its sign is used.
        int ibt = -1, k;
        // If no button is checked, rb matches neither branch and mode 2 (bit 0 clear) is encoded.
        RadioButton rb = (RadioButton) findViewById(tbMask.getCheckedRadioButtonId());

        if (rb == findViewById(R.id.rBMask3)) {
            bt = BitSet(bt, 0);       // Predisposizione allarme
            bt = BitSet(bt, 5);       // On Tilting
        } else if (rb == findViewById(R.id.rBMask1))
            bt = BitSet(bt, 0);       // Predisposizione allarme

        // Toggle button
        if (tbAnd.isChecked()) bt = BitSet(bt, 1);       // And Logico
        if (tbLed.isChecked()) bt = BitSet(bt, 3);       // Led

        if (ckRptQuiete.isChecked()) bt = BitSet(bt, 4);  // Ripeti Quiete
        // Byte 0 is rebuilt from the widgets alone, so bits 2, 6 and 7 always go out as zero, as
        // does byte 1.
        cdatiConf[0] = sdatiConf[0] = (char) bt;
        cdatiConf[1] = sdatiConf[1] = 0;

        // Tempo di quiete
        cdatiConf[2] = (char) sbQuiete.getProgress();
        // Sensor units are seconds, so progress 4 becomes 40. The byte cast wraps above 127 (130
        // becomes -126), but Inviadati casts back to byte, so the same eight bits are sent.
        bt = (byte) (sbQuiete.getProgress() * 10);
        sdatiConf[2] = (char) bt;

        // Trim in Salita (nibble alto)
        rb = (RadioButton) findViewById(rgOmbreUp.getCheckedRadioButtonId());
        // bt is overwritten here, dropping the quiet-time value. The up choice goes in the high
        // nibble (choice 2 gives 0x20), and any other case, including no choice, gives 0x10.
        if (rb == findViewById(R.id.rBombreUp2)) bt = 2 << 4; else
            if (rb == findViewById(R.id.rBombreUp3)) bt = 3 << 4; else
                if (rb == findViewById(R.id.rBombreUp4)) bt = 4 << 4; else bt = 1 << 4;

        // Trim in Discesa (nibble basso)
        rb = (RadioButton) findViewById(rgOmbreDn.getCheckedRadioButtonId());
        // Adds the down choice into the low nibble: up 2 and down 3 give 0x23, matching how
        // LoadParam splits the byte. The largest pair, 4 and 4, gives 0x44 and fits in a byte.
        if (rb == findViewById(R.id.rBombreDn2)) bt = (byte) (bt + 2); else
            if (rb == findViewById(R.id.rBombreDn3)) bt = (byte) (bt + 3); else
                if (rb == findViewById(R.id.rBombreDn4)) bt = (byte) (bt + 4); else bt = (byte) (bt + 1);
        cdatiConf[3] = sdatiConf[3] = (char) bt;

        cdatiConf[4] = (char) sbTrimDn.getProgress();                          // Trim Discesa max
        // Percent back to 0..255 with truncation: 78 gives 198, and 100 gives 255.
        sdatiConf[4] = (char) (sbTrimDn.getProgress() * 255 / 100);

        cdatiConf[5] = (char) sbTrimUp.getProgress();                          // Trim Salita max
        sdatiConf[5] = (char) (sbTrimUp.getProgress() * 255 / 100);

        // Controllo se ci sono state modifiche
        for (k = 0; k < len_setup; k++) {
            if (ldatiConf[k] != cdatiConf[k]) {
                ibt = k;
                break;
            }
        }

        if (ibt >= 0) {
            if (!premuto) {
                // Returning here keeps the activity open until the dialog is answered; both dialog
                // buttons call finish.
                askInviadati();
                return;
            }
            Inviadati();
        }
        // Reached with no change or after a direct send; nothing is transmitted when nothing
        // changed.
        finish();
    }

    // Richiedo se inviare i dati al sensore
    private void askInviadati() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setup);
        builder.setMessage(R.string.ask_save_setup);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Inviadati();
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Answering no sends nothing and discards the edits.
                Toast.makeText(getApplicationContext(), R.string.setup_ko, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        builder.create().show();
    }

    // Invio i dati al sensore
    private void Inviadati() {
        // Sends the command byte 0x1E, then the length 6, then the six bytes of sdatiConf, with a
        // pause before each. Counting the final 500 ms wait, the pauses add up to 670 ms, spent on
        // the calling thread, which for the menu and dialog callbacks here is the UI thread.
        SystemClock.sleep(10);
        blt.Invia((byte) 0x1E);
        SystemClock.sleep(100);
        blt.Invia(len_setup);
        for (int k = 0; k < len_setup; k++) {
            SystemClock.sleep(10);
            blt.Invia((byte) sdatiConf[k]);
        }
        Toast.makeText(getApplicationContext(), R.string.setup_ok, Toast.LENGTH_SHORT).show();
        SystemClock.sleep(500);                 // Aspetto un po
        _view.AskParamC18();        // Richiedo nuovo dato al sensore
    }

    public byte BitSet(byte Value, int pos) {
        // Shift binds tighter than |, so this is Value | (1 << pos): BitSet(0, 5) gives 32, and
        // pos 7 gives -128 after the cast.
        return (byte) (Value | 1 << pos);
    }

    // ********************************************************************************
    // Bit Check
    // Name:    IsBitSet
    // Result:   boolean
    // Par1:    int
    // Par2:    int
    // ********************************************************************************
    public boolean IsBitSet(int Carattere, int Posizione) {
        // Shift binds tighter than &, so only bit Posizione is tested: IsBitSet(0x21, 5) is true
        // and IsBitSet(0x21, 1) is false.
        return (Carattere & 1 << Posizione) != 0;
    }
}
