/*
 * Callback for a list page. Either it fills the page from a loaded JSON result, or it applies a
 * value picked for the filter. The same kind number selects different handlers in ok and pick, so
 * each instance serves one role. For example, kind 5 used as an ok callback calls fillBills, and
 * kind 4 used as a picker calls pickBillGst. The page and filter array are passed through by
 * reference to every handler, so a fill and a pick built over the same pair act on the same
 * objects.
 */
package in.valberen.app;

import org.json.JSONObject;

public final class AdminPickOk68 implements Adm.Ok, Adm.Pick {
    public final int kind;
    public final Adm.ListPage page;
    public final String[] filter;

    public AdminPickOk68(Adm.ListPage page, String[] filter, int kind) {
        this.kind = kind;
        this.page = page;
        this.filter = filter;
    }

    /**
     * Stores the same fields as the constructor above with the parameters swapped, so both
     * signatures produce identical behavior.
     */
    public AdminPickOk68(String[] filter, Adm.ListPage page, int kind) {
        this.kind = kind;
        this.filter = filter;
        this.page = page;
    }

    @Override
    public void ok(JSONObject json) {
        // Ok handles kinds 0, 1, 5, 7, 8 and 11 explicitly, and all others go to fillRepairs. This
        // includes pick-only kinds such as 2.
        switch (kind) {
        case 0:
            Adm.fillParties(page, filter, json);
            break;
        case 1:
            Adm.fillItems(page, filter, json);
            break;
        case 5:
            Adm.fillBills(page, filter, json);
            break;
        case 7:
            Adm.fillCashBook(page, filter, json);
            break;
        case 8:
            Rep.fillPartyTrial(page, filter, json);
            break;
        case 11:
            Rep.fillSerials(page, filter, json);
            break;
        default:
            Rep.fillRepairs(page, filter, json);
            break;
        }
    }

    @Override
    public void pick(String value) {
        // Pick handles kinds 2, 3, 4, 6, 9 and 10 explicitly. All others, including ok kinds like
        // 0 or 11, go to pickRepairStatus. Unlike ok, pick passes filter before page.
        switch (kind) {
        case 2:
            Adm.pickPartyKind(filter, page, value);
            break;
        case 3:
            Adm.pickCategory(filter, page, value);
            break;
        case 4:
            Adm.pickBillGst(filter, page, value);
            break;
        case 6:
            Adm.pickCashMode(filter, page, value);
            break;
        case 9:
            Rep.pickPartyTrialKind(filter, page, value);
            break;
        case 10:
            Rep.pickSerialStatus(filter, page, value);
            break;
        default:
            Rep.pickRepairStatus(filter, page, value);
            break;
        }
    }
}
