/*
 * Edits a six-value sensor configuration. LoadParam decodes the bytes in blt.Result into toggles,
 * radio groups and seek bars. SaveParam encodes the widgets into two arrays: one in widget units
 * to detect changes and one in device units to send. onCreate takes the Blt link, main_view and
 * Sensore from the viewsensor application object, and they must be set there before this activity
 * starts, because LoadParam reads blt.Result at once. Back or the toolbar asks before sending a
 * change, while the Save menu item sends it at once; Inviadati writes a header and the six bytes
 * through Blt, then calls main_view.AskParamC18.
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

public class setup_viper_dt extends AppCompatActivity {

    private main_view _view ;

    /**
     * Shown only when SaveParam finds a change and was not told to send directly; both answers
     * close the activity, and only Yes sends the data.
     */
    private void askInviadati() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setup);
        builder.setMessage(R.string.ask_save_setup);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Inviadati();
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.setup_ko, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private ToggleButton tbLed;
    private RadioGroup tbMask,rgOmbreUp,rgOmbreDn;
    private CheckBox ckRptQuiete ;
    private SeekBar sbFilter,sbQuiete,sbTrimUp,sbTrimDn;
    private TextView tSensUp,tSensDn, tFilter, tQuiete;
    private ImageView imgFilter ;
    /**
     * Number of configuration bytes exchanged; it sizes the three arrays below and is also sent as
     * the length byte in Inviadati.
     */
    private static final byte len_setup = 6;
    /**
     * Values as loaded; LoadParam rewrites indexes 2, 4 and 5 in seek-bar units so they compare
     * directly with cdatiConf.
     */
    private char[] ldatiConf = new char[len_setup];
    /**
     * Values in device units, filled by SaveParam and written one by one by Inviadati.
     */
    private char[] sdatiConf = new char[len_setup];
    /**
     * Current widget values in the same units as ldatiConf, used only to detect a change.
     */
    private char[] cdatiConf = new char[len_setup];

    private Blt blt ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_viper_dt);
        viewsensor app = (viewsensor) getApplication();
        _view =  app.get_view();
        Sensore _sensore =  app.get_sensore();
        blt = app.get_blt();
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tSensUp = (TextView) findViewById(R.id.sensup);
        tSensDn = (TextView) findViewById(R.id.sensdn);
        tbMask = (RadioGroup) findViewById(R.id.tbMask);
        tbLed = (ToggleButton) findViewById(R.id.tbLed);
        tQuiete = (TextView) findViewById(R.id.valquiete);
        sbQuiete = (SeekBar) findViewById(R.id.valQuiete);
        ckRptQuiete = (CheckBox) findViewById(R.id.rptQuiete);
        sbTrimUp = (SeekBar) findViewById(R.id.trimUp);
        rgOmbreUp = (RadioGroup) findViewById(R.id.ombreUp);
        sbTrimDn = (SeekBar) findViewById(R.id.trimDn);
        rgOmbreDn = (RadioGroup) findViewById(R.id.ombreDn);
        tFilter = (TextView) findViewById(R.id.valfilter);
        sbFilter = (SeekBar) findViewById(R.id.valFilter);
        imgFilter =  (ImageView)findViewById(R.id.ccimg);

        // Without quiet-time support the quiet-time label and its row are hidden, but SaveParam
        // still reads sbQuiete.
        if (!_sensore.ConQuiete) {
            findViewById(R.id.valquiete).setVisibility(View.GONE);
            findViewById(R.id.LLQuiete).setVisibility(View.GONE);
        }

        toolbar.setTitle(" WMP/WRM300EXT");
        toolbar.setSubtitle(" " + getString(R.string.setup));


        // Toolbar navigation and back both go through SaveParam(false), so unchanged settings just
        // close and changed ones prompt.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveParam(false);
            }
        });

        sbQuiete.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int p = seekBar.getProgress();
                // The literal 0 after %d shows the progress in tens of seconds, so progress 4
                // reads as 40 Sec., matching the times-ten scaling in SaveParam.
                tQuiete.setText(String.format(Locale.getDefault(),"%s %d0 Sec.",getString(R.string.quiet_time),p) );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbTrimUp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int p = seekBar.getProgress();
                tSensUp.setText(String.format(Locale.getDefault(),"%s %d%%",getString(R.string.head_up_piro),p) );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbTrimDn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int p = seekBar.getProgress();
                tSensDn.setText(String.format(Locale.getDefault(),"%s %d%%",getString(R.string.head_down_mw),p) );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int p = seekBar.getProgress();
                setFilterImg(p);
                // Each filter step is 20 percent, so progress 3 shows 60%.
                tFilter.setText(String.format(Locale.getDefault(),"%s %d%%",getString(R.string.crossing_scope),p*20) );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs after every listener is registered, so the progress set during loading also fills
        // the labels and the filter image.
        LoadParam();
    }

    /**
     * Only values 0 to 5 have an image; any other value leaves the current image in place, which
     * happens for filter values 6 and 7 since LoadParam masks with 7.
     */
    public void setFilterImg(int value){
        switch(value){
            case 0:
                imgFilter.setImageResource(R.drawable.filtermw0);
                break;
            case 1:
                imgFilter.setImageResource(R.drawable.filtermw20);
                break;
            case 2:
                imgFilter.setImageResource(R.drawable.filtermw40);
                break;
            case 3:
                imgFilter.setImageResource(R.drawable.filtermw60);
                break;
            case 4:
                imgFilter.setImageResource(R.drawable.filtermw80);
                break;
            case 5:
                imgFilter.setImageResource(R.drawable.filtermw100);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        SaveParam(false);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Save sends any change without asking.
        if (id == R.id.action_Save) {
            SaveParam(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    private void LoadParam() {

        // Presetting 1 makes the later setProgress calls change the value even when the loaded
        // value is 0, since SeekBar reports only a change, so every label gets text; a loaded 1 is
        // labelled by this preset itself.
        sbQuiete.setProgress(1);
        sbTrimDn.setProgress(1);
        sbTrimUp.setProgress(1);
        // arraycopy needs matching array types, so blt.Result is a char array; indexes 0, 1 and 3
        // stay as raw values for the comparison in SaveParam.
        System.arraycopy(blt.Result, 0, ldatiConf, 0, len_setup);
        // Bit 0 with bit 5 selects mask 3, bit 0 alone selects mask 1, and bit 0 clear selects
        // mask 2; SaveParam writes the same bits back.
        if ( IsBitSet(blt.Result[0],0) ) {
            if ( IsBitSet(blt.Result[0],5) ) {
                tbMask.check(R.id.rBMask3);
            } else {
                tbMask.check(R.id.rBMask1);
            }
        } else {
            tbMask.check(R.id.rBMask2);
        }

        // Bit 3 drives the LED toggle and bit 4 the repeat box.
        tbLed.setChecked(IsBitSet(blt.Result[0],3));
        ckRptQuiete.setChecked(IsBitSet(blt.Result[0],4));
        // Only the low three bits hold the filter step.
        int i =  blt.Result[1] & 7;
        sbFilter.setProgress(i);
        setFilterImg(i);
        // Integer division gives the seek-bar step, so 45 becomes progress 4, and SaveParam sends
        // 4 * 10 = 40.
        i =  blt.Result[2] / 10;
        sbQuiete.setProgress( i );
        ldatiConf[2] = (char) i;

        // The upper nibble selects the rgOmbreUp button and the lower nibble the rgOmbreDn button,
        // each 1 to 4; 0x23 selects up 2 and down 3, and any other nibble value leaves that group
        // as it is.
        i =  (blt.Result[3] & 240) >> 4 ;
        switch (i) {
            case 1:
                rgOmbreUp.check(R.id.rBombreUp1);
                break;
            case 2:
                rgOmbreUp.check(R.id.rBombreUp2);
                break;
            case 3:
                rgOmbreUp.check(R.id.rBombreUp3);
                break ;
            case 4:
                rgOmbreUp.check(R.id.rBombreUp4);
                break;
        }
        i =  (blt.Result[3] & 15) ;
        switch ( i ) {
            case 1:
                rgOmbreDn.check(R.id.rBombreDn1);
                break ;
            case 2:
                rgOmbreDn.check(R.id.rBombreDn2);
                break ;
            case 3:
                rgOmbreDn.check(R.id.rBombreDn3);
                break ;
            case 4:
                rgOmbreDn.check(R.id.rBombreDn4);
                break ;
        }

        // Bytes 4 and 5 are scaled from 0..255 to a percentage: 128 becomes 12800 / 255 = 50, and
        // SaveParam maps 50 back to 50 * 255 / 100 = 127.
        i =  blt.Result[4] * 100 / 255 ;
        sbTrimDn.setProgress(i);
        ldatiConf[4] = (char) i;
        i =  blt.Result[5] * 100 / 255 ;
        sbTrimUp.setProgress(i);
        ldatiConf[5] = (char) i;

    }

    /**
     * Fills cdatiConf and sdatiConf from the widgets and compares cdatiConf with ldatiConf. If
     * nothing changed it just closes; otherwise it asks first, or sends and closes when DirInvia
     * is true.
     */
    private void SaveParam(boolean DirInvia) {
        byte dato = 0 ;
        // The checked button is looked up by id and compared as the same view object; mask 2 or no
        // selection leaves bits 0 and 5 clear.
        if ( findViewById(tbMask.getCheckedRadioButtonId()) == findViewById(R.id.rBMask3) ){
            dato = BitSet(dato,0);
            dato = BitSet(dato,5);
        } else
        if ( findViewById(tbMask.getCheckedRadioButtonId()) == findViewById(R.id.rBMask1) )
            dato = BitSet(dato,0);

        if ( tbLed.isChecked() )
            dato = BitSet(dato,3);
        if ( ckRptQuiete.isChecked() )
            dato = BitSet(dato,4);
        cdatiConf[0] = sdatiConf[0] = (char) dato;
        dato = (byte) sbFilter.getProgress();
        cdatiConf[1] = sdatiConf[1] = (char) dato;

        cdatiConf[2] = (char) sbQuiete.getProgress();
        // Quiet time is sent in seconds, ten per step.
        dato = (byte) (sbQuiete.getProgress() * 10 ) ;
        sdatiConf[2] = (char) dato;

        byte dato1 ;
        RadioButton d = (RadioButton) findViewById(rgOmbreUp.getCheckedRadioButtonId());
        // Each level is 1 when no other button matches, including when nothing is checked.
        dato = 1 ;
        if ( d == findViewById(R.id.rBombreUp2) )
           dato = 2 ;
        else if ( d == findViewById(R.id.rBombreUp3) )
           dato = 3 ;
        else if (d == findViewById(R.id.rBombreUp4) )
           dato = 4 ;
        // The up level goes into the upper nibble; with up 2 and down 3 the byte is 32 + 3 = 35.
        dato = (byte) (dato << 4 );
        dato1 = dato ;
        d = (RadioButton) findViewById(rgOmbreDn.getCheckedRadioButtonId());
        dato = 1 ;
        if ( d == findViewById(R.id.rBombreDn2) )
            dato = 2 ;
        else if ( d == findViewById(R.id.rBombreDn3) )
            dato = 3 ;
        else if (d == findViewById(R.id.rBombreDn4) )
            dato = 4 ;
        dato = (byte) (dato1 + dato);
        cdatiConf[3] = sdatiConf[3] = (char) dato;
        cdatiConf[4] =  (char) sbTrimDn.getProgress();
        // Turns the percentage back to 0..255: 100 gives 255 and 0 gives 0.
        sdatiConf[4] = (char) (sbTrimDn.getProgress()* 255 / 100 );
        cdatiConf[5] =  (char) sbTrimUp.getProgress();
        sdatiConf[5] = (char) (sbTrimUp.getProgress()* 255 / 100 );

        // n stays -1 only if every index matches; the first differing index ends the scan.
        byte n = -1 ;
        for (byte i = 0 ; i < len_setup ; i++ ) {
            if ( ldatiConf[i] != cdatiConf[i] ) {
                n = i ;
                break ;
            }
        }
        if ( n < 0 )
            //nessuna modifica
            finish();
        else if ( !DirInvia )
            //ask invia
            askInviadati();
        else  {
            //invia
            Inviadati();
            finish();
        }
    }

    /**
     * Sends byte 30, then the length 6, then the six sdatiConf values, with short pauses between
     * writes; a longer pause comes before main_view.AskParamC18 is called.
     */
    private void Inviadati(){
        SystemClock.sleep(10);
        blt.Invia((byte)30);
        SystemClock.sleep(100);
        blt.Invia(len_setup);
        for (byte i = 0 ; i < len_setup ; i++ ) {
            SystemClock.sleep(10);
            // The cast keeps the low eight bits of each char.
            blt.Invia((byte) sdatiConf[i]);
        }
        Toast.makeText(getApplicationContext(), R.string.setup_ok, Toast.LENGTH_SHORT).show();
        SystemClock.sleep(500);
        _view.AskParamC18();
    }

    /**
     * Returns number with one bit set, so BitSet(0, 5) is 32.
     */
    public byte BitSet(byte number, int bitPosition) {
        return (byte) (number | (1 << bitPosition));
    }

    /**
     * Takes an int so char values from blt.Result can be tested directly.
     */
    public boolean IsBitSet(int number, int bitPosition) {
        return (number & (1 << bitPosition)) != 0;
    }

}
