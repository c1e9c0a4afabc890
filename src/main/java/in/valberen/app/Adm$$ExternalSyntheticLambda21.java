/*
 * Acts as a Runnable with no captured data that runs one of thirty static actions, chosen by an
 * integer set once at construction. Cases 1 through 5 and 14 call Rep methods. The other cases
 * call Adm methods, either named ones such as toggleTheme, lock, newBill or signOut, or ones with
 * opaque names. Because run takes no arguments and the object holds nothing but the selector,
 * every listed action gets its inputs from its own code and not from this object. The same
 * instance runs the same action each time run is called.
 */
package in.valberen.app;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda21 implements Runnable {
    /**
     * Fixed for the life of the object. 0 through 28 match explicit cases, and anything else runs
     * Adm.tasks.
     */
    public final /* synthetic */ int $r8$classId;

    /**
     * The selector is the only state, and it is not range-checked.
     */
    public /* synthetic */ Adm$$ExternalSyntheticLambda21(int i) {
        this.$r8$classId = i;
    }

    @Override
    public final void run() {
        // Each case returns right after one call, so run never chains actions. For example,
        // selector 14 calls Rep.quotes only, even though it sits between two Adm cases.
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$qfkUWnn2rJziS_Q2FVzR5OwoA4U();
                return;
            case 1:
                Rep.stockSummary();
                return;
            case 2:
                Rep.itemSummary();
                return;
            case 3:
                Rep.ageing();
                return;
            case 4:
                Rep.business();
                return;
            case 5:
                Rep.repairs();
                return;
            case 6:
                Adm.toggleTheme();
                return;
            case 7:
                Adm.lock();
                return;
            case 8:
                Adm.$r8$lambda$ss2DPp7Kek9BN2kvsJtjqR1dSdQ();
                return;
            case 9:
                Adm.$r8$lambda$31hUu__PsTKtWaw_wIXnwOT3aQM();
                return;
            case 10:
                Adm.$r8$lambda$q4l0PNq1Ks4mpzX9qEM_m0wgFmk();
                return;
            case 11:
                Adm.$r8$lambda$e2DIKDUPVX6F5cUahhIV6ftU_kE();
                return;
            case 12:
                Adm.$r8$lambda$ruy3WjItPZcLP6NKbDSFVBWf96w();
                return;
            case 13:
                Adm.$r8$lambda$6L_xOjqlUFpzxVBWO8dA_s3JirE();
                return;
            case 14:
                Rep.quotes();
                return;
            case 15:
                Adm.$r8$lambda$a_stWJIRnhnYj9OS7j_bYDRxNrU();
                return;
            case 16:
                Adm.$r8$lambda$2023uTeIT6zhBo3rUL7HP_oNoSM();
                return;
            case 17:
                Adm.newBill();
                return;
            case 18:
                Adm.$r8$lambda$jMIpNC0kUsCx3if1wfoQKmzs3BQ();
                return;
            case 19:
                Adm.myPassword();
                return;
            case 20:
                Adm.ownerName();
                return;
            case 21:
                Adm.ownerUsername();
                return;
            case 22:
                Adm.signOut();
                return;
            case 23:
                Adm.closeAdmin();
                return;
            case 24:
                Adm.$r8$lambda$E_8zYMSfFiIcoYeWuLvhjKidyUk();
                return;
            case 25:
                Adm.$r8$lambda$_juDu1pVquiEpIFvHvbYJbuod4U();
                return;
            case 26:
                Adm.$r8$lambda$wLdfP_FydjMWXYoqGuAotF220eg();
                return;
            case 27:
                Adm.$r8$lambda$Haenit_pg04IxlylDWw3a2eqTvI();
                return;
            case 28:
                Adm.$r8$lambda$m21l77a2che2bKkpD8_rcO2GWVk();
                return;
            // Catches 29 and every value the switch does not list, including negatives, so a wrong
            // selector opens Adm.tasks and does not fail.
            default:
                Adm.tasks();
                return;
        }
    }
}
