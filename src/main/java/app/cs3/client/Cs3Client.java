/*
 * Connects to a Central Station 3 over one TCP socket carrying fixed 13-byte CAN frames, and
 * fetches its configuration files over HTTP. Callers must run connect before initialize,
 * startMonitoring or any command, because every send needs the open output stream; shutdown undoes
 * both. Outgoing commands are built by frame or CanProtocol and written under sendLock, so frames
 * from several threads never interleave. Incoming frames are read on one daemon thread, dispatched
 * by handleFrame, and turned into device registry entries, feedback monitor events, accessory
 * listener calls or booster status readings. The imported locomotive, accessory and feedback lists
 * are replaced whole and published through volatile fields.
 */
package app.cs3.client;

import app.accessory.AccessoryEvent;
import app.accessory.AccessoryEventListener;
import app.booster.BoosterStatusChannel;
import app.can.CanMessage;
import app.can.CanMessageFactory;
import app.can.CanPacket;
import app.can.CanProtocol;
import app.can.DeviceRegistry;
import app.can.DeviceType;
import app.definition.Device;
import app.definition.ImportedAccessoryDefinition;
import app.definition.ImportedFeedbackDefinition;
import app.definition.LocomotiveDefinition;
import app.home.LocaleManager;
import feedback.BlockFeedback;
import feedback.Feedback;
import feedback.FeedbackAddressingUtil;
import feedback.FeedbackManager;
import locomotive.attribute.Cs3Protocol;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client of a Märklin Central Station 3.
 *
 * <p>Commands and events travel as 13-byte CAN frames over a TCP connection to the CS3's
 * CAN gateway (port 15731); the locomotive, accessory and device files are read over HTTP
 * from the CS3's web server (port 80, setting {@value #KEY_HTTP_PORT}). A reader thread
 * decodes incoming frames: PING and status-config replies fill the device registry,
 * S88 events go to the feedback monitor, accessory replies to the accessory listeners and
 * system status replies to the booster status snapshot.</p>
 */
public class Cs3Client {

    /**
     * Every log line of this class carries the [RK-CS3] prefix so the station's traffic can be
     * filtered.
     */
    private static final Logger log = LogManager.getLogger(Cs3Client.class);

    /** Setting: port of the CS3's web server. */
    public static final String KEY_HTTP_PORT = "cs3.http.port";
    /**
     * Used when the setting is absent, in create.
     */
    public static final int DEFAULT_HTTP_PORT = 80;

    /**
     * Every CAN frame on the TCP link has this fixed size, so the reader fills a buffer of exactly
     * this length before decoding.
     */
    private static final int FRAME_LENGTH = 13;
    /**
     * Limits how long connect waits for the TCP handshake before the IOException is thrown.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    // System sub-commands (D4 of a SYSTEM frame)
    private static final int SYSTEM_STOP = 0x00;
    /**
     * Sent as D4 by go, and recognised again in onSystemReply to log that track power came on.
     */
    private static final int SYSTEM_GO = 0x01;
    /**
     * Sub-command for a booster measurement; requestBoosterStatusRefresh sends it with a channel
     * byte, and onSystemReply reads the answer.
     */
    private static final int SYSTEM_STATUS = 0x0B;

    // S88 event command without the response bit: the state query
    private static final int FEEDBACK_QUERY = CanProtocol.FEEDBACK_EVENT & 0xFFFE;
    // Status-config data packets carry 0x0300 + packet number in the hash field
    private static final int STATUS_PACKET_HASH_BASE = 0x0300;
    // Device kenner in S88 events: 0 = the station's own inputs, otherwise a Link S88
    private static final int LINK_S88_DEVICE_ID = 1;
    /**
     * Contact index to module and contact uses this size: index 16 is module 2, contact 1.
     */
    private static final int CONTACTS_PER_MODULE = 16;
    /**
     * requestBoosterStatusRefresh asks each booster once per entry, so four channels mean four
     * frames per booster.
     */
    private static final int[] BOOSTER_CHANNELS = {1, 2, 3, 4};

    // CAN UID ranges of the track formats
    private static final int MM2_ACCESSORY_BASE = 0x3000;
    /**
     * calculateCs3Uid adds address - 1 to these bases, so address 1 maps to the base itself.
     */
    private static final int DCC_ACCESSORY_BASE = 0x3800;
    /**
     * Locomotive bases are added to the address without subtracting one, unlike the accessory
     * bases; see locomotiveUid.
     */
    private static final int MFX_LOCOMOTIVE_BASE = 0x4000;
    /**
     * An address on any protocol other than MFX or DCC is sent as the address itself, with no
     * base.
     */
    private static final int DCC_LOCOMOTIVE_BASE = 0xC000;

    /**
     * Immutable connection target, fixed at construction; create trims the host.
     */
    private final String host;
    private final int port;
    private final int httpPort;

    /**
     * Written by the reader thread as PING and status-config replies arrive; getBoosters and
     * onStatusConfig lock on it while they iterate or add fragments.
     */
    private final DeviceRegistry deviceRegistry = new DeviceRegistry();
    /**
     * Receives each decoded S88 event from the reader thread; callers subscribe through
     * getFeedbackMonitor.
     */
    private final FeedbackManager feedbackMonitor = new FeedbackManager();
    /**
     * A copy-on-write list lets the reader thread iterate while listeners are added or removed
     * from other threads.
     */
    private final List<AccessoryEventListener> accessoryListeners = new CopyOnWriteArrayList<>();
    /**
     * Touched only by the reader thread, so it needs no lock; the TreeMap keeps fragments sorted
     * by packet number for onStatusConfig.
     */
    private final Map<Integer, byte[]> pendingStatusPackets = new TreeMap<>();
    /**
     * Keyed by uid:channel so a newer reading replaces the older one; all access locks on the map
     * itself.
     */
    private final Map<String, BoosterStatusChannel> boosterStatus = new LinkedHashMap<>();
    /**
     * Guards socket and output, and serializes writes so two frames are never mixed on the stream.
     */
    private final Object sendLock = new Object();

    /**
     * Each import replaces its list whole with an immutable copy; readers see either the old or
     * the new list, never a partial one.
     */
    private volatile List<LocomotiveDefinition> importedLocomotives = List.of();
    private volatile List<ImportedAccessoryDefinition> importedAccessories = List.of();
    private volatile List<ImportedFeedbackDefinition> feedbackDefinitions = List.of();

    /**
     * Set by connect and cleared by shutdown; read and written only under sendLock.
     */
    private Socket socket;
    private OutputStream output;
    private Thread reader;
    /**
     * Volatile so the reader loop sees shutdown's false; it also tells readFrames whether an
     * IOException is an expected close or a lost connection.
     */
    private volatile boolean running;

    /**
     * Private so a client is always built from the settings through create.
     */
    private Cs3Client(String host, int port, int httpPort) {
        this.host = host;
        this.port = port;
        this.httpPort = httpPort;
    }

    /** A client for the CS3 named in the settings (host, port, web server port). */
    public static Cs3Client create() {
        // A blank host fails at once with IllegalStateException instead of producing a client that
        // could never connect.
        LocaleManager settings = LocaleManager.getInstance();
        String host = settings.getCs3Host();
        if (host == null || host.isBlank()) {
            throw new IllegalStateException("No CS3 host configured.");
        }
        return new Cs3Client(host.trim(), settings.getCs3Port(), settings.getInt(KEY_HTTP_PORT, DEFAULT_HTTP_PORT));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    public void connect() throws IOException {
        // The socket is only published to the fields after a successful connect, so a failed
        // attempt leaves the previous state untouched.
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            newSocket.setTcpNoDelay(true);
        } catch (IOException e) {
            // A socket that failed to connect is closed here, otherwise it would be left open when
            // the exception propagates.
            newSocket.close();
            throw e;
        }
        // Publishing under sendLock means a concurrent send sees either no output or the new
        // socket's output, never a mix.
        synchronized (sendLock) {
            socket = newSocket;
            output = newSocket.getOutputStream();
        }
        log.info("[RK-CS3] connected to {}:{}", host, port);
    }

    /** Starts device discovery (PING) and reads the station's device file. */
    public void initialize() {
        // The PING goes out before the device file is read; its replies are decoded only once
        // startMonitoring runs the reader.
        send(CanProtocol.buildPingFrame());
        log.info("[RK-CS3] device discovery started");

        // The device file path can be overridden by the cs3.geraet setting.
        String path = LocaleManager.getInstance().getProperty("cs3.geraet", "/config/geraet.vrs");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                httpUri(path).toURL().openStream(), StandardCharsets.UTF_8))) {
            Map<String, String> values = new LinkedHashMap<>();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int separatorIndex = line.indexOf('=');
                // Only lines of the form .key=value count; the leading dot is dropped, so
                // ".sernum=123" stores sernum as 123. Lines without a dot or with '=' first are
                // ignored.
                if (line.startsWith(".") && separatorIndex > 0) {
                    values.put(line.substring(1, separatorIndex), line.substring(separatorIndex + 1));
                }
            }
            log.info("[RK-CS3] station article={} serial={}", values.get("articleno"), values.get("sernum"));
        } catch (Exception e) {
            log.warn("[RK-CS3] could not read {}: {}", path, e.toString());
        }
    }

    /**
     * Needs a prior connect; the input stream is taken under sendLock so it belongs to the current
     * socket.
     */
    public void startMonitoring() throws IOException {
        InputStream input;
        synchronized (sendLock) {
            if (socket == null) {
                throw new IllegalStateException("CS3 not connected: " + host + ":" + port);
            }
            input = socket.getInputStream();
        }
        // running must be true before the thread starts, otherwise readFrames would leave its loop
        // at once.
        running = true;
        reader = new Thread(() -> readFrames(input), "cs3-can-reader");
        // A daemon thread does not keep the JVM alive if shutdown is never called.
        reader.setDaemon(true);
        reader.start();
    }

    public void shutdown() {
        // Cleared before the socket is closed, so the IOException the blocked reader then gets is
        // treated as a normal end and not logged as a lost connection.
        running = false;
        synchronized (sendLock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    log.warn("[RK-CS3] closing the connection failed", e);
                }
            }
            socket = null;
            output = null;
        }
        // Waits at most one second for the reader to finish; an interrupt during the wait is
        // restored on the calling thread.
        if (reader != null) {
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("[RK-CS3] disconnected from {}:{}", host, port);
    }

    // ------------------------------------------------------------------
    // Imports
    // ------------------------------------------------------------------

    public void loadLocomotives() throws Exception {
        // The list is replaced only after the parser succeeds, so a failed fetch throws and keeps
        // the previous import.
        String path = LocaleManager.getInstance().getProperty("cs3.locomotive", "/config/lokomotive.cs2");
        importedLocomotives = List.copyOf(new LocomotiveFileParser().readLocomotives(httpUri(path)));
        log.info("[RK-CS3] imported locomotives: {}", importedLocomotives.size());
    }

    public void loadAccessories() throws Exception {
        String path = LocaleManager.getInstance().getProperty("cs3.accesories", "/config/magnetartikel.cs2");
        importedAccessories = List.copyOf(new AccessoryFileParser().readAccessories(httpUri(path)));
        log.info("[RK-CS3] imported accessories: {}", importedAccessories.size());
    }

    /** One definition per contact of the configured feedback modules (16 contacts a module). */
    public void loadFeedbackDefinitions() {
        // Direct contacts count as bus 0 without S88; Link S88 buses 0 to 3 each have their own
        // module count. A missing setting means zero modules and adds nothing.
        LocaleManager settings = LocaleManager.getInstance();
        List<ImportedFeedbackDefinition> target = new ArrayList<>();
        addFeedbackDefinitions(target, false, 0, settings.getInt("cs3.feedback.direct.modules", 0));
        for (int bus = 0; bus <= 3; bus++) {
            addFeedbackDefinitions(target, true, bus, settings.getInt("cs3.feedback.s88link.bus" + bus + ".modules", 0));
        }
        feedbackDefinitions = List.copyOf(target);
        log.info("[RK-CS3] feedback contacts: {}", feedbackDefinitions.size());
    }

    private void addFeedbackDefinitions(List<ImportedFeedbackDefinition> target, boolean s88, int bus, int modules) {
        // Example: two direct modules give 32 definitions, with ids direct.1.1 to direct.2.16 and
        // names CS3 followed by the computed address.
        for (int module = 1; module <= modules; module++) {
            for (int contact = 1; contact <= CONTACTS_PER_MODULE; contact++) {
                BlockFeedback key = new BlockFeedback(s88, bus, module, contact);
                int address = FeedbackAddressingUtil.toAddress(key);
                String id = (s88 ? "s88." + bus : "direct") + "." + module + "." + contact;
                target.add(new ImportedFeedbackDefinition(id, (s88 ? "S88 " : "CS3 ") + address, key));
            }
        }
    }

    public List<LocomotiveDefinition> getImportedLocomotives() {
        return importedLocomotives;
    }

    public List<ImportedAccessoryDefinition> getImportedAccessories() {
        return importedAccessories;
    }

    public List<ImportedFeedbackDefinition> getFeedbackDefinitions() {
        return feedbackDefinitions;
    }

    // ------------------------------------------------------------------
    // Track power and feedback
    // ------------------------------------------------------------------

    public void go() {
        send(frame(CanProtocol.SYSTEM, 5, CanProtocol.GLOBAL_UID, SYSTEM_GO));
        log.info("[RK-CS3] GO sent");
    }

    public void stop() {
        send(frame(CanProtocol.SYSTEM, 5, CanProtocol.GLOBAL_UID, SYSTEM_STOP));
        log.info("[RK-CS3] STOP sent");
    }

    public FeedbackManager getFeedbackMonitor() {
        return feedbackMonitor;
    }

    /** Asks the station for the state of every known contact; the answers reach the feedback monitor. */
    public void resyncAllFeedbackStates() {
        for (ImportedFeedbackDefinition definition : feedbackDefinitions) {
            BlockFeedback key = definition.getKey();
            // The query puts the device in the high 16 bits of the UID field and the contact
            // address in the low 16; replies arrive as ordinary S88 events through handleFrame.
            int deviceId = key.isS88() ? LINK_S88_DEVICE_ID : 0;
            send(frame(FEEDBACK_QUERY, 4, (deviceId << 16) | FeedbackAddressingUtil.toAddress(key)));
        }
        log.info("[RK-CS3] feedback states requested: {}", feedbackDefinitions.size());
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is called at most once
     * per event.
     */
    public void addAccessoryListener(AccessoryEventListener listener) {
        if (listener != null && !accessoryListeners.contains(listener)) {
            accessoryListeners.add(listener);
        }
    }

    public void removeAccessoryListener(AccessoryEventListener listener) {
        accessoryListeners.remove(listener);
    }

    // ------------------------------------------------------------------
    // Locomotives
    // ------------------------------------------------------------------

    /** Speed as the CS3 counts it, 0..1000. */
    public void setLocomotiveSpeed(LocomotiveDefinition locomotive, int value) {
        // The value is passed through unchanged; checking the 0..1000 range is up to
        // buildSpeedFrame or the caller.
        send(CanProtocol.buildSpeedFrame(locomotiveUid(locomotive), value));
    }

    /** Direction as the CS3 counts it: 0 keep, 1 forward, 2 backward, 3 toggle. */
    public void setLocomotiveDirection(LocomotiveDefinition locomotive, int value) {
        send(CanProtocol.buildDirectionFrame(locomotiveUid(locomotive), value));
    }

    /**
     * Stopping is a speed frame with value 0, so the direction stays as it was.
     */
    public void stopLocomotive(LocomotiveDefinition locomotive) {
        send(CanProtocol.buildSpeedFrame(locomotiveUid(locomotive), 0));
    }

    public void setLocomotiveFunction(LocomotiveDefinition locomotive, int function, boolean on) {
        send(CanProtocol.buildFunctionFrame(locomotiveUid(locomotive), function, on ? 1 : 0));
    }

    private int locomotiveUid(LocomotiveDefinition locomotive) {
        // A UID taken from the imported file wins over one computed from protocol and address.
        if (locomotive.getUid() != null) {
            return locomotive.getUid();
        }
        String protocol = LocomotiveFileParser.toProtocol(locomotive.getProtocol());
        if ("MFX".equals(protocol)) {
            // Example: MFX address 5 gives 0x4005, and the same address on DCC gives 0xC005.
            return MFX_LOCOMOTIVE_BASE + locomotive.getAddress();
        }
        if ("DCC".equals(protocol)) {
            return DCC_LOCOMOTIVE_BASE + locomotive.getAddress();
        }
        return locomotive.getAddress();
    }

    // ------------------------------------------------------------------
    // Accessories and turntable
    // ------------------------------------------------------------------

    /** Switches an accessory: D4 = stellung, D5 = power (b6), D6-7 = switch time (b7, b8). */
    public void pulseAccessory(int uid, int stellung, int b6, int b7, int b8) {
        // D4 to D7 hold stellung, power and the two switch-time bytes after the four UID bytes, so
        // the frame has DLC 8.
        send(frame(CanProtocol.ACCESSORY, 8, uid, stellung, b6, b7, b8));
        log.info("[RK-CS3] accessory uid=0x{} stellung={} power={}", Integer.toHexString(uid).toUpperCase(), stellung, b6);
    }

    /** The same accessory frame with the power off. */
    public void releaseAccessory(int uid, int stellung, int b6, int b7, int b8) {
        // Same frame with D5 forced to 0, whatever b6 is passed, which switches the output off
        // again.
        send(frame(CanProtocol.ACCESSORY, 8, uid, stellung, 0, b7, b8));
    }

    /** The CAN UID of an accessory address: MM2 0x3000 + address - 1, DCC 0x3800 + address - 1. */
    public Integer calculateCs3Uid(int address, Cs3Protocol protocol) {
        // Example: Motorola address 225 gives 0x3000 + 224 = 0x30E0. A protocol other than
        // Motorola or DCC yields null, and callers must handle that.
        if (protocol == Cs3Protocol.MOTOROLA) {
            return MM2_ACCESSORY_BASE + address - 1;
        }
        if (protocol == Cs3Protocol.DCC) {
            return DCC_ACCESSORY_BASE + address - 1;
        }
        return null;
    }

    /**
     * Pulses one command of a turntable decoder: the command for track {@code track}
     * (1 = the step command) lies at {@code uid + track - 1}; power on, then off.
     */
    public void pulseTurntableTrack(int uid, int track, int stellung, int b6) {
        // Track 1 hits uid itself. TurntableOperator passes offset + 1 as track, so LAMP with
        // offset 14 reaches uid + 14.
        int target = uid + track - 1;
        // Each command is sent twice: first with the given power byte, then with power 0, so one
        // call is a complete pulse.
        send(frame(CanProtocol.ACCESSORY, 6, target, stellung, b6));
        send(frame(CanProtocol.ACCESSORY, 6, target, stellung, 0));
        log.info("[RK-CS3] turntable uid=0x{} stellung={}", Integer.toHexString(target).toUpperCase(), stellung);
    }

    /** One step of the turntable: stellung 1 forward, 0 back. */
    public void pulseTurntableStep(int uid, boolean forward) {
        // Uses track 1, so the target is the uid passed in; TurntableOperator already adds the
        // Step offset before calling this.
        pulseTurntableTrack(uid, 1, forward ? 1 : 0, 1);
    }

    /** The UID of the first imported accessory whose type names a turntable (Drehscheibe). */
    public Integer getDiscoveredTurntableCommandUid() {
        // Only the first matching accessory counts, and its type is compared case-insensitively; a
        // null type never matches.
        for (ImportedAccessoryDefinition accessory : importedAccessories) {
            String type = accessory.getType() == null ? "" : accessory.getType().toLowerCase();
            if (type.contains("drehscheibe") || type.contains("turntable")) {
                return calculateCs3Uid(accessory.getId(), accessory.getProtocol());
            }
        }
        return null;
    }

    public void logImportedAccessorySummary() {
        List<ImportedAccessoryDefinition> accessories = importedAccessories;
        // An EnumMap keeps the counts in the enum's declaration order, and accessories without a
        // protocol are counted under UNKNOWN.
        Map<Cs3Protocol, Integer> counts = new EnumMap<>(Cs3Protocol.class);
        for (ImportedAccessoryDefinition accessory : accessories) {
            Cs3Protocol protocol = accessory.getProtocol() == null ? Cs3Protocol.UNKNOWN : accessory.getProtocol();
            counts.merge(protocol, 1, Integer::sum);
        }
        log.info("[RK-CS3] imported accessories: {} by protocol {}", accessories.size(), counts);
        for (ImportedAccessoryDefinition accessory : accessories) {
            log.info("[RK-CS3]   {}", accessory.describe());
        }
    }

    public void logCalculatedUids() {
        for (ImportedAccessoryDefinition accessory : importedAccessories) {
            // A protocol that calculateCs3Uid does not cover logs "-" instead of a UID.
            Integer uid = calculateCs3Uid(accessory.getId(), accessory.getProtocol());
            log.info("[RK-CS3] accessory id={} name={} protocol={} uid={}",
                    accessory.getId(),
                    accessory.getName(),
                    accessory.getProtocol(),
                    uid == null ? "-" : String.format("0x%08X", uid));
        }
    }

    // ------------------------------------------------------------------
    // Boosters
    // ------------------------------------------------------------------

    public List<Device> getBoosters() {
        List<Device> boosters = new ArrayList<>();
        // Locks the registry because the reader thread may add fragments to devices during the
        // iteration.
        synchronized (deviceRegistry) {
            for (Device device : deviceRegistry.allDevices()) {
                if (device.getType() == DeviceType.BOOSTER) {
                    boosters.add(device);
                }
            }
        }
        return boosters;
    }

    public List<BoosterStatusChannel> getBoosterStatusSnapshot() {
        // Returns a copy, so callers can iterate without holding the lock while new readings
        // arrive.
        synchronized (boosterStatus) {
            return new ArrayList<>(boosterStatus.values());
        }
    }

    /** Asks every booster for its measurement channels; the answers fill the snapshot. */
    public void requestBoosterStatusRefresh() {
        // Boosters come from the registry at the moment of the call; boosters found later are
        // asked only on the next refresh.
        for (Device booster : getBoosters()) {
            for (int channel : BOOSTER_CHANNELS) {
                send(frame(CanProtocol.SYSTEM, 6, booster.getUid(), SYSTEM_STATUS, channel));
            }
        }
    }

    // ------------------------------------------------------------------
    // CAN link
    // ------------------------------------------------------------------

    private URI httpUri(String path) throws Exception {
        // The multi-argument URI constructor quotes illegal characters in the path, and the scheme
        // is always plain http on the configured port.
        return new URI("http", null, host, httpPort, path, null, null);
    }

    /**
     * The payload starts with the UID in big-endian order, followed by at most four data bytes.
     * More than four would overrun the 8-byte array. The DLC is passed separately and says how
     * many bytes are valid.
     */
    private static byte[] frame(int command, int dlc, int uid, int... bytes) {
        byte[] payload = new byte[8];
        payload[0] = (byte) (uid >>> 24);
        payload[1] = (byte) (uid >>> 16);
        payload[2] = (byte) (uid >>> 8);
        payload[3] = (byte) uid;
        for (int i = 0; i < bytes.length; i++) {
            payload[4 + i] = (byte) bytes[i];
        }
        return CanProtocol.buildFrame(command, dlc, payload);
    }

    private void send(byte[] frame) {
        synchronized (sendLock) {
            // Throws instead of queuing when there is no connection, either before connect or
            // after shutdown.
            if (output == null) {
                throw new IllegalStateException("CS3 not connected: " + host + ":" + port);
            }
            try {
                output.write(frame);
                output.flush();
            } catch (IOException e) {
                // The checked IOException is wrapped so command methods need no throws clause;
                // callers such as TurntableOperator catch RuntimeException.
                throw new UncheckedIOException("Sending to the CS3 failed", e);
            }
        }
        log.debug("[RK-CS3] sent {}", CanProtocol.parseFrame(frame));
    }

    /**
     * Runs only on the reader thread, so handleFrame and everything it calls run on that single
     * thread.
     */
    private void readFrames(InputStream input) {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        byte[] buffer = new byte[FRAME_LENGTH];
        try {
            while (running) {
                // Blocks until all 13 bytes arrive; end of stream or a closed socket throws, and
                // that ends the loop.
                in.readFully(buffer);
                try {
                    // The clone keeps the handled frame apart from the buffer, which the next read
                    // reuses.
                    handleFrame(buffer.clone());
                } catch (RuntimeException e) {
                    log.warn("[RK-CS3] frame {} not handled", CanProtocol.bytesToHex(buffer), e);
                }
            }
        } catch (IOException e) {
            if (running) {
                log.error("[RK-CS3] connection to {}:{} lost: {}", host, port, e.toString());
            }
        } finally {
            // Always cleared, so running stays false after a lost connection as well as after
            // shutdown.
            running = false;
        }
    }

    private void handleFrame(byte[] raw) {
        CanProtocol.Frame frame = CanProtocol.parseFrame(raw);
        // The lowest bit of the command marks a reply; masking it off below sends a command and
        // its reply to the same case.
        boolean response = (frame.getCommand() & 0x0001) != 0;
        byte[] data = frame.getPayload();

        // PING replies are checked before the switch and return, so they never reach the
        // STATUS_CONFIG or default cases.
        if (CanProtocol.isPingReply(raw)) {
            onPingReply(frame);
            return;
        }
        switch (frame.getCommand() & 0xFFFE) {
            case CanProtocol.STATUS_CONFIG -> {
                if (response) {
                    onStatusConfig(frame, data);
                }
            }
            case FEEDBACK_QUERY -> {
                // An S88 event is decoded only when it is a reply with DLC 8; other lengths are
                // ignored.
                if (response && frame.getLength() == 8) {
                    onFeedbackEvent(raw);
                }
            }
            case CanProtocol.ACCESSORY -> {
                if (response) {
                    onAccessory(frame, data);
                }
            }
            case CanProtocol.SYSTEM -> {
                if (response) {
                    onSystemReply(frame, data);
                }
            }
            default -> log.debug("[RK-CS3] received {}", frame);
        }
    }

    private void onPingReply(CanProtocol.Frame frame) {
        // Checked before deviceFor, which creates the registry entry, so only a UID seen for the
        // first time triggers the status-config request.
        boolean known = deviceRegistry.contains(frame.getUid());
        Device device = deviceRegistry.deviceFor(frame);
        if (!known) {
            log.info("[RK-CS3] found {}", device.describe());
            // Asks the new device for status-config index 0; its reply arrives as data packets and
            // a closing frame, handled by onStatusConfig.
            send(CanProtocol.buildStatusConfigFrame(frame.getUid(), 0));
        }
    }

    // Data packets (DLC 8) come first, numbered in the hash; the closing frame (DLC 6) names the device.
    private void onStatusConfig(CanProtocol.Frame frame, byte[] data) {
        if (frame.getLength() == 8) {
            // The packet number is the hash minus 0x0300, so hash 0x0301 is stored as packet 1.
            pendingStatusPackets.put(frame.getSource() - STATUS_PACKET_HASH_BASE, data);
            return;
        }
        Device device = deviceRegistry.deviceFor(frame);
        synchronized (deviceRegistry) {
            // Fragments are added in ascending packet number because pendingStatusPackets is a
            // TreeMap.
            for (Map.Entry<Integer, byte[]> packet : pendingStatusPackets.entrySet()) {
                device.addFragment(packet.getKey(), packet.getValue());
            }
        }
        // Cleared after each closing frame so packets of the next device are not attached to this
        // one.
        pendingStatusPackets.clear();
        log.info("[RK-CS3] identified {}", device.describe());
    }

    private void onFeedbackEvent(byte[] raw) {
        CanMessage message = CanMessageFactory.decodeMessage(CanPacket.fromUdpBytes(raw));
        // Example: an S88 contact id of 2017 gives bus 2 and index 16, so module 2 and contact 1;
        // a direct contact id of 17 gives the same module and contact on bus 0.
        boolean s88 = message.getDeviceId() != 0;
        int bus = s88 ? message.getContactId() / 1000 : 0;
        int index = (s88 ? message.getContactId() % 1000 : message.getContactId()) - 1;
        int module = index / CONTACTS_PER_MODULE + 1;
        int contact = index % CONTACTS_PER_MODULE + 1;
        int address = FeedbackAddressingUtil.toAddress(new BlockFeedback(s88, bus, module, contact));
        // Any non-zero new state counts as occupied.
        feedbackMonitor.processFeedback(new Feedback(s88, bus, module, contact, address, message.getNewState() != 0));
    }

    private void onAccessory(CanProtocol.Frame frame, byte[] data) {
        AccessoryEvent event = new AccessoryEvent(
                frame.getUid(), data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF, data[7] & 0xFF);
        for (AccessoryEventListener listener : accessoryListeners) {
            try {
                listener.accept(event);
            } catch (Exception e) {
                log.error("[RK-CS3] error in accessory listener", e);
            }
        }
    }

    private void onSystemReply(CanProtocol.Frame frame, byte[] data) {
        int subCommand = data[4] & 0xFF;
        // Only a status reply with DLC 8 carries the channel in D5 and the 16-bit measured value
        // in D6 and D7.
        if (subCommand == SYSTEM_STATUS && frame.getLength() == 8) {
            Device device = deviceRegistry.getDevice(frame.getUid());
            BoosterStatusChannel channel = new BoosterStatusChannel(
                    frame.getUid(),
                    device != null ? device.getName() : CanProtocol.uidName(frame.getUid()),
                    data[5] & 0xFF,
                    CanProtocol.toUint16(data[6], data[7]),
                    System.currentTimeMillis());
            synchronized (boosterStatus) {
                boosterStatus.put(frame.getUid() + ":" + channel.getChannel(), channel);
            }
        } else if (subCommand == SYSTEM_GO || subCommand == SYSTEM_STOP) {
            // Confirmations of STOP and GO are only logged; no state in this class changes.
            log.info("[RK-CS3] track power {}", subCommand == SYSTEM_GO ? "on" : "off");
        }
    }
}
