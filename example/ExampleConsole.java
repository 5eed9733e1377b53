// The example: boots the stand-in host with the mod, joins one player and plays one action per stdin line.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;

import host.GameHost;

public final class ExampleConsole {
    private ExampleConsole() {
    }

    public static void main(String[] args) throws IOException {
        GameHost host = GameHost.boot(Path.of(args.length > 0 ? args[0] : "."));
        host.onMessage(message -> System.out.println((message.actionBar() ? "[action bar] " : "[chat] ") + message.text()));
        host.joinPlayer("Dev");

        Map<String, Consumer<String>> actions = new LinkedHashMap<>();
        actions.put("tick", argument -> host.tick(argument.isBlank() ? 1 : Integer.parseInt(argument.trim())));
        actions.put("profile", argument -> {
            var profile = ClientAdventureData.profile();
            System.out.println("rank " + profile.rank().displayName() + ", XP " + profile.adventureXp() + "/" + profile.nextRankXp()
                    + ", board " + profile.boardContracts().size() + ", active " + profile.activeContractEntries().size()
                    + ", market offers " + profile.marketOffers().size());
        });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Actions: " + String.join(", ", actions.keySet()) + ", quit");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String argument = space < 0 ? "" : line.substring(space + 1);
            Consumer<String> action = actions.get(name);
            if (action == null) {
                System.out.println("Unknown action: " + name);
                continue;
            }
            try {
                action.accept(argument);
                System.out.println("> done: " + line);
            } catch (RuntimeException exception) {
                System.out.println("> failed: " + line + ": " + exception);
            }
        }
        host.stop();
    }
}
