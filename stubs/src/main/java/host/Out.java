// The example host's output: one line per effect a player would notice, on standard output; tests read the same lines.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();

    private Out() {
    }

    public static void line(String text) {
        LINES.add(text);
        System.out.println(text);
    }

    /** The lines printed since the last call, which clears them. */
    public static List<String> take() {
        List<String> taken = List.copyOf(LINES);
        LINES.clear();
        return taken;
    }

    public static String num(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
