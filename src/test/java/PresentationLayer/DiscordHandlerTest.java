package PresentationLayer;

import DataLayer.TestDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the bot's main against the Discord stand-in in stubs/ and the local MariaDB.
 */
public class DiscordHandlerTest {

    private static Process standIn;

    @AfterAll
    public static void stopStandIn() {
        if (standIn != null) {
            standIn.destroy();
        }
    }

    @Test
    public void botLearnsFromOpenChannelsAndRepliesWithAStoredSentence() throws Exception {
        String keystore = "target/test-discord-standin.p12";
        new File(keystore).delete();
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstandin.proxyPort=18444",
                "-Dstandin.gatewayPort=18091", "-Dstandin.keystore=" + keystore, "stubs/discord/DiscordStandIn.java")
                .redirectErrorStream(true).start();
        BlockingQueue<String> output = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(output::add));
        reader.setDaemon(true);
        reader.start();
        awaitLine(output, "[stand-in] Discord stand-in", 120);

        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "18444");
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        TestDatabase.clear();
        DiscordHandler.main(new String[0]);

        PrintWriter console = new PrintWriter(standIn.getOutputStream(), true, StandardCharsets.UTF_8);
        console.println("random this sentence should never be stored anywhere");
        console.println("general I really like the new map that they added yesterday");
        List<String> stored = TestDatabase.await("SELECT Strings FROM Sentences", 1, 120);
        assertEquals(List.of("I really like the new map that they added yesterday"), stored);

        console.println("minor-test @bot what do you think about the map");
        String reply = awaitLine(output, "#minor-test bot: ", 300);
        assertTrue(stored.contains(reply.substring("#minor-test bot: ".length())), reply);

        // A direct message is in no channel category, but a mention there still gets a reply.
        console.println("dm @bot what do you think about the map");
        reply = awaitLine(output, "#dm bot: ", 120);
        assertTrue(stored.contains(reply.substring("#dm bot: ".length())), reply);
    }

    private static String awaitLine(BlockingQueue<String> output, String prefix, long timeoutSeconds) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutSeconds * 1000;
        String line;
        while ((line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("no line starting with " + prefix);
    }
}
