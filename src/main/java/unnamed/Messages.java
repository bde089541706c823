/*
 * Loads a count-prefixed list of UTF strings from a stream into a shared array and serves them by
 * index, filling %U placeholders on request. load must run before get or format, because both read
 * the array it creates.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Localized strings loaded from a data stream. SOUND_IDS holds the same numeric values that Unit
 * passes to SoundPlayer.play.
 */
public final class Messages {

    public static final int[] SOUND_IDS = {
            131073, 131074, 131076, 131075,
            131077, 131078, 131079 };

    public static String[] messages;
    public static String[] LANGUAGE_NAMES = {
            "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL", "PORTUGUÊS"};

    public static void load(DataInputStream stream) throws Exception {
        messages = new String[stream.readInt()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = stream.readUTF();
        }
    }

    public static String get(int index) {
        // A null entry reads as an empty string; an index outside the array still throws.
        if (Messages.messages[index] == null) return "";
        return Messages.messages[index];
    }

    public static String format(int index, String[] args) {
        String base = get(index);
        for (int i = 0; i < args.length; i++) {
            // Each pass replaces only the first remaining %U, so arguments fill tokens left to
            // right: "%U of %U" with {"3","5"} becomes "3 of 5".
            base = replaceToken(base, "%U", args[i]);
        }
        return base;
    }

    private static String replaceToken(String base, String token, String replacement) {
        int index = base.indexOf(token);
        String out;
        if (index != -1) out = base.substring(0, index) +
                replacement + base.substring(index + token.length());
        else out = base;
        return out;
    }
}
