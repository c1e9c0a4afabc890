/*
 * Runnable that passes a single stored string to one of three Adm handlers, chosen by kind, when
 * run.
 */
package in.valberen.app;

public final class StringRunnable implements Runnable {
    public final int kind;
    public final String value;

    public StringRunnable(String value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Adm.runStringKind0(this.value);
                return;
            case 1:
                Adm.runStringKind1(this.value);
                return;
            // Every kind other than 0 and 1, negative values included, uses runStringOtherKind.
            default:
                Adm.runStringOtherKind(this.value);
                return;
        }
    }
}
