/*
 * Starts the plug-in on the test server and runs cl validate from the console and as a player
 * holding clearlag.validate, comparing the reply lines. The first test expects a clean start and
 * no problems, then turns one number into text and expects that single problem both in the reply
 * and as a warning in the log. The second test writes many bad values in one go and checks the
 * count line exactly but the problem lines only as a set, so their order may change freely.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl validate checks config.yml against the bundled defaults. */
class ValidateCommandTest extends StandInTest {

    @Test
    void freshInstallHasNoWarningsBrokenValueWarns() throws Exception {
        // No config overrides, so validation sees config.yml exactly as installed from the bundled
        // defaults.
        start();
        // No start-up line may mention "Config validation", so the defaults raise nothing when the
        // plug-in loads; the whole log is shown if this fails.
        assertTrue(log.stream().noneMatch(line -> line.contains("Config validation")), log.toString());
        assertEquals(List.of("[ClearLag] config.yml has no problems."), console("cl validate"));
        StandInPlayer val = player("Val", false, "clearlag.validate");
        // The reply goes to Val, so it is read from the player's messages rather than from what
        // console returns.
        console("as Val cl validate");
        assertEquals(List.of("[ClearLag] config.yml has no problems."), val.messages());

        // The value is written as the text "300", so validation finds a string where the defaults
        // hold a number.
        editConfig("auto-clear.interval-seconds", "300");
        // A sender's reply frames the problems with a count line and a closing note; the problem
        // lines themselves are also logged, as checked next.
        assertEquals(List.of("[ClearLag] 1 problem(s) found in config.yml:",
                "- Path 'auto-clear.interval-seconds' has wrong format. Expected number but found string.",
                "[ClearLag] The same list was written to the console."), console("cl validate"));
        // In the log each problem follows "[ClearLag] " with a space before its dash, so the
        // console copy is indented, unlike the reply.
        assertTrue(log.contains("WARNING [ClearLag]  - Path 'auto-clear.interval-seconds' has wrong format."
                + " Expected number but found string."), log.toString());
    }

    @Test
    void eachCheckGivesItsWarning() throws Exception {
        start();
        // These edits give 11 problems: excluded-items gives two (wrong format, not a list), and
        // discord.unchecked-typo, COW, VILLAGER, the blank " " entry and sand give none.
        // Lower-case zombie is still reported as valid and sand passes, so case is ignored for
        // entity types and materials.
        editConfig("typo-at-root", 1,
                "auto-clear.intervall", 5,
                "discord.unchecked-typo", 1,
                "auto-clear.clear-items", false,
                "auto-clear.clear-entities", false,
                "auto-clear.use-exclude-lists", false,
                "auto-clear.excluded-items", "STONE",
                "auto-clear.exclusions.bypass-bred", List.of("COW", "zombie"),
                "optimizations.ai-optimization.excluded-entities", List.of("VILLAGER", "NOT_A_MOB", " "),
                "optimizations.anti-physics-abuse.block-list", List.of("sand", "NOT_A_BLOCK"),
                "anti-crash-items.action", "explode",
                "villager-optimization.enabled", true,
                "villager-optimization.activation-radius", 0);
        // The reply is the count line, the problems, and one closing line.
        List<String> lines = console("cl validate");
        assertEquals("[ClearLag] 11 problem(s) found in config.yml:", lines.get(0));
        // Only the lines between the first and the last are compared, and as a set, since their
        // order is not asserted; the count line above still pins the total at 11.
        assertEquals(Set.of(
                "- Unknown config key 'typo-at-root' (possible typo).",
                "- Unknown config key 'auto-clear.intervall' (possible typo).",
                "- Path 'auto-clear.excluded-items' has wrong format. Expected list but found string.",
                "- Path 'auto-clear.excluded-items' must be a list.",
                "- Entity type 'zombie' in 'auto-clear.exclusions.bypass-bred' is valid but not breedable.",
                "- Unknown entity type 'NOT_A_MOB' in 'optimizations.ai-optimization.excluded-entities'.",
                "- Unknown material 'NOT_A_BLOCK' in 'optimizations.anti-physics-abuse.block-list'.",
                "- anti-crash-items.action is 'explode', expected one of: strip, cancel, log-only.",
                "- villager-optimization.activation-radius must be greater than 0.",
                "- auto-clear is enabled, but both auto-clear.clear-items and auto-clear.clear-entities are false.",
                "- auto-clear.use-exclude-lists is false (whitelist mode), but both entity/item lists are empty."),
                Set.copyOf(lines.subList(1, lines.size() - 1)));
    }
}
