package eu.albetec.viewsensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import eu.albetec.viewsensor.run.RealSleep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class InfoTest {

    @Test
    public void showsAndResetsTheEventCounters() throws Exception {
        // VIPER-R-DT counts every event type but tilt.
        main_view view = App.start(5);
        App.stop(view);
        int[][] counters = App.sensor.counters;
        assertTrue(counters[0][0] > 0);
        info_contatori info = App.press(view, R.id.btnInfo, info_contatori.class);
        assertEquals(View.VISIBLE, info.findViewById(R.id.tvAllL).getVisibility());
        assertEquals(String.format(Locale.getDefault(), "%,d", counters[0][0] * 20), ((TextView) info.findViewById(R.id.tvAllT)).getText().toString());
        assertEquals(String.format(Locale.getDefault(), "%,d", counters[0][1] * 20), ((TextView) info.findViewById(R.id.tvAllP)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.tvAllHdn).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.tvLwbL).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.tvTiltL).getVisibility());

        info.findViewById(R.id.btnAzze).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, counters[0][0]);
        assertEquals(0, counters[0][1]);
        assertEquals(0, counters[4][0]);
        assertEquals("0", ((TextView) info.findViewById(R.id.tvAllT)).getText().toString());

        // A sensor that does not answer the request ends the loading: no end marker comes.
        App.sensor.ignored = 31;
        info.findViewById(R.id.btnAzze).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, info.findViewById(R.id.tvAllL).getVisibility());
    }

    @Test
    public void kapturHasNoCounters() throws Exception {
        main_view view = App.start(9);
        App.stop(view);
        view.findViewById(R.id.btnInfo).performClick();
        assertEquals(view.getString(R.string.non_supportato), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
