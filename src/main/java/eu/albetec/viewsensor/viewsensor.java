/*
 * Application object holding the shared main_view, Sensore and Blt references; other screens, such
 * as setup_viper_dt, read them through the getters once they are set.
 */
package eu.albetec.viewsensor;

import android.app.Application;

public class viewsensor extends Application {

    public main_view _view ;
    public void set_view(main_view view) {
        _view = view ;
    }

    public main_view get_view() {
        return _view;
    }
    public Sensore _sensore ;

    public Sensore get_sensore() {
        return _sensore;
    }

    public void set_sensore(Sensore sensore) {
        _sensore = sensore ;
    }

    public Blt _blt ;

    public Blt get_blt() {
        return _blt;
    }

    public void set_blt(Blt blt) {
        _blt = blt ;
    }

}
