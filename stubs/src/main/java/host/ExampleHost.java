// The example host's start: starts the server and client with the mod, lets the player join, then runs a script
// from standard input, one step a line.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Host host = null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String step = line.trim();
            if (step.isEmpty() || step.startsWith("#")) {
                continue;
            }
            System.out.println("> " + step);
            String[] words = step.split("\\s+");
            if (host == null) {
                host = Host.start(words[0].equals("seed") ? Long.parseLong(words[1]) : 0L);
                if (words[0].equals("seed")) {
                    continue;
                }
            }
            try {
                run(host, step, words);
            } catch (RuntimeException e) {
                Out.line("error " + step + ": " + e);
            }
        }
        if (host != null) {
            host.stop();
        }
    }

    private static void run(Host host, String step, String[] words) {
        switch (words[0]) {
            case "tp" -> host.teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    words.length > 4 ? Float.parseFloat(words[4]) : host.player.m_146908_(),
                    words.length > 5 ? Float.parseFloat(words[5]) : host.player.m_146909_());
            case "look" -> host.teleport(host.player.m_20185_(), host.player.m_20186_(), host.player.m_20189_(),
                    Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            case "time" -> host.level.setDayTime(Long.parseLong(words[1]));
            case "tick" -> host.tick(Integer.parseInt(words[1]));
            case "frame" -> host.frame();
            case "title" -> host.title();
            case "login" -> host.login();
            case "logout" -> host.logout();
            case "fill" -> host.fill(at(words, 1), at(words, 4), rest(words, 7));
            case "setblock" -> host.setBlock(at(words, 1), rest(words, 4));
            case "put" -> host.put(at(words, 1), words[4], words.length > 5 ? Integer.parseInt(words[5]) : 1);
            case "use" -> host.use(at(words, 1));
            case "gamemode" -> host.gameMode(GameType.valueOf(words[1].toUpperCase(Locale.ROOT)));
            case "seed" -> Out.line("error seed comes before anything else");
            default -> {
                if (step.startsWith("/")) {
                    host.command(step);
                } else {
                    Out.line("error Unknown step: " + step);
                }
            }
        }
    }

    private static BlockPos at(String[] words, int first) {
        return new BlockPos(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    /** The words from first on, joined: a block state may have spaces after its commas. */
    private static String rest(String[] words, int first) {
        return String.join("", Arrays.copyOfRange(words, first, words.length));
    }
}
