/* The AI answers of the site stand-in (https://shop.example/api/shop/ai): a plain stand-in of a model. */
package stub;

final class AiModel {
    static void register() { }
}
