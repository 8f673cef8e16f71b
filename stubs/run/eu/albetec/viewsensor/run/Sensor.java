/*
 * Stand-in for the security sensor, a device that this machine does not have. It takes the
 * Bluetooth socket that the app connects to (Robolectric hands every caller the same one), reads
 * the app's command bytes from it and answers the sensor's wire protocol from its own state, in
 * its own thread: one record, a length byte then the data, for each reply.
 */
package eu.albetec.viewsensor.run;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Sensor {

    public final int tipo, tipoForm;
    private final int verH, verL;
    private final int[] id = new int[5];
    public volatile boolean progMode = true, coverOpen, running;
    /** A command that the sensor takes and does not answer, or -1. */
    public volatile int ignored = -1;
    /** Side 0, 1 or 2, chosen by '%', '&' or '\''. */
    public volatile int side = 1;
    /** Raw values, as the sensor's converters give them. */
    public volatile int battery = 500, temperature = 300;
    public volatile int[] config;
    /** counters[code] holds the count and the peak of an event type, or null when the model lacks it. */
    public final int[][] counters = new int[9][];

    private final InputStream fromApp;
    private final OutputStream toApp;
    private boolean attesaLunghezza;
    private int[] scrittura;
    private int scritti, campione;
    private boolean allarme, led;

    /** tipo is the model code, 1 to 16, in blocks of four per TipoForm. */
    public Sensor(BluetoothDevice device, int tipo, int verH, int verL) throws IOException {
        this.tipo = tipo;
        this.verH = verH;
        this.verL = verL;
        tipoForm = (tipo - 1) / 4 + 1;
        Random random = new Random();
        for (int i = 0; i < id.length; i++)
            id[i] = random.nextInt(256);
        // Alarm set, LED on, quiet time 120 s, mid trims.
        switch (tipoForm) {
            case 1: config = new int[]{0x19, 0, 120, 0x21, 140, 150}; break;
            case 2: config = new int[]{0x19, 2, 120, 0x21, 140, 150}; break;
            case 3: config = new int[]{0x07, 0, 120, 60}; break;
            default: config = new int[]{0x05, 0, 120, 140, 150, 160, 0x15, 0};
        }
        // Every model counts alarms, tampers, masks and LED events; all but the F models count
        // supervision and low battery; VIPER counts tilts and VIPER-DT each head's alarms.
        for (int code : new int[]{0, 1, 3, 4})
            counters[code] = new int[2];
        if (tipo % 4 != 2) {
            counters[2] = new int[2];
            counters[5] = new int[2];
        }
        if (tipoForm == 1)
            counters[6] = new int[2];
        if (tipoForm == 2) {
            counters[7] = new int[2];
            counters[8] = new int[2];
        }
        android.bluetooth.BluetoothSocket socket =
                device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long next = 0;
                    while (true) {
                        while (fromApp.available() > 0)
                            comando(fromApp.read());
                        if (running && System.currentTimeMillis() >= next) {
                            next = System.currentTimeMillis() + 100;
                            campione();
                        }
                        Thread.sleep(5);
                    }
                } catch (IOException | InterruptedException e) {
                    // The link is gone.
                }
            }
        }, "sensor");
        thread.setDaemon(true);
        thread.start();
    }

    /** Drops the link, as a sensor that is switched off. */
    public void drop() throws IOException {
        toApp.close();
    }

    private int trimUp() {
        return tipoForm <= 2 ? config[5] : tipoForm == 3 ? config[3] * 255 / 100 : config[3 + side];
    }

    private int trimDn() {
        return tipoForm <= 2 ? config[4] : trimUp();
    }

    private synchronized void comando(int c) throws IOException {
        if (scrittura != null) {
            scrittura[scritti++] = c;
            if (scritti == scrittura.length) {
                config = scrittura;
                scrittura = null;
            }
            return;
        }
        if (attesaLunghezza) {
            attesaLunghezza = false;
            scrittura = new int[c];
            scritti = 0;
            return;
        }
        if (c == ignored)
            return;
        switch (c) {
            case 10:
                record(tipo, verH, verL, id[0], id[1], id[2], id[3], id[4]);
                break;
            case 28:
                record(coverOpen ? 1 : 0, trimDn(), trimUp(), battery >> 8, battery & 255, temperature >> 8, temperature & 255);
                break;
            case 32:
                int up = trimUp() * 20, dn = trimDn() * 20;
                record(0, 0, 0, 0, up >> 8, up & 255, dn >> 8, dn & 255);
                break;
            case 29:
                if (progMode)
                    record(config);
                else
                    record(0);
                break;
            case 0x1E:
                attesaLunghezza = true;
                break;
            case 31:
                for (int code = 0; code < counters.length; code++)
                    if (counters[code] != null)
                        record(code, counters[code][0] >> 8, counters[code][0] & 255, counters[code][1] >> 8, counters[code][1] & 255);
                record('c');
                break;
            case '!':
                for (int[] counter : counters)
                    if (counter != null)
                        Arrays.fill(counter, 0);
                break;
            case 25:
                running = true;
                break;
            case 3:
                running = false;
                break;
            case '%': case '&': case '\'':
                side = c - '%';
                break;
        }
    }

    /**
     * One sample of a moving signal. A head lights its LED and integrates while its value is above
     * its trim; both at once are an alarm, which opens and closes the AND window.
     */
    private synchronized void campione() throws IOException {
        campione++;
        int up = (int) (128 + 120 * Math.sin(campione / 5.0));
        int dn = (int) (128 + 120 * Math.sin(campione / 7.0));
        boolean ledUp = up > trimUp(), ledDn = dn > trimDn(), all = ledUp && ledDn;
        int bits = (coverOpen ? 1 : 0) | (ledUp ? 2 : 0) | (ledDn ? 4 : 0) | (all ? 8 : 0)
                | (ledUp ? 16 : 0) | (ledDn ? 32 : 0) | (all && !allarme ? 64 : 0) | (!all && allarme ? 128 : 0);
        if (all && !allarme)
            counters[0][0]++;
        if ((ledUp || ledDn) && !led)
            counters[4][0]++;
        if (all)
            counters[0][1] = Math.max(counters[0][1], Math.max(up, dn));
        allarme = all;
        led = ledUp || ledDn;
        record(bits, up, dn);
    }

    private void record(int... data) throws IOException {
        byte[] bytes = new byte[data.length + 1];
        bytes[0] = (byte) data.length;
        for (int i = 0; i < data.length; i++)
            bytes[i + 1] = (byte) data[i];
        toApp.write(bytes);
        toApp.flush();
    }
}
