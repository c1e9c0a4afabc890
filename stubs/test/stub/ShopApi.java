/* The shop API of the site stand-in (https://shop.example/api/shop/…). */
package stub;

final class ShopApi {
    static void register() { }
}
