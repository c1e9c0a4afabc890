package in.valberen.app;

import org.json.JSONObject;

/**
 * Both constructors produce the same state. They differ only in parameter order.
 */
public final class AdminPickOk68 implements Adm.Ok, Adm.Pick {
    public final int kind;
    public final Adm.ListPage page;
    public final String[] names;

    public AdminPickOk68(Adm.ListPage page, String[] names, int kind) {
        this.kind = kind;
        this.page = page;
        this.names = names;
    }

    public AdminPickOk68(String[] names, Adm.ListPage page, int kind) {
        this.kind = kind;
        this.names = names;
        this.page = page;
    }

    @Override
    public void ok(JSONObject json) {
        // Ok handles kinds 0, 1, 5, 7, 8 and 11 explicitly, and all others go to onListOk12. This
        // includes pick-only kinds such as 2.
        switch (kind) {
        case 0:
            Adm.onListOk0(page, names, json);
            break;
        case 1:
            Adm.onListOk1(page, names, json);
            break;
        case 5:
            Adm.onListOk5(page, names, json);
            break;
        case 7:
            Adm.onListOk7(page, names, json);
            break;
        case 8:
            Rep.onListOk8(page, names, json);
            break;
        case 11:
            Rep.onListOk11(page, names, json);
            break;
        default:
            Rep.onListOk12(page, names, json);
            break;
        }
    }

    @Override
    public void pick(String value) {
        // Pick handles kinds 2, 3, 4, 6, 9 and 10 explicitly. All others, including ok kinds like
        // 0 or 11, go to onListPick11. Unlike ok, pick passes names before page.
        switch (kind) {
        case 2:
            Adm.onListPick2(names, page, value);
            break;
        case 3:
            Adm.onListPick3(names, page, value);
            break;
        case 4:
            Adm.onListPick4(names, page, value);
            break;
        case 6:
            Adm.onListPick6(names, page, value);
            break;
        case 9:
            Rep.onListPick9(names, page, value);
            break;
        case 10:
            Rep.onListPick10(names, page, value);
            break;
        default:
            Rep.onListPick11(names, page, value);
            break;
        }
    }
}
