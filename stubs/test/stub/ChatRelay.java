/* The chat-sync relay of the site stand-in (https://chatsync.example/api/chat-sync.php). */
package stub;

final class ChatRelay {
    static void register() { }
}
