/*
 * Click listener whose only state is an integer kind, which routes the clicked view to one static
 * handler. Kinds 0 through 27 map one-to-one to Adm's onButtonClick methods of the same number,
 * and the last two cases go to Rep.
 */
package in.valberen.app;

import android.view.View;

public final class AdminClick5 implements View.OnClickListener {
    /**
     * Final and set once in the constructor, so an instance always routes to the same handler; the
     * caller must pass the number of the handler it wants.
     */
    public final int kind;

    public AdminClick5(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            Adm.onButtonClick0(view);
            break;
        case 1:
            Adm.onButtonClick1(view);
            break;
        case 2:
            Adm.onButtonClick2(view);
            break;
        case 3:
            Adm.onButtonClick3(view);
            break;
        case 4:
            Adm.onButtonClick4(view);
            break;
        case 5:
            Adm.onButtonClick5(view);
            break;
        case 6:
            Adm.onButtonClick6(view);
            break;
        case 7:
            Adm.onButtonClick7(view);
            break;
        case 8:
            Adm.onButtonClick8(view);
            break;
        case 9:
            Adm.onButtonClick9(view);
            break;
        case 10:
            Adm.onButtonClick10(view);
            break;
        case 11:
            Adm.onButtonClick11(view);
            break;
        case 12:
            Adm.onButtonClick12(view);
            break;
        case 13:
            Adm.onButtonClick13(view);
            break;
        case 14:
            Adm.onButtonClick14(view);
            break;
        case 15:
            Adm.onButtonClick15(view);
            break;
        case 16:
            Adm.onButtonClick16(view);
            break;
        case 17:
            Adm.onButtonClick17(view);
            break;
        case 18:
            Adm.onButtonClick18(view);
            break;
        case 19:
            Adm.onButtonClick19(view);
            break;
        case 20:
            Adm.onButtonClick20(view);
            break;
        case 21:
            Adm.onButtonClick21(view);
            break;
        case 22:
            Adm.onButtonClick22(view);
            break;
        case 23:
            Adm.onButtonClick23(view);
            break;
        case 24:
            Adm.onButtonClick24(view);
            break;
        case 25:
            Adm.onButtonClick25(view);
            break;
        case 26:
            Adm.onButtonClick26(view);
            break;
        case 27:
            Adm.onButtonClick27(view);
            break;
        // Kind 28 is the only value that reaches Rep.newQuote.
        case 28:
            Rep.newQuote(view);
            break;
        // Any kind above 28, and any negative kind, reaches newRepair; for example new
        // AdminClick5(29) and new AdminClick5(-1) both end here.
        default:
            Rep.newRepair(view);
            break;
        }
    }
}
