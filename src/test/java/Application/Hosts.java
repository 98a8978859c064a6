/*
 * Starts and tears down everything the integration tests talk to: child Java processes for the
 * panel server and the virtual cards, copies of the built jar with a matching config.dat, and HTTP
 * calls to the panel. Every started process goes into one list. stopAll ends each of them with its
 * descendants, then waits for both readers to empty, so each test class holds a Hosts per test and
 * calls stopAll after each test. The panel port is chosen once in the constructor and shared by
 * the server, the written configuration and every request.
 */
package Application;

import static org.junit.jupiter.api.Assertions.fail;

import Application.v2.PasswordContainer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.concurrent.Callable;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hosts of the integration tests: the stand-ins of stubs/ started as processes (the panel and
 * virtual cards in pcscd's vpcd readers), the built tca.jar, and the tachograph's side of the panel.
 */
public class Hosts {

    /**
     * Reader names and the ports of their virtual-card sockets line up by index, and insertCard
     * picks both with the same reader number.
     */
    public static final String[] READERS = {"Virtual PCD 00 00", "Virtual PCD 00 01"};
    public static final int[] READER_PORTS = {35963, 35964};
    /**
     * Children run on the same Java installation as the tests.
     */
    public static final String JAVA = System.getProperty("java.home") + "/bin/java";
    public static final File JAR = new File("target/tca.jar").getAbsoluteFile();
    public static final String CARD_NUMBER = "123456789012";
    public static final String USER = "jan";
    public static final String PASSWORD = "tajne";

    private final List<Process> processes = new ArrayList<>();
    /** A free port: the panel stand-in's once it is started, else one where nothing listens. */
    private final int panelPort;

    public Hosts() {
        // Binding port 0 lets the system pick a free port. The socket closes at once so that the
        // panel server can bind it later.
        try (ServerSocket socket = new ServerSocket(0)) {
            panelPort = socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Process start(File directory, File output, String... command) throws IOException {
        // With an output file, stdout goes there and stderr to a file beside it ending in .err.
        // Without one, stderr is merged into stdout and both are discarded. Every child gets the
        // launcher JVM variable.
        ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectErrorStream(output == null);
        builder.environment().put("TCA_LAUNCHER_JVM", JAVA);
        if (output != null) {
            builder.redirectOutput(output).redirectError(new File(output.getPath() + ".err"));
        } else {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        Process process = builder.start();
        // Recorded so that stopAll can end the process even when the test fails midway.
        processes.add(process);
        return process;
    }

    /** Starts stubs/PanelServer.java (reporting the latest version given, else 1.6.3) and waits until it listens. */
    public int startPanel(String... latestVersion) throws Exception {
        // The panel script runs through java's single-file source launch, with the jar on its
        // classpath. Any version arguments follow the port and credentials.
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", JAR.getPath(), "stubs/PanelServer.java", String.valueOf(panelPort), USER, PASSWORD));
        command.addAll(List.of(latestVersion));
        start(new File("."), null, command.toArray(new String[0]));
        // Opens a TCP connection every 200 ms, for up to 60 seconds, until one succeeds.
        waitUntil(60, "the panel stand-in listens", () -> {
            try (Socket ignored = new Socket("127.0.0.1", panelPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return panelPort;
    }

    /** A panel in the stand-in's place that sends every request to https, where the program does not follow it. */
    public HttpServer startRedirectingPanel() throws IOException {
        // Binds the same port, so a program configured for the panel meets this server instead.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", panelPort), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://127.0.0.1:" + panelPort + exchange.getRequestURI());
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Puts a stubs/VirtualCard.java card in the reader and waits until the reader sees it. */
    public void insertCard(int reader, String number, boolean companyCard) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "stubs/VirtualCard.java", number, String.valueOf(READER_PORTS[reader])));
        if (!companyCard) {
            command.add("--not-company");
        }
        start(new File("."), null, command.toArray(new String[0]));
        // The terminal comes from the default PC/SC factory, so the wait sees the card through the
        // same readers the program uses.
        CardTerminal terminal = TerminalFactory.getDefault().terminals().getTerminal(READERS[reader]);
        waitUntil(60, "the card is in " + READERS[reader], () -> terminal.isCardPresent());
    }

    /** Ends every process started here and the processes they started. */
    public void stopAll() throws Exception {
        for (Process process : processes) {
            // Descendants are listed and destroyed before the parent. Once the parent has exited
            // they are no longer its descendants and could not be found this way.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            // Blocks until the process has exited, so the next test does not meet it.
            process.onExit().get();
        }
        processes.clear();
        for (String reader : READERS) {
            // Waits up to 5 seconds per reader for its virtual card to disappear.
            TerminalFactory.getDefault().terminals().getTerminal(reader).waitForCardAbsent(5000);
        }
    }

    /** A copy of tca.jar with a config.dat for the panel stand-in beside it. */
    public File installApplication(File directory) throws IOException {
        directory.mkdirs();
        // REPLACE_EXISTING lets a test install again into a directory that already holds the jar.
        Files.copy(JAR.toPath(), new File(directory, "tca.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        writeConfiguration(new File(directory, "config.dat"));
        return directory;
    }

    public void writeConfiguration(File file) throws IOException {
        // The password is written in the encoded form produced by PasswordContainer, and
        // multi-instance mode is switched on.
        Files.writeString(file.toPath(), "hostName=127.0.0.1\nportNumber=" + panelPort + "\nuseSSL=false\n"
                + "enableMultiInstanceMode=true\nusername=" + USER + "\npassword="
                + new PasswordContainer(PASSWORD.toCharArray()).getEncodedPassword() + "\n");
    }

    /**
     * Sends one request and parses the whole response body as a JSON object. For an HTTP error
     * status, getInputStream throws an IOException instead.
     */
    public JSONObject panel(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + panelPort + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Queues a task for the card as the tachograph would; each packet is a hex string with its flag byte. */
    public int queueTask(String cardNumber, String device, String... packets) throws IOException {
        // packets becomes a JSON array in the order given. The panel answers with the new task's
        // id, which task() later looks up.
        JSONObject task = new JSONObject().put("card_number", cardNumber).put("device", device).put("packets", new JSONArray(packets));
        return panel("POST", "/stub/tasks", task.toString()).getInt("id");
    }

    public JSONObject task(int id) throws IOException {
        return panel("GET", "/stub/tasks/" + id, null);
    }

    public static String text(String key) throws IOException {
        // Reads the program's langPL bundle as UTF-8, so that tests compare against the exact
        // texts the program prints.
        return new PropertyResourceBundle(new InputStreamReader(Hosts.class.getResourceAsStream("/resources/langPL"), StandardCharsets.UTF_8)).getString(key);
    }

    public static void waitUntil(int seconds, String what, Callable<Boolean> condition) throws Exception {
        // The deadline is computed once. The condition is checked before each 200 ms sleep, so a
        // condition already true returns at once, and a false check after the deadline fails the
        // test.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(200);
        }
    }
}
