package in.valberen.app;

/**
 * Runnable that passes a list page to one of twelve handlers.
 */
public final class AdminRun6 implements Runnable {
    public final int kind;
    public final Adm.ListPage page;

    public AdminRun6(Adm.ListPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 go to Adm and kinds 4 to 10 go to Rep. Every other value, including
        // negatives, runs Rep's onPageRun11.
        switch (kind) {
        case 0:
            Adm.onPageRun0(page);
            break;
        case 1:
            Adm.onPageRun1(page);
            break;
        case 2:
            Adm.onPageRun2(page);
            break;
        case 3:
            Adm.onPageRun3(page);
            break;
        case 4:
            Rep.onPageRun4(page);
            break;
        case 5:
            Rep.onPageRun5(page);
            break;
        case 6:
            Rep.onPageRun6(page);
            break;
        case 7:
            Rep.onPageRun7(page);
            break;
        case 8:
            Rep.onPageRun8(page);
            break;
        case 9:
            Rep.onPageRun9(page);
            break;
        case 10:
            Rep.onPageRun10(page);
            break;
        default:
            Rep.onPageRun11(page);
            break;
        }
    }
}
