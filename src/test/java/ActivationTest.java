/*
 * Tests the pay step at the end of level 1 against a local HTTP server and checks the error code
 * shown for an unpaid answer, a refused connection and a 404. The MIDlet starts once, with a JAD
 * whose Order-Gateway names that server. Tests run in name order, so the unpaid test runs while
 * the server is up, and the test that stops it runs after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
    private static BillingServer billing;

    @BeforeClass
    public static void startAgainstTheBillingStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the JAD.
        billing = new BillingServer(0);
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: game,,uMIDlet\nOrder-Gateway: http://127.0.0.1:" + billing.getPort() + "\n");
        writer.close();
        Phone.start("--propertiesjad", jad.getPath());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(8);
    }

    private static Field orderState() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("activationResult");
        field.setAccessible(true);
        return field;
    }

    // A game not yet activated finishes level 1 and activates on the pay screen.
    private static void activate() throws Exception {
        // The field is static, hence the null target; 0 puts the game back to not activated before
        // each run.
        orderState().setInt(null, 0);
        Phone.playLevel(0);
        Phone.walkIntoExit(39);
        long asked = System.currentTimeMillis();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(41);
        // every answer, a failed one too, shows when it comes and not at the 30 s time-out
        assertTrue(System.currentTimeMillis() - asked < 10000);
    }

    @Test
    public void activationAnsweredUnpaidLeavesTheGameLocked() throws Exception {
        activate();
        assertEquals("1302", GameCanvas.errorCodeText);
        assertEquals(0, orderState().getInt(null));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(8);
    }

    @Test
    public void errorAnswersShowTheirCodes() throws Exception {
        int port = billing.getPort();
        // Stopping the server frees its port, so the 404 server below can bind the address the JAD
        // names.
        billing.stop();
        activate();
        assertEquals("9999", GameCanvas.errorCodeText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(8);
        // a server that knows no order path answers 404
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
        activate();
        assertEquals("9601", GameCanvas.errorCodeText);
        server.stop(0);
    }
}
