/*
 * Checks that TimerController.execute reads each timer's Control row and starts or stops the
 * matching registered timer, which then runs on the container's TimerService without direct calls.
 * Sends are seen by polling the pending count with within. Stopped timers are seen by waiting
 * three one-second intervals and finding the queue unchanged.
 */
package mx.vw.swf.baseapp.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * TimerController's run acting on the registered mail timer through the container's TimerService,
 * with the mail timer's rows bringing its schedule to now and every second.
 */
public class TimerControllerTest extends TimerTestBase {

    @Before
    public void noForceShut() throws Exception {
        // One test sets ForceShut to true, so resetting it here keeps a failed run of that test
        // from shutting down the others.
        setRow(PREFIX + "ForceShut", "false");
    }

    private void startMailTimer() throws Exception {
        setRow(PREFIX + "Minuto", "0");
        setRow(PREFIX + "Segundo", "0");
        setRow(PREFIX + "Intervalo", "1");
        setRow(PREFIX + "Control", "start");
        timerController.execute();
    }

    @Test
    public void controlRowStartsAndStopsTheMailTimer() throws Exception {
        startMailTimer();
        assertEquals("started", row(PREFIX + "Control"));
        addPendingMails(1);
        assertTrue(within(5, () -> pendingMails() == 0));

        setRow(PREFIX + "Control", "stop");
        timerController.execute();
        assertEquals("stopped", row(PREFIX + "Control"));
        addPendingMails(1);
        Thread.sleep(3000);
        assertEquals(1, pendingMails());
    }

    @Test
    public void controlRowReachesATimerNamedWithControl() throws Exception {
        startMailTimer();
        setRow(PREFIX + "Control", "stop");
        timerController.execute();
        // The default mail timer was just stopped, so only this second name can send. The name
        // itself contains "Control", so its key holds "Control" twice and is still expected to
        // reach it.
        timerController.addTimerObj("EnvioControl", correoTimer);
        setRow("timer.EnvioControl.Control", "start");
        timerController.execute();
        addPendingMails(1);
        assertTrue(within(5, () -> pendingMails() == 0));
        setRow("timer.EnvioControl.Control", "stop");
        timerController.execute();
    }

    @Test
    public void forceShutSendsNothingAndCancelsTheMailTimer() throws Exception {
        setRow(PREFIX + "ForceShut", "true");
        addPendingMails(1);
        startMailTimer();
        // ForceShut is already true when the timer starts, so its Control row is expected to turn
        // "stopped" without a further execute, and nothing is sent.
        assertTrue(within(5, () -> "stopped".equals(row(PREFIX + "Control"))));

        setRow(PREFIX + "ForceShut", "false");
        Thread.sleep(3000);
        assertEquals(1, pendingMails());
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
