/*
 * Exercises BluetoothConnection on the emulated radio that Radio starts once for the class. One
 * test pairs a server and a client, each on its own emulated phone, and sends a message each way
 * before closing. The other two use a connection with no peer: one with no radio at all and one
 * that was never started.
 */
package ZenbeTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BluetoothConnection between two phones on BlueCove's in-process emulated radio.
 */
public class BluetoothConnectionTest {

    /**
     * Radio.start must run before any phone is made, because it makes BlueCove's per-thread stack
     * inheritable so the threads a connection starts see its phone.
     */
    @BeforeClass
    public static void radio() throws Exception {
        Radio.start();
    }

    @AfterClass
    public static void radioOff() {
        Radio.stop();
    }

    @Test
    public void messagesGoBothWaysAndClosingIsSeenByTheOther() throws Exception {
        BluetoothConnection server = Radio.phone(true);
        BluetoothConnection client = Radio.phone(false);
        // Radio.phone only waits until startServer or startClient returns, not for the link to
        // form, so both ends are polled until they reach state 3.
        Radio.waitForState(server, 3);
        Radio.waitForState(client, 3);

        client.beginMessage(1).writeInt(42);
        client.sendMessage();
        assertEquals(42, Radio.receive(server, 1).readInt());
        server.clearMessage();

        server.beginMessage(0).writeUTF("PL1");
        server.sendMessage();
        assertEquals("PL1", Radio.receive(client, 0).readUTF());
        client.clearMessage();
        assertTrue(!client.hasMessage());

        client.close();
        assertEquals(0, client.getState());
        // The client's own close shows at once as state 0, while the server only learns of it
        // through the connection, so it is polled until it reaches 4.
        Radio.waitForState(server, 4);
        server.close();
    }

    @Test(timeout = 40000)
    public void aClientWithoutARadioFailsAndCloses() throws Exception {
        // This thread has no emulated phone, so no radio
        BluetoothConnection alone = new BluetoothConnection(GameBase.UUID);
        alone.startClient();
        Radio.waitForState(alone, 4);
        alone.close();
        assertEquals(0, alone.getState());
    }

    @Test
    public void sendMessageBeforeAConnectionSendsNothing() throws Exception {
        // With no start call, sendMessage must throw nothing and leave the link in state 0.
        BluetoothConnection link = new BluetoothConnection(GameBase.UUID);
        link.beginMessage(1).writeInt(7);
        link.sendMessage();
        assertEquals(0, link.getState());
    }
}
