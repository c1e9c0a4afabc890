/*
 * Packs several parameterless static Adm and Rep actions into one Runnable chosen by the id given
 * at construction, so callers can post or store an action without capturing any state.
 */
package in.valberen.app;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda90 implements Runnable {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ Adm$$ExternalSyntheticLambda90(int i) {
        this.$r8$classId = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Ids 0 to 3 call Adm methods and 4 to 8 call Rep methods, while id 9 and any id outside 0
        // to 8 run Rep.dayBook.
        switch (this.$r8$classId) {
            case 0:
                Adm.goHome();
                return;
            case 1:
                Adm.$r8$lambda$tgPbUUvOsYslUXBFI_YJzvXJhlk();
                return;
            case 2:
                Adm.$r8$lambda$cijtX_FEyNCtsJMsYHWc2xiF5fo();
                return;
            case 3:
                Adm.$r8$lambda$jgUJQJmvCFm88OO_0Wh3claKAa8();
                return;
            case 4:
                Rep.customers();
                return;
            case 5:
                Rep.trial();
                return;
            case 6:
                Rep.serials();
                return;
            case 7:
                Rep.partyTrial();
                return;
            case 8:
                Rep.ledgerPick();
                return;
            default:
                Rep.dayBook();
                return;
        }
    }
}
