/*
 * Tests EsuConnection against stubs/EcosStandIn.java, which runs once as a process, and against
 * plain ServerSockets set up inside two of the tests. The stub's first output line gives its port,
 * and a daemon thread then reads and drops the rest of its output. The shared tests cover a reply
 * with data lines, an event arriving before a reply, and an error status. The socket tests cover
 * reconnecting after the station closes the connection and a reply that never comes.
 */
package app.esu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EsuConnection against the ECoS stand-in (stubs/EcosStandIn.java), started as a process on a port it binds itself. */
class EsuConnectionTest {

    private static Process standIn;
    private static int port;

    @BeforeAll
    static void startStandIn() throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // With the 0 argument the stub binds a port itself and reports it in its first line.
        standIn = new ProcessBuilder(java, "stubs/EcosStandIn.java", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        String first = out.readLine();
        // Setup fails at once if the stub printed nothing, or printed something else first.
        if (first == null || !first.contains("listening")) {
            throw new IOException("ECoS stand-in did not start: " + first);
        }
        // The port is the text after the last ':' of that line.
        port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        // Keeps reading so the stub never blocks on a full pipe; the lines are dropped.
        Thread drain = new Thread(() -> {
            try {
                out.lines().forEach(line -> { });
            } catch (UncheckedIOException ended) {
                // the stand-in has been stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    @AfterAll
    static void stopStandIn() throws InterruptedException {
        standIn.destroy();
        standIn.waitFor(5, TimeUnit.SECONDS);
    }

    @Test
    void connectsOnDemandAndReturnsTheReply() throws IOException {
        // There is no connect call, because sendCommand opens the connection itself. The last
        // argument is the reply timeout, which the last test shortens to 200.
        try (EsuConnection connection = new EsuConnection("127.0.0.1", port, 3000)) {
            EsuResponse r = connection.sendCommand("get(1000, addr, protocol)");

            assertEquals("get(1000, addr, protocol)", r.getCommand());
            assertEquals(0, r.getStatusCode());
            assertEquals(List.of("1000 addr[714]", "1000 protocol[DCC28]"), r.getDataLines());
        }
    }

    @Test
    void eventArrivingWhileCommandWaitsGoesToHandlerAndListeners() throws IOException {
        List<EsuEvent> events = new CopyOnWriteArrayList<>();
        try (EsuConnection connection = new EsuConnection("127.0.0.1", port, 3000)) {
            connection.setEventHandler(events::add);
            connection.addListener(events::add);
            // Asks to view object 1, after which the stub sends events for it.
            connection.sendCommand("request(1,view)");

            // the stand-in sends <EVENT 1> just before the reply to set(1,stop)
            EsuResponse r = connection.sendCommand("set(1,stop)");

            assertEquals("set(1,stop)", r.getCommand());
            assertEquals(List.of(), r.getDataLines());
            // The one event is delivered twice, once to the handler and once to the listener, and
            // both add to the same list.
            assertEquals(2, events.size());
            assertEquals(1, events.get(0).getObjectId());
            assertEquals(List.of("1 status[STOP]"), events.get(0).getDataLines());
            // Sets object 1 back to go, because the stub process is shared with the other tests.
            connection.sendCommand("set(1,go)");
        }
    }

    @Test
    void failureCodeAndTextAreReturned() throws IOException {
        try (EsuConnection connection = new EsuConnection("127.0.0.1", port, 3000)) {
            EsuResponse r = connection.sendCommand("set(1000,speedstep[5])");

            assertFalse(r.isSuccess());
            assertEquals(25, r.getStatusCode());
            assertEquals("NERROR_NOCONTROL", r.getStatusText());
        }
    }

    @Test
    void connectionClosedByTheStationIsOpenedAgainAndAStaleReplyIsSkipped() throws Exception {
        // A bare loopback server with a backlog of 1 acts as the station here.
        try (ServerSocket station = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             EsuConnection connection = new EsuConnection("127.0.0.1", station.getLocalPort(), 3000)) {
            connection.connect();
            // Accepting and closing at once makes the station end the connection.
            station.accept().close();
            // Waits up to 100 × 20 ms = 2 seconds for the connection to notice the close.
            for (int i = 0; i < 100 && connection.isConnected(); i++) {
                Thread.sleep(20);
            }
            assertFalse(connection.isConnected());
            // Answers the reconnect. After reading the command, it first sends a reply for
            // get(1,info), which matches no pending command, and then the real reply.
            Thread answer = new Thread(() -> {
                try (Socket s = station.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                    in.readLine();
                    s.getOutputStream().write(("<REPLY get(1,info)>\n<END 0 (OK)>\n"
                            + "<REPLY get(1,status)>\n1 status[GO]\n<END 0 (OK)>\n").getBytes());
                    in.readLine();   // until the client closes
                } catch (IOException ignored) {
                    // the test has ended
                }
            });
            answer.setDaemon(true);
            answer.start();

            // The stale reply is skipped, and the data of the matching reply is returned.
            assertEquals(List.of("1 status[GO]"), connection.sendCommand("get(1,status)").getDataLines());
        }
    }

    @Test
    void missingReplyThrowsAfterTimeout() throws IOException {
        // A timeout of 200 keeps the test short.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             EsuConnection connection = new EsuConnection("127.0.0.1", silent.getLocalPort(), 200)) {
            connection.connect();
            // The connection is accepted but never answered, so the command times out with an
            // IOException.
            try (Socket accepted = silent.accept()) {
                assertThrows(IOException.class, () -> connection.sendCommand("get(1,status)"));
            }
        }
    }
}
