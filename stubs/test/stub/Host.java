/*
 * The host's part for the launcher and the tests: what a phone and the shop's servers give the app here.
 * up() installs the AndroidKeyStore and media store stand-ins and starts the site stand-in server.
 */
package stub;

public final class Host {
    public static void up() throws Exception {
        KeyStoreStandIn.install();
        org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        SiteServer.start();
    }
}
