/*
 * Declares an empty abstract class in this package, with no members and no behavior.
 */
package in.valberen.app;

public abstract /* synthetic */ class Updater$$ExternalSyntheticApiModelOutline1 {
}
