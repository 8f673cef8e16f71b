/*
 * Turns a numeric sensor type code and a two-part version into a readable description. The caller
 * sets tipo, ver_h and ver_l, then calls Componi. Componi maps the code to a model title, battery
 * and quiete flags and a form family, picks MaxIntegrale from that family, and builds Nome from
 * the title and the version. The fields are package-visible and work as a plain record.
 */
package eu.albetec.viewsensor;

class Sensore {
    String Nome;
    private String Titolo;
    int tipo;
    int ver_h;
    int ver_l;
    int id1;
    int id2;
    int id3;
    int rand1;
    int rand2;
    boolean ConQuiete;
    boolean ConBatteria;
    int TipoForm;
    int MaxIntegrale;

    /**
     * Derives every other field from tipo, ver_h and ver_l, so those three must be set first. If
     * tipo is outside 1 to 16, no case matches: Titolo, the flags and TipoForm keep their earlier
     * values, or their defaults on a new object, and Nome becomes "null  Ver. x.y".
     */
    void Componi(){


        // For example, ver_h 1 and ver_l 3 give "Ver. 1.3". Values are printed as plain integers,
        // so ver_l 10 gives "Ver. 1.10".
        String _ver = "Ver. " + String.valueOf(ver_h) + "." + String.valueOf(ver_l);

        // Codes come in blocks of four, one block per family and TipoForm: 1 to 4 VIPER, 5 to 8
        // VIPER-DT, 9 to 12 KAPTUR, 13 to 16 MOSKITO. Within a block the order is R, F, K, R868. F
        // models have both flags false, and R868 models have a battery flag of false and a quiete
        // flag of true.
        switch (tipo) {

            case 1:
                Titolo = "VIPER-R";
                ConBatteria  = true;
                ConQuiete  = true;
                TipoForm = 1;
                break;
            case 2:
                Titolo = "VIPER-F";
                ConBatteria  = false;
                ConQuiete  = false;
                TipoForm = 1;
                break;

            case 3:
                Titolo = "VIPER-K";
                ConBatteria  = true;
                ConQuiete  = true;
                TipoForm = 1;
                break;

            case 4:
                Titolo = "VIPER-R868";
                ConBatteria  = false;
                ConQuiete  = true;
                TipoForm = 1;
                break;



// VIPER - DT
            case 5:
                Titolo = "VIPER-R-DT";
                ConBatteria  = true;
                ConQuiete  = true;
                TipoForm = 2;
                break;
            case 6:
                Titolo = "VIPER-F-DT";
                ConBatteria  = false;
                ConQuiete  = false;
                TipoForm = 2;
                break;

            case 7:
                Titolo = "VIPER-K-DT";
                ConBatteria  = true;
                ConQuiete  = true;
                TipoForm = 2;
                break;

            case 8:
                Titolo = "VIPER-R868-DT";
                ConBatteria  = false;
                ConQuiete  = true;
                TipoForm = 2;
                break;

// KAPTUR
            case 9:
                Titolo = "KAPTUR-R";
                ConBatteria  = true;
                ConQuiete  = true;
                TipoForm = 3;
                break;
            case 10:
                Titolo = "KAPTUR-F";
                ConBatteria  = false;
                ConQuiete  = false;
                TipoForm = 3;
                break;

            // Unlike the K model of the other families, KAPTUR-K has ConBatteria false.
            case 11:
                Titolo = "KAPTUR-K";
                ConBatteria  = false;
                ConQuiete  = true;
                TipoForm = 3;
                break;
            case 12:
                Titolo = "KAPTUR-R868";
                ConBatteria  = false;
                ConQuiete  = true;
                TipoForm = 3;
                break;

// MOSKITO
            case 13:
                Titolo = "MOSKITO-R";
                ConBatteria  = true;
                ConQuiete  = true;
                TipoForm = 4;
                break;
            case 14:
                Titolo = "MOSKITO-F";
                ConBatteria  = false;
                ConQuiete  = false;
                TipoForm = 4;
                break;

            case 15:
                Titolo = "MOSKITO-K";
                ConBatteria  = true;
                ConQuiete  = true;
                TipoForm = 4;
                break;
            case 16:
                Titolo = "MOSKITO-R868";
                ConBatteria  = false;
                ConQuiete  = true;
                TipoForm = 4;
                break;
        }


        // Form 1 gives 5000, forms 2 and 3 give 8000 and form 4 gives 15000. Any other TipoForm
        // leaves MaxIntegrale unchanged.
        switch (TipoForm) {
            case 1:
                MaxIntegrale = 5000;
                break;
            case 2:
                MaxIntegrale = 8000;
                break;

            case 3:
                MaxIntegrale = 8000;
                break;

            case 4:
                MaxIntegrale = 15000;
                break;

        }

        // For example, tipo 6 with version 1.3 gives "VIPER-F-DT  Ver. 1.3", with TipoForm 2 and
        // MaxIntegrale 8000. There are two spaces between the title and the version.
        Nome = Titolo + "  " + _ver ;
    }

}
