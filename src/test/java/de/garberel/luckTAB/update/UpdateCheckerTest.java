/*
 * Tests UpdateChecker's static and pure helpers on inline JSON shaped like Modrinth version lists:
 * version comparison, the types accepted for an installed version, and the pick of the newest
 * version. The last test boots the plugin and calls the private report method through reflection.
 * It then checks that a reported newer version is kept and that only an operator who joins
 * afterwards is told about it.
 */
package de.garberel.luckTAB.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import de.garberel.luckTAB.OnServer;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The update check: the version pick among Modrinth versions and the OP notice; nothing reaches the internet. */
class UpdateCheckerTest extends OnServer {

    private static JsonArray versions(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    @Test
    void newestPicksTheHighestAcceptedVersion() {
        JsonArray list = versions("""
                [{"version_number": "3.0.9", "version_type": "release"},
                 {"version_number": "3.0.10", "version_type": "release"},
                 {"version_number": "3.2.0", "version_type": "beta"},
                 {"version_number": "3.1.0"}]""");
        // Numbers compare part by part, an entry without a type counts as a release.
        assertEquals("3.1.0", new UpdateChecker("3.0.0", Logger.getAnonymousLogger()).newest(list));
        // An installed beta accepts betas too.
        assertEquals("3.2.0", new UpdateChecker("3.0.0-BETA", Logger.getAnonymousLogger()).newest(list));
        // A release install does not accept the alpha type. The only entry is therefore skipped
        // even though 9.0 is higher, and newest gives null.
        assertNull(new UpdateChecker("3.0.0", Logger.getAnonymousLogger())
                .newest(versions("[{\"version_number\": \"9.0\", \"version_type\": \"alpha\"}]")));
    }

    @Test
    void acceptedTypesFollowTheInstalledVersion() {
        // The suffix is matched without case, and each less stable suffix widens the set: beta
        // adds betas, and alpha adds both betas and alphas.
        assertEquals(Set.of("release"), UpdateChecker.acceptedTypes("3.0.0"));
        assertEquals(Set.of("release", "beta"), UpdateChecker.acceptedTypes("3.0.0-beta"));
        assertEquals(Set.of("release", "beta", "alpha"), UpdateChecker.acceptedTypes("3.0.0-ALPHA"));
    }

    @Test
    void compareIgnoresPrefixAndSuffixAndMissingParts() {
        // The v prefix and -RELEASE suffix are dropped, and the third parts compare as numbers: 18
        // is greater than 9.
        assertTrue(UpdateChecker.compare("v5.0.18-RELEASE", "5.0.9") > 0);
        // A missing third part counts as 0, and -BETA is ignored, so 5.0 equals 5.0.0.
        assertEquals(0, UpdateChecker.compare("5.0", "5.0.0-BETA"));
        // The first parts decide: 4 is less than 5, whatever follows.
        assertTrue(UpdateChecker.compare("4.9.99", "5") < 0);
    }

    @Test
    void opsAreToldOfANewerVersionOnJoin() throws Exception {
        boot(CONFIG);
        Method report = UpdateChecker.class.getDeclaredMethod("report", String.class);
        report.setAccessible(true);
        report.invoke(plugin.updateChecker(), "2.9.9");
        // 2.9.9 is not taken as available. The 3.1.0 reported next is taken, and the join message
        // below shows it.
        assertNull(plugin.updateChecker().availableVersion());
        report.invoke(plugin.updateChecker(), "3.1.0");
        StandInPlayer admin = server.join("Admin");
        admin.setOp(true);
        StandInPlayer guest = server.join("Guest");
        // Admin becomes an op only after the first join, so the notice is checked on the rejoin.
        // The guest is never an op and gets no message at all.
        server.quit(admin);
        admin = server.join("Admin");
        assertTrue(admin.messages().stream().anyMatch(m -> plain(m).equals("[LuckTAB] New version available: 3.1.0")));
        assertTrue(guest.messages().isEmpty());
    }
}
