/*
 * Shows the sensor's stored event counters, read over the Bluetooth link the application shares,
 * and lets the user reset them. onCreate takes the Sensore and the Blt from the application object
 * and wires the back arrow and the reset button. It loads the counters only when a sensor is
 * present. LoadParam sends command 31 and reads one record per event type, making that type's row
 * visible with two scaled values. Azzera asks for confirmation, sends '!' and then calls LoadParam
 * again so the table shows the values after the reset.
 */
package eu.albetec.viewsensor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

public class info_contatori extends AppCompatActivity {
    /**
     * Link shared through the application object; both LoadParam and the reset dialog send and
     * read on it.
     */
    private Blt blt;
    /**
     * Event codes compared with the first byte of each counter record, running from 0 to 8; each
     * one selects a table row.
     */
    private static final byte EV_allarme = 0;
    private static final byte EV_tamper = 1;
    private static final byte EV_superv = 2;
    private static final byte EV_mask = 3;
    private static final byte EV_led = 4;
    private static final byte EV_lwb = 5;
    private static final byte EV_tilt = 6;
    private static final byte EV_HUP = 7;
    private static final byte EV_HDN = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_contatori);
        // The sensor can be null when no sensor has been identified; in that case the screen stays
        // empty.
        Sensore sensore = ((viewsensor) getApplication()).get_sensore();
        blt = ((viewsensor) getApplication()).get_blt();

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        Button btnAzze = (Button) findViewById(R.id.btnAzze);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnAzze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Azzera();
            }
        });

        if (sensore != null) {
            myToolbar.setTitle(" WMP/WRM300EXT");
            myToolbar.setSubtitle(" "+getString(R.string.information));
            LoadParam();
        }
    }
//----------------------------------------------------------------------
// Load and Display the event counters.
//----------------------------------------------------------------------
    private void LoadParam() {
        // Each event type has a TableRow (suffix L) that is hidden or shown, and two TextViews
        // (suffixes T and P) that receive the two counter values.
        TableRow   tAllL = (TableRow)findViewById(R.id.tvAllL);
        TextView   tAllT = (TextView)findViewById(R.id.tvAllT);
        TextView   tAllP = (TextView)findViewById(R.id.tvAllP);

        TableRow   tAllHUPL = (TableRow)findViewById(R.id.tvAllHup);
        TextView   tAllHUPT = (TextView)findViewById(R.id.tvAllHupT);
        TextView   tAllHUPP = (TextView)findViewById(R.id.tvAllHupP);

        TableRow   tAllHDNL = (TableRow)findViewById(R.id.tvAllHdn);
        TextView   tAllHDNT = (TextView)findViewById(R.id.tvAllHdnT);
        TextView   tAllHDNP = (TextView)findViewById(R.id.tvAllHdnP);

        TableRow   tTamL = (TableRow)findViewById(R.id.tvTamL);
        TextView   tTamT = (TextView)findViewById(R.id.tvTamT);
        TextView   tTamP = (TextView)findViewById(R.id.tvTamP);
        
        TableRow   tSuperL = (TableRow)findViewById(R.id.tvSuperL);
        TextView   tSuperT = (TextView)findViewById(R.id.tvSuperT);
        TextView   tSuperP = (TextView)findViewById(R.id.tvSuperP);
        
        TableRow   tMaskL = (TableRow)findViewById(R.id.tvMaskL);
        TextView   tMaskT = (TextView)findViewById(R.id.tvMaskT);
        TextView   tMaskP = (TextView)findViewById(R.id.tvMaskP);

        TableRow   tLedL = (TableRow)findViewById(R.id.tvLedL);
        TextView   tLedT = (TextView)findViewById(R.id.tvLedT);
        TextView   tLedP = (TextView)findViewById(R.id.tvLedP);

        TableRow   tLwbL = (TableRow)findViewById(R.id.tvLwbL);
        TextView   tLwbT = (TextView)findViewById(R.id.tvLwbT);
        TextView   tLwbP = (TextView)findViewById(R.id.tvLwbP);

        TableRow   tTiltL = (TableRow)findViewById(R.id.tvTiltL);
        TextView   tTiltT = (TextView)findViewById(R.id.tvTiltT);
        TextView   tTiltP = (TextView)findViewById(R.id.tvTiltP);

        // These seven rows start hidden, so only the types the sensor reports in this read become
        // visible.
        tAllL.setVisibility(View.GONE);
        tTamL.setVisibility(View.GONE);
        tSuperL.setVisibility(View.GONE);
        tMaskL.setVisibility(View.GONE);
        tLedL.setVisibility(View.GONE);
        tLwbL.setVisibility(View.GONE);
        tTiltL.setVisibility(View.GONE);

        // The default locale sets the thousands separator used by "%,d".
        final Locale locale = Locale.getDefault();

        // Stale bytes are cleared before the request so the first Ricevi reads the reply to
        // command 31; the 100 ms pause gives the sensor time to start answering.
        SystemClock.sleep(50);
        blt.ClearInBuffer();
        blt.Invia((byte) 31);
        SystemClock.sleep(100);

        // One record per event type, until the end marker 'c'.
        while (true) {
            // This returns when a record starting with 'c' arrives, or when no record comes.
            if (!blt.Ricevi())
                return;
            // The end marker 'c' is 99, so it cannot clash with the event codes 0 to 8.
            if (blt.Result[0]=='c')
                return;

            long valore;

            // Bytes 1 and 2 form a 16-bit value, high byte first, which is then multiplied by 20;
            // for example 0x01 and 0x2C give 300, then 6000, shown as "6,000" in an English
            // locale.
            valore = ((blt.Result[1]<<8)+blt.Result[2]);
            valore = valore * 20;
            // The second value comes from bytes 3 and 4 and is scaled the same way.
            int valore1 = ((blt.Result[3]<<8)+blt.Result[4]);
            valore1 = valore1 * 20;
            String s = String.format(locale,"%,d",valore);
            String s1 = String.format(locale,"%,d",valore1);
            // A code outside 0 to 8 matches no case, so it changes nothing and the loop reads the
            // next record.
            switch (blt.Result[0]) {
                case EV_allarme:
                    tAllL.setVisibility(View.VISIBLE);
                    tAllT.setText(s);
                    tAllP.setText(s1);
                    break;
                case EV_tamper:
                    tTamL.setVisibility(View.VISIBLE);
                    tTamT.setText(s);
                    tTamP.setText(s1);
                    break;
                case EV_superv:
                    tSuperL.setVisibility(View.VISIBLE);
                    tSuperT.setText(s);
                    tSuperP.setText(s1);
                    break;
                case EV_mask:
                    tMaskL.setVisibility(View.VISIBLE);
                    tMaskT.setText(s);
                    tMaskP.setText(s1);
                    break;
                case EV_led:
                    tLedL.setVisibility(View.VISIBLE);
                    tLedT.setText(s);
                    tLedP.setText(s1);
                    break;
                case EV_lwb:
                    tLwbL.setVisibility(View.VISIBLE);
                    tLwbT.setText(s);
                    tLwbP.setText(s1);
                    break;
                case EV_tilt:
                    tTiltL.setVisibility(View.VISIBLE);
                    tTiltT.setText(s);
                    tTiltP.setText(s1);
                    break;
                case EV_HUP:
                    tAllHUPL.setVisibility(View.VISIBLE);
                    tAllHUPT.setText(s);
                    tAllHUPP.setText(s1);
                    break;
                case EV_HDN:
                    tAllHDNL.setVisibility(View.VISIBLE);
                    tAllHDNT.setText(s);
                    tAllHDNP.setText(s1);
                    break;
            }
        }
    }
//---------------------------------------------------------------------
// Clears the memories counts and the peak values.
//---------------------------------------------------------------------
    private void Azzera() {
        // Nothing is sent to the sensor until the user confirms with the positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confreset)
                .setMessage(R.string.seisicuro)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After '!' is sent, the 500 ms pause gives the sensor time to clear
                        // before LoadParam asks again; the call runs on the UI thread and blocks
                        // it for that time.
                        blt.Invia((byte) '!');
                        SystemClock.sleep(500);
                        dialog.dismiss();
                        LoadParam();
                    }

                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss the dialog
                        dialog.dismiss();
                    }
                });

        Dialog dialog = builder.create();
        dialog.show();
    }

}
