// The example: boots the stand-in host with the mod, joins one player and plays one action per stdin line.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;

import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import host.GameHost;
import net.minecraft.core.BlockPos;

/**
 * Holds only the static entry point and its two helpers; the private constructor below keeps it
 * from being instantiated.
 */
public final class ExampleConsole {
    private ExampleConsole() {
    }

    /** A coordinate as /tp reads it: a number, or ~ / ~N relative to the player's own. */
    private static double coordinate(String text, double own) {
        // A leading ~ adds the rest of the text to the player's own value, and ~ alone adds 0.0.
        // With own 10.5, "~" gives 10.5, "~-3" gives 7.5 and "64" gives 64.0. Malformed text
        // throws NumberFormatException, which the read loop reports as a failed action.
        return text.startsWith("~") ? own + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0.0) : Double.parseDouble(text);
    }

    public static void main(String[] args) throws IOException {
        // The first argument names the game directory; without one the current working directory
        // is used.
        Path gameDir = Path.of(args.length > 0 ? args[0] : ".");
        // FTB Quests reads its quest book from config/ftbquests/quests.json: start from the example's quest file when there is none.
        Path questFile = gameDir.resolve("config/ftbquests/quests.json");
        // The example file is found relative to the working directory, not gameDir. It is copied
        // only when no quest book exists yet, so an edited quests.json is never overwritten.
        if (Files.notExists(questFile) && Files.exists(Path.of("../example/quests.json"))) {
            Files.createDirectories(questFile.getParent());
            Files.copy(Path.of("../example/quests.json"), questFile);
        }
        GameHost host = GameHost.boot(gameDir);
        // The listeners are registered before joinPlayer, so anything the host reports during the
        // join is printed too.
        host.onMessage(message -> System.out.println((message.actionBar() ? "[action bar] " : "[chat] ") + message.text()));
        host.onCue(System.out::println);
        host.joinPlayer("Dev");

        // LinkedHashMap keeps insertion order, so the "Actions:" line lists the actions in the
        // order they are registered here. Each action gets the text after its name; the "/" action
        // gets the whole line.
        Map<String, Consumer<String>> actions = new LinkedHashMap<>();
        // A blank argument advances one tick; "tick 20" advances twenty.
        actions.put("tick", argument -> host.tick(argument.isBlank() ? 1 : Integer.parseInt(argument.trim())));
        actions.put("profile", argument -> {
            var profile = ClientAdventureData.profile();
            System.out.println("rank " + profile.rank().displayName() + ", XP " + profile.adventureXp() + "/" + profile.nextRankXp()
                    + ", board " + profile.boardContracts().size() + ", active " + profile.activeContractEntries().size()
                    + ", market offers " + profile.marketOffers().size() + " (cycle " + profile.marketCycle() + ")");
        });
        // The first token is the target; the optional second becomes a Float, and without it null
        // is passed.
        actions.put("attack", argument -> { String[] a = argument.trim().split("\\s+"); var target = host.attack(a[0], a.length > 1 ? Float.valueOf(a[1]) : null); System.out.println(target.getType().toShortString() + " " + target.getUUID() + (target.isAlive() ? " alive" : " dead")); });
        // The count defaults to 1 when only an id is given.
        actions.put("give", argument -> { String[] a = argument.trim().split("\\s+"); host.give(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1); });
        actions.put("use", argument -> { host.useItem(argument.isBlank() ? 1 : Integer.parseInt(argument.trim())); System.out.println("main hand: " + host.player().getMainHandItem()); });
        actions.put("select", argument -> { host.selectHotbarSlot(Integer.parseInt(argument.trim())); System.out.println("main hand: " + host.player().getMainHandItem()); });
        actions.put("race", argument -> host.setRace(argument.trim()));
        actions.put("awaken", argument -> host.awaken(argument.trim()));
        // Both numbers are required; with only one, a[1] throws ArrayIndexOutOfBoundsException,
        // which the loop reports as a failure.
        actions.put("ste", argument -> { String[] a = argument.trim().split("\\s+"); host.steProgress(Integer.parseInt(a[0]), Integer.parseInt(a[1])); });
        // The second token defaults to 100 when omitted.
        actions.put("learn", argument -> { String[] a = argument.trim().split("\\s+"); host.learnSkill(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 100); });
        actions.put("resets", argument -> host.setResetCounter(Integer.parseInt(argument.trim())));
        actions.put("levels", argument -> host.setExperienceLevels(Integer.parseInt(argument.trim())));
        actions.put("stats", argument -> System.out.println(host.describeStats()));
        // The token count picks the case: "break" uses the block in front with null; "break 1 2 3"
        // uses (1,2,3) with null; "break 1 2 3 x" passes "x"; "break x" uses the block in front
        // with "x". The isBlank check matters because "".split gives one empty token, which would
        // otherwise be passed as the last argument.
        actions.put("break", argument -> { String[] a = argument.isBlank() ? new String[0] : argument.trim().split("\\s+"); System.out.println(host.breakBlock(a.length >= 3 ? new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])) : host.blockInFront(), a.length % 3 == 1 ? a[a.length - 1] : null) ? "broken" : "not broken"); });
        // There are three forms: "move biome <id>", three coordinates with ~ allowed as in
        // coordinate, or one token handed to moveTo(String). In each case the resulting dimension
        // and block position are printed.
        actions.put("move", argument -> { String[] a = argument.trim().split("\\s+"); if (a[0].equals("biome")) host.moveToBiome(a[1]); else if (a.length == 3) host.moveTo(coordinate(a[0], host.player().getX()), coordinate(a[1], host.player().getY()), coordinate(a[2], host.player().getZ())); else host.moveTo(a[0]); System.out.println("at " + host.player().level().dimension().location() + " " + host.player().blockPosition()); });
        actions.put("gamemode", argument -> host.setGameMode(argument.trim()));
        // With four or more tokens the mob is spawned at the given X Y Z; otherwise host.spawn(id)
        // chooses the place.
        actions.put("spawn", argument -> { String[] a = argument.trim().split("\\s+"); var e = a.length >= 4 ? host.spawn(a[0], Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])) : host.spawn(a[0]); System.out.println(e.getName().getString() + " " + e.getUUID() + " at " + e.blockPosition()); });
        actions.put("nearby", argument -> { host.frame(); host.nearbyEntities().forEach(System.out::println); });
        actions.put("kill", argument -> { host.killPlayer(); host.respawn(); System.out.println("respawned at " + host.player().level().dimension().location() + " " + host.player().blockPosition() + ", health " + host.player().getHealth()); });
        actions.put("relog", argument -> { host.relog(); System.out.println("back at " + host.player().level().dimension().location() + " " + host.player().blockPosition()); });
        // Places a block at the three given coordinates, or in front of the player when fewer than
        // three are given, then prints "placed" or "not placed".
        actions.put("place", argument -> { String[] a = argument.trim().split("\\s+"); System.out.println(host.place(a.length >= 3 ? new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])) : host.blockInFront()) ? "placed" : "not placed"); });
        actions.put("explode", argument -> System.out.println("a creeper explodes in front of you: " + host.creeperBlast() + " blocks destroyed"));
        // Keeps the received payloads whose type id path equals the first token and prints the
        // last N of them, 3 by default. With 5 matches and N 3 this is subList(2, 5). Math.max
        // keeps the start at 0, so fewer matches than N prints them all.
        actions.put("payloads", argument -> { String[] a = argument.trim().split("\\s+"); var seen = host.payloadsReceived().stream().filter(p -> p.type().id().getPath().equals(a[0])).toList(); seen.subList(Math.max(0, seen.size() - (a.length > 1 ? Integer.parseInt(a[1]) : 3)), seen.size()).forEach(System.out::println); });
        actions.put("bossbars", argument -> host.bossBars().forEach(System.out::println));
        // Uses the first active contract whose expedition destination is ready. Adding 0.5 to X
        // and Z puts the player at the centre of the target block. With no such contract an
        // IllegalStateException is thrown and reported as a failure.
        actions.put("follow", argument -> { var route = ClientAdventureData.profile().activeContractEntries().stream().filter(contract -> contract.expeditionDestinationReady()).findFirst().orElseThrow(() -> new IllegalStateException("No expedition route on the tracker")); host.moveTo(route.expeditionTargetX() + 0.5, route.expeditionTargetY(), route.expeditionTargetZ() + 0.5); System.out.println("walked to the expedition destination " + host.player().blockPosition()); });
        actions.put("key", argument -> host.pressKey(argument.trim()));
        actions.put("screen", argument -> { host.frame(); System.out.print(host.describeScreen()); });
        actions.put("click", argument -> host.click(argument.trim()));
        // The argument is passed untrimmed, so inner and trailing spaces reach the typed text.
        actions.put("type", host::type);
        actions.put("hover", argument -> { host.hover(argument.trim()); System.out.print(host.describeScreen()); });
        // The scroll amount defaults to -1.0 when only a target is given.
        actions.put("scroll", argument -> { String[] a = argument.trim().split("\\s+"); host.scroll(a[0], a.length > 1 ? Double.parseDouble(a[1]) : -1.0); });
        // Both a source and a destination token are required.
        actions.put("drag", argument -> { String[] a = argument.trim().split("\\s+"); host.drag(a[0], a[1]); });
        actions.put("esc", argument -> host.pressKey("escape"));
        actions.put("leave", argument -> host.leave());
        // Lines starting with "/" are routed here with the whole line, slash included, as the
        // argument.
        actions.put("/", host::command);
        actions.put("op", argument -> host.setOperator(true));
        actions.put("deop", argument -> host.setOperator(false));
        actions.put("quests", argument -> questBook().describe(host.player()).forEach(System.out::println));
        // The quest id is read as unsigned hexadecimal, so "claim 1A2B" claims id 0x1A2B.
        actions.put("claim", argument -> System.out.println(questBook().claimReward(host.player(), Long.parseUnsignedLong(argument.trim(), 16)) ? "claimed" : "cannot claim"));

        // stdin is decoded as UTF-8 explicitly rather than with the platform charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Actions: " + String.join(", ", actions.keySet()) + ", quit");
        String line;
        // The loop ends at end of input or on "quit"; either way the host is stopped afterwards.
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            // The first space separates the action name from its argument: "give minecraft:dirt 5"
            // gives name "give" and argument "minecraft:dirt 5".
            int space = line.indexOf(' ');
            // A line starting with "/" is a chat command typed by the player.
            String name = line.startsWith("/") ? "/" : space < 0 ? line : line.substring(0, space);
            // For "/time set day" the argument is the full "/time set day", which host.command
            // receives.
            String argument = line.startsWith("/") ? line : space < 0 ? "" : line.substring(space + 1);
            Consumer<String> action = actions.get(name);
            if (action == null) {
                System.out.println("Unknown action: " + name);
                continue;
            }
            // Only RuntimeException is caught, so a bad argument or a failing host call ends that
            // one action and the next line is still read.
            try {
                action.accept(argument);
                System.out.println("> done: " + line);
            } catch (RuntimeException exception) {
                System.out.println("> failed: " + line + ": " + exception);
            }
        }
        host.stop();
    }

    private static ServerQuestFile questBook() {
        // INSTANCE is null when FTB Quests is not loaded. Checking it on each call makes "quests"
        // and "claim" fail with this message instead of a NullPointerException.
        if (ServerQuestFile.INSTANCE == null) throw new IllegalStateException("FTB Quests is not present: start with -Dhost.mods=ftbquests");
        return ServerQuestFile.INSTANCE;
    }
}
