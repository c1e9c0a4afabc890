/*
 * Runnable that, when run, passes its stored ListPage to one of twelve static loader methods
 * chosen by kind. Four of these are on Adm and eight on Rep. Construction only records the choice,
 * and the loader is called each time run is invoked.
 */
package in.valberen.app;

public final class AdminRun6 implements Runnable {
    public final int kind;
    public final Adm.ListPage page;

    /**
     * The page reference itself is stored, so the loader acts on the very object the caller
     * passed.
     */
    public AdminRun6(Adm.ListPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 go to Adm and kinds 4 to 10 go to Rep. Every other value, including
        // negatives, runs Rep's loadQuotes.
        switch (kind) {
        case 0:
            Adm.loadReceivable(page);
            break;
        case 1:
            Adm.loadPayable(page);
            break;
        case 2:
            Adm.loadOrders(page);
            break;
        case 3:
            Adm.loadPurchases(page);
            break;
        case 4:
            Rep.loadTrial(page);
            break;
        case 5:
            Rep.loadDayBook(page);
            break;
        case 6:
            Rep.loadStockSummary(page);
            break;
        case 7:
            Rep.loadItemSummary(page);
            break;
        case 8:
            Rep.loadAgeing(page);
            break;
        case 9:
            Rep.loadBusiness(page);
            break;
        case 10:
            Rep.loadCustomers(page);
            break;
        default:
            Rep.loadQuotes(page);
            break;
        }
    }
}
