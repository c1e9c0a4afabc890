/*
 * Runnable that defers a call to Adm.runListPage, passing the stored page, text and flag unchanged
 * when run.
 */
package in.valberen.app;

public final class ListPageRunnable implements Runnable {
    public final Adm.ListPage page;
    public final String text;
    public final boolean flag;

    public ListPageRunnable(Adm.ListPage page, String text, boolean flag) {
        this.page = page;
        this.text = text;
        this.flag = flag;
    }

    @Override
    public final void run() {
        Adm.runListPage(this.page, this.text, this.flag);
    }
}
