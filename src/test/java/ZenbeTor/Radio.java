package ZenbeTor;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * BlueCove's in-process emulated radio, with one emulated phone per thread.
 * BlueCove keeps a thread's phone in a ThreadLocal that the threads
 * BluetoothConnection starts would not see: here it is made inheritable.
 */
final class Radio {

    private Radio() {
    }

    static void start() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        // Must come before the swap, which replaces the thread local it sets up.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        Field stacks = BlueCoveImpl.class.getDeclaredField("threadStack");
        stacks.setAccessible(true);
        Field local = Class.forName("com.intel.bluetooth.ThreadLocalWrapper").getDeclaredField("threadLocal");
        local.setAccessible(true);
        // Private BlueCove fields are reached by reflection, so a BlueCove that renames them
        // breaks this.
        local.set(stacks.get(null), new InheritableThreadLocal());
    }

    static void stop() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /** Runs the task on a new phone, and waits for it */
    static void onNewPhone(Runnable task) throws Exception {
        // The join returns once startServer or startClient returns, which may be before the link
        // is up, so callers wait for a state.
        EmulatorTestsHelper.runNewEmulatorStack(task).join();
    }

    /** Starts a connection as server or client on a phone of its own */
    static BluetoothConnection phone(final boolean server) throws Exception {
        // Made on the caller's thread and started on the new phone's thread, so the test can poll
        // it.
        final BluetoothConnection link = new BluetoothConnection(GameBase.UUID);
        Radio.onNewPhone(new Runnable() {
            public void run() {
                if (server) {
                    link.startServer();
                } else {
                    link.startClient();
                }
            }
        });
        return link;
    }

    static void waitForState(BluetoothConnection link, int state) throws InterruptedException {
        // 30 seconds for a connection to come up or to fail.
        Phone.waitUntil(30000, () -> link.getState() == state,
                () -> "state " + state + " not reached, at " + link.getState());
    }

    static DataInputStream receive(BluetoothConnection link, int type) throws InterruptedException {
        Phone.waitUntil(10000, link::hasMessage, () -> "no message");
        // The type is checked before the message is returned, and the caller clears it before the
        // next receive.
        assertEquals(type, link.getMessageType());
        return link.getMessage();
    }
}
