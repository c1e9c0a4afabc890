/*
 * The host's part for the launcher and the tests: what a phone and the shop's servers give the app here.
 * up() installs the AndroidKeyStore and media store stand-ins and starts the site stand-in server;
 * freshBooks() puts the admin API's books back as in books.json after a test saved records into them.
 */
package stub;

public final class Host {
    public static void up() throws Exception {
        KeyStoreStandIn.install();
        org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        SiteServer.start();
    }

    public static void freshBooks() { AdminApi.fresh(); }
}
