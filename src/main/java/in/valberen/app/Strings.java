package in.valberen.app;

final class Strings {
    /**
     * String conversion turns a null str into "null" followed by the number.
     */
    public static String concatInt(String str, int i) {
        return str + i;
    }
    private Strings() {}
    // appends both strings to the given builder and returns its whole content
    public static String appendPair(StringBuilder builder, String str, String str2) {
        // Earlier content stays in front, and the appended text remains in the caller's builder.
        builder.append(str);
        builder.append(str2);
        return builder.toString();
    }
}
