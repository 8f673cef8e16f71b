package eu.albetec.viewsensor;

/**
 * One sample of a run for one half of the chart: the value (0..255) and the event bits that came
 * with it.
 */
class Barra {
    int valore;
    boolean Led;
    boolean LAll;
    boolean integ;
    boolean IniTempoAnd;
    boolean EndTempoAnd;
}
