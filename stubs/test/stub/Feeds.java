/* The feeds of the site stand-in: festivals and posters, the version feed and APK downloads, the warranty lookup. */
package stub;

final class Feeds {
    static void register() { }
}
