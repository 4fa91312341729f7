/*
 * Runs the CS3 client end to end against stubs/Cs3StandIn.java, which is started once as a
 * separate Java process; a reader thread collects its output lines in a queue. Setup waits for the
 * READY line that carries the stub's CAN and HTTP ports. It then points railkernel.home at a
 * temporary directory, writes the CS3 settings there and builds the station through
 * CommandStationFactory. All tests share that one station and process, and teardown shuts both
 * down and restores the home property. A test either checks imported data, or sends a command and
 * uses awaitLine to wait for the line the stub prints, or feeds the stub input through tell.
 */
package app.cs3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import a.a.d.CommandStation;
import a.a.d.CommandStationAccessoryEvent;
import a.a.d.CommandStationBoosterStatus;
import a.a.d.CommandStationFactory;
import a.a.d.CommandStationFeedbackDefinition;
import a.a.d.CommandStationFeedbackEvent;
import a.a.l.AccessoryProtocol;
import a.a.l.Locomotive;
import app.cs3.client.Cs3Client;
import app.home.LocaleManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The CS3 client, through the command station factory, against stubs/Cs3StandIn.java run as a process. */
class Cs3StandInClientTest {

    @TempDir
    static Path home;

    private static Process standIn;
    private static Writer standInInput;
    /**
     * Filled by the reader thread and drained by awaitLine, which throws away the lines it skips.
     */
    private static final BlockingQueue<String> standInOutput = new LinkedBlockingQueue<>();
    private static CommandStation station;
    /**
     * The railkernel.home value from before setup, put back in stopStandIn; null means the
     * property was unset.
     */
    private static String previousHome;

    @BeforeAll
    static void startStandInAndConnect() throws Exception {
        // Uses the java launcher of the JVM that runs the tests, so the stub runs as a single-file
        // source program on the same Java.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The working directory is the project directory, so the relative path
        // stubs/Cs3StandIn.java resolves. The ports in use are read back from the READY line, and
        // error output is merged in, so it also reaches the queue.
        standIn = new ProcessBuilder(java, "stubs/Cs3StandIn.java", "0", "0")
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .start();
        standInInput = new OutputStreamWriter(standIn.getOutputStream(), StandardCharsets.UTF_8);
        // Reads the stub's output continuously, so awaitLine can poll for lines and the process
        // never stalls on a full pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))) {
                in.lines().forEach(standInOutput::add);
            } catch (Exception ignored) {
                // the stand-in has ended
            }
        });
        // A daemon thread, so a stub that never ends does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Splitting on space or '=' turns "READY can=P1 http=P2" into READY, can, P1, http, P2,
        // which puts the ports at indices 2 and 4.
        String[] ready = awaitLine("READY").split("[ =]");   // READY can=<port> http=<port>
        int canPort = Integer.parseInt(ready[2]);
        int httpPort = Integer.parseInt(ready[4]);

        // LocaleManager reads its settings under railkernel.home, so the tests write theirs into
        // the temporary directory and leave the usual settings untouched.
        previousHome = System.getProperty("railkernel.home");
        System.setProperty("railkernel.home", home.toString());
        // The config directory must exist before settings are written there.
        Files.createDirectories(home.resolve("config"));
        LocaleManager settings = LocaleManager.getInstance();
        // Reloads the singleton from the new home before anything is set.
        settings.refresh();
        settings.setStationType("CS3");
        settings.setCs3Host("127.0.0.1");
        settings.setCs3Port(canPort);
        settings.setProperty(Cs3Client.KEY_HTTP_PORT, String.valueOf(httpPort));
        settings.setProperty("cs3.geraet", "/config/geraet.vrs");
        settings.setProperty("cs3.locomotive", "/config/lokomotive.cs2");
        settings.setProperty("cs3.accesories", "/config/magnetartikel.cs2");
        // No direct modules, one s88 link module on bus 0 and none on buses 1 to 3; that single
        // module of 16 contacts gives the 16 feedback definitions checked below.
        settings.setProperty("cs3.feedback.direct.modules", "0");
        settings.setProperty("cs3.feedback.s88link.bus0.modules", "1");
        for (int bus = 1; bus <= 3; bus++) {
            settings.setProperty("cs3.feedback.s88link.bus" + bus + ".modules", "0");
        }
        // Refreshes again after writing, so the factory reads the settings as they are stored.
        settings.refresh();

        // With station type CS3, the factory builds the CS3 client that the class comment
        // describes.
        station = CommandStationFactory.createFromConfig();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // Null when setup failed before the factory ran.
        if (station != null) {
            station.shutdown();
        }
        if (standIn != null) {
            standIn.destroy();
            // Waits at most 5 seconds for the stub to end.
            standIn.waitFor(5, TimeUnit.SECONDS);
        }
        if (previousHome == null) {
            System.clearProperty("railkernel.home");
        } else {
            System.setProperty("railkernel.home", previousHome);
        }
        // Reloads the singleton so later test classes do not see the temporary home.
        LocaleManager.getInstance().refresh();
    }

    @Test
    void importsLocomotivesAccessoriesAndContactsFromTheStandIn() {
        // The counts and values below are the data the stub serves.
        List<Locomotive> locomotives = station.getImportedLocomotives();
        assertEquals(3, locomotives.size());
        Locomotive first = locomotives.get(0);
        assertEquals("BR 86 1", first.getName());
        assertEquals(0x4006, first.getUid());
        assertEquals(6, first.getAddress());
        assertEquals("MFX", first.getProtocol());
        assertEquals(4, first.getFunctions().size());   // F3 has no type and is left out
        // With F3 left out, the fourth function in the list is F4.
        assertEquals(4, first.getFunctions().get(3).getNumber());

        assertEquals(4, station.getImportedAccessories().size());
        // Only the third of the four accessories is DCC; the summary test counts the other three
        // as MOTOROLA.
        assertEquals(AccessoryProtocol.DCC, station.getImportedAccessories().get(2).getProtocol());
        assertEquals(16, station.getCommandStationFeedbackDefinitions().size());
    }

    @Test
    void contactTypedIntoTheStandInReachesTheFeedbackListener() throws Exception {
        BlockingQueue<CommandStationFeedbackEvent> events = new LinkedBlockingQueue<>();
        // Listeners are added in each test and stay registered, because the station is shared.
        station.addFeedbackStateListener(events::add);

        // Typed into the stub's input: an s88 report for module 1, contact 3, occupied.
        tell("s88 1 3 1");

        CommandStationFeedbackEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        assertTrue(event.isS88() && event.isOccupied());
        assertEquals(1, event.getModule());
        assertEquals(3, event.getContact());
        // Contact 3 of module 1 is the third definition, at index 2, and its state follows the
        // event.
        CommandStationFeedbackDefinition third = station.getCommandStationFeedbackDefinitions().get(2);
        assertEquals("S88 3", third.getName());
        assertEquals(Boolean.TRUE, third.getOccupied());
    }

    @Test
    void accessoryCommandIsSeenByTheStandInAndReported() throws Exception {
        BlockingQueue<CommandStationAccessoryEvent> events = new LinkedBlockingQueue<>();
        station.addAccessoryListener(events::add);
        // MM address 5 gives 0x3000 + 4 = 0x3004, the uid the stub prints below.
        Integer uid = station.calculateCs3Uid(5, AccessoryProtocol.MM);

        station.pulseAccessory(uid, 1, 1, 0, 20);

        // awaitLine skips earlier output, such as lines caused by other tests.
        awaitLine("ACCESSORY uid=0x00003004 position=1 power=1 time=20");
        CommandStationAccessoryEvent event;
        do {   // events of accessories switched by other tests are skipped
            event = events.poll(10, TimeUnit.SECONDS);
        } while (event != null && event.getAccessoryUid() != uid);
        assertNotNull(event);
        assertEquals(0x3004, event.getAccessoryUid());
    }

    @Test
    void accessoryUidsFollowTheTrackFormatRanges() {
        // MM uids start at 0x3000 and DCC uids at 0x3800, each offset by address - 1; MFX has no
        // accessory uid and gives null.
        assertEquals(0x3000, station.calculateCs3Uid(1, AccessoryProtocol.MM));
        assertEquals(0x3800 + 9, station.calculateCs3Uid(10, AccessoryProtocol.DCC));
        assertNull(station.calculateCs3Uid(1, AccessoryProtocol.MFX));
    }

    @Test
    void goAndStopSwitchTheStandInsTrackPower() throws Exception {
        station.go();
        awaitLine("POWER GO");
        station.stop();
        awaitLine("POWER STOP");
    }

    @Test
    void locomotiveSpeedReachesTheStandIn() throws Exception {
        // The first imported locomotive has uid 0x4006, as the import test shows.
        station.setLocomotiveSpeed(station.getImportedLocomotives().get(0), 500);
        awaitLine("LOCO uid=0x4006 speed=500");
    }

    @Test
    void turntableStepGoesToTheImportedTurntable() throws Exception {
        Integer uid = station.getDiscoveredTurntableCommandUid();
        // 0x3010 is MM address 17 under the rule above: 0x3000 + 17 - 1.
        assertEquals(0x3010, uid);

        // One step shows up as two lines for the same uid, power on and then power off.
        station.pulseTurntableStep(uid, true);

        awaitLine("ACCESSORY uid=0x00003010 position=1 power=1");
        awaitLine("ACCESSORY uid=0x00003010 position=1 power=0");
    }

    @Test
    void boosterStatusIsReadAndTheSummariesAreLogged() throws Exception {
        // The boosters arrive asynchronously, so the test polls until the list fills.
        await(() -> !station.getBoosters().isEmpty());
        assertEquals(0x426F0001, station.getBoosters().get(0).getUid());
        assertEquals("Booster", station.getBoosters().get(0).getDisplayName());

        station.requestBoosterStatusRefresh();
        // Waits for four status channels; the fourth, at index 3, reports channel 4.
        await(() -> station.getBoosterStatusSnapshot().size() == 4);
        CommandStationBoosterStatus temperature = station.getBoosterStatusSnapshot().get(3);
        assertEquals(4, temperature.getChannel());

        // The appender must be in place before the summary is logged.
        StringWriter log = captureClientLog();
        station.logImportedAccessorySummary();
        assertTrue(log.toString().contains("imported accessories: 4 by protocol {DCC=1, MOTOROLA=3}"), log.toString());
    }

    /**
     * Adds a logger for Cs3Client at INFO that writes bare messages ("%m%n") to a StringWriter.
     * Additivity is off, so these messages go only to this appender and not to the parent loggers
     * as well.
     */
    private static StringWriter captureClientLog() {
        StringWriter writer = new StringWriter();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        WriterAppender appender = WriterAppender.newBuilder()
                .setName("cs3-test")
                .setTarget(writer)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build())
                .build();
        // The appender has to be started before it accepts events.
        appender.start();
        LoggerConfig loggerConfig = new LoggerConfig(Cs3Client.class.getName(), Level.INFO, false);
        loggerConfig.addAppender(appender, Level.INFO, null);
        context.getConfiguration().addLogger(Cs3Client.class.getName(), loggerConfig);
        // Makes the existing loggers pick up the changed configuration.
        context.updateLoggers();
        return writer;
    }

    private static void tell(String line) throws Exception {
        // The newline ends the line the stub reads, and flush is needed because the writer
        // buffers.
        standInInput.write(line + "\n");
        standInInput.flush();
    }

    /**
     * Returns the first queued line that starts with start, within 30 seconds, polling every 500
     * ms. Lines that do not match are discarded, so each awaited line must come after the previous
     * one. fail throws, so the return after the loop never yields a value.
     */
    private static String awaitLine(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            String line = standInOutput.poll(500, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(start)) {
                return line;
            }
        }
        return fail("stand-in never printed: " + start);
    }

    /**
     * Checks condition every 50 ms and fails once 10 seconds have passed without it holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(50);
        }
    }
}
