package eu.albetec.viewsensor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import eu.albetec.viewsensor.run.RealSleep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class SetupTest {

    private static boolean checked(android.app.Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static String text(android.app.Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    private static int progress(android.app.Activity a, int id) {
        return ((SeekBar) a.findViewById(id)).getProgress();
    }

    /** Opens the setup screen and leaves it with back, nothing changed: it closes without asking. */
    private static <T extends android.app.Activity> T untouched(main_view view, Class<T> type) {
        T setup = App.press(view, R.id.btnSetup, type);
        Dialog before = ShadowAlertDialog.getLatestDialog();
        setup.onBackPressed();
        assertTrue(setup.isFinishing());
        // The latest dialog staying the same object shows that back raised no save question.
        assertSame(before, ShadowAlertDialog.getLatestDialog());
        // The first screen has finished, so a fresh one is opened for the caller.
        return App.press(view, R.id.btnSetup, type);
    }

    /** Leaves the screen with back and answers the question. */
    private static void back(android.app.Activity setup, int button) {
        setup.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(setup.getString(R.string.ask_save_setup), shadowOf(ask).getMessage().toString());
        ask.getButton(button).performClick();
        // Runs the work posted by the button's click before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void setupViper() throws Exception {
        main_view view = App.start(1);
        App.stop(view);
        App.sensor.progMode = false;
        view.findViewById(R.id.btnSetup).performClick();
        assertEquals(view.getString(R.string.no_prog_mode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        App.sensor.progMode = true;

        setup_viper setup = untouched(view, setup_viper.class);
        assertTrue(checked(setup, R.id.rBMask1));
        assertFalse(checked(setup, R.id.tbAnd));
        assertTrue(checked(setup, R.id.tbLed));
        assertTrue(checked(setup, R.id.rptQuiete));
        // A progress of 12 is shown as 120 seconds.
        assertEquals(12, progress(setup, R.id.valQuiete));
        assertTrue(checked(setup, R.id.rBombreUp2));
        assertTrue(checked(setup, R.id.rBombreDn1));
        // 140 × 100 / 255 gives 54 in integer division, the 54% that sensdn shows below.
        assertEquals(140 * 100 / 255, progress(setup, R.id.trimDn));
        assertEquals(150 * 100 / 255, progress(setup, R.id.trimUp));
        assertEquals(setup.getString(R.string.quiet_time) + " 120 Sec.", text(setup, R.id.valquiete));
        assertEquals(setup.getString(R.string.head_down) + " 54%", text(setup, R.id.sensdn));

        ((CompoundButton) setup.findViewById(R.id.tbAnd)).setChecked(true);
        ((RadioGroup) setup.findViewById(R.id.ombreDn)).check(R.id.rBombreDn4);
        ((SeekBar) setup.findViewById(R.id.trimUp)).setProgress(80);
        shadowOf(setup).clickMenuItem(R.id.action_Save);
        assertTrue(setup.isFinishing());
        // Checking tbAnd turns byte 0 from 0x19 into 0x1B, rBombreDn4 turns byte 3 from 0x21 into
        // 0x24, and trimUp at 80 is stored as 80 × 255 / 100 = 204.
        assertArrayEquals(new int[]{0x1B, 0, 120, 0x24, 54 * 255 / 100, 80 * 255 / 100}, App.sensor.config);
    }

    @Test
    public void setupViperDt() throws Exception {
        main_view view = App.start(6);
        App.stop(view);
        setup_viper_dt setup = untouched(view, setup_viper_dt.class);
        // A progress of 2 is shown as a crossing scope of 40%.
        assertEquals(2, progress(setup, R.id.valFilter));
        assertEquals(setup.getString(R.string.crossing_scope) + " 40%", text(setup, R.id.valfilter));
        assertEquals(setup.getString(R.string.head_down_mw) + " 54%", text(setup, R.id.sensdn));
        assertTrue(checked(setup, R.id.tbLed));
        // VIPER-F-DT has no quiet time.
        assertEquals(android.view.View.GONE, setup.findViewById(R.id.LLQuiete).getVisibility());

        ((SeekBar) setup.findViewById(R.id.valFilter)).setProgress(5);
        ((RadioGroup) setup.findViewById(R.id.tbMask)).check(R.id.rBMask3);
        back(setup, DialogInterface.BUTTON_POSITIVE);
        // Answering yes saves: filter progress 5 is stored as 5 in byte 1, rBMask3 turns byte 0
        // from 0x19 into 0x39, and the unchanged trims 140 and 150 come back as 137 and 147.
        assertArrayEquals(new int[]{0x39, 5, 120, 0x21, 54 * 255 / 100, 58 * 255 / 100}, App.sensor.config);
    }

    @Test
    public void setupKaptur() throws Exception {
        main_view view = App.start(9);
        App.stop(view);
        setup_kaptur setup = untouched(view, setup_kaptur.class);
        assertTrue(checked(setup, R.id.rBMask1));
        assertTrue(checked(setup, R.id.tbLed));
        assertTrue(checked(setup, R.id.rBFast));
        // A progress of 59 is shown and stored as 60%, one more than the progress.
        assertEquals(59, progress(setup, R.id.trimSens));
        assertEquals(setup.getString(R.string.sensitivity) + " 60%", text(setup, R.id.tvSens));

        ((RadioGroup) setup.findViewById(R.id.resMode)).check(R.id.rBSlow);
        back(setup, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(view.getString(R.string.setup_ko), ShadowToast.getTextOfLatestToast());
        // Answering no keeps the stored config, and rBSlow is not saved.
        assertArrayEquals(new int[]{0x07, 0, 120, 60}, App.sensor.config);

        setup = App.press(view, R.id.btnSetup, setup_kaptur.class);
        ((RadioGroup) setup.findViewById(R.id.resMode)).check(R.id.rBSlow);
        ((SeekBar) setup.findViewById(R.id.trimSens)).setProgress(89);
        shadowOf(setup).clickMenuItem(R.id.action_Save);
        // rBSlow adds 0x08 to byte 0, and progress 89 is stored as 90.
        assertArrayEquals(new int[]{0x0F, 0, 120, 90}, App.sensor.config);
    }

    @Test
    public void setupMoskito() throws Exception {
        main_view view = App.start(13);
        App.stop(view);
        setup_moskito setup = untouched(view, setup_moskito.class);
        assertTrue(checked(setup, R.id.rBMask1));
        assertFalse(checked(setup, R.id.tbBuzzer));
        assertTrue(checked(setup, R.id.tbLed));
        assertTrue(checked(setup, R.id.rBSxEnab));
        assertTrue(checked(setup, R.id.rBCxEnab));
        assertTrue(checked(setup, R.id.rBDxEnab));
        assertEquals(150 * 100 / 255, progress(setup, R.id.trimCx));
        assertEquals(setup.getString(R.string.quiet_time) + " 120 Sec.", text(setup, R.id.valquiete));
        assertEquals(setup.getString(R.string.center_side_sensitivity) + " 58%", text(setup, R.id.tvSensCx));
        assertTrue(checked(setup, R.id.rBombreSx1));

        ((RadioGroup) setup.findViewById(R.id.rdCx)).check(R.id.rBCxElus);
        ((RadioGroup) setup.findViewById(R.id.rdDx)).check(R.id.rBDxDisab);
        ((RadioGroup) setup.findViewById(R.id.ombreSx)).check(R.id.rBombreSx2);
        ((RadioGroup) setup.findViewById(R.id.ombreDx)).check(R.id.rBombreDx3);
        shadowOf(setup).clickMenuItem(R.id.action_Save);
        // Three trims go through percent: 140, 150 and 160 become 54%, 58% and 62%, then 137, 147
        // and 158. The two radio groups for the center and right heads set byte 1 to 0x0C, and the
        // two shadow groups turn byte 6 from 0x15 into 0x27.
        assertArrayEquals(new int[]{0x05, 0x0C, 120, 137, 147, 158, 0x27, 0}, App.sensor.config);
    }
}
