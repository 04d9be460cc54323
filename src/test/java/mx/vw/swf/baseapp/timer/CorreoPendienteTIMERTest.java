/*
 * Drives the deployed pending-mail timer directly through its execute and manualExecute methods
 * and checks the result in the GreenMail inbox and in the FwkCorreoPend rows. TimerTestBase.clean
 * starts each test with an empty queue, the timer enabled and empty mailboxes.
 */
package mx.vw.swf.baseapp.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * The pending-mail timer as deployed: its start-up, and its timeout run through the container.
 */
public class CorreoPendienteTIMERTest extends TimerTestBase {

    @Test
    public void startUpMarksControlStartedAndRegistersTheTimer() throws Exception {
        // The container ran the timer's start-up when it deployed, so its Control row, its
        // registration under "EnvioPendiente" and its full system path are already in place.
        assertEquals("started", row(PREFIX + "Control"));
        assertTrue(timerController.getTimerObj().containsKey("EnvioPendiente"));
        assertEquals("http://localhost:8080/baseapp", correoTimer.getRutaSistemaCompleta());
    }

    @Test
    public void timeoutSendsPendingMailsAndMarksThemSent() throws Exception {
        addPendingMails(2);
        correoTimer.execute();
        assertEquals(2, smtp.getReceivedMessages().length);
        assertEquals("Pendiente", smtp.getReceivedMessages()[0].getSubject());
        assertEquals(2, sentMails());
        assertEquals(0, pendingMails());
    }

    @Test
    public void timeoutLeavesMailsPendingWhenSmtpIsUnreachable() throws Exception {
        // With the server down every send fails and the rows are expected to stay pending; finally
        // restarts it because the server is shared by the class's later tests.
        smtp.stop();
        try {
            addPendingMails(2);
            correoTimer.execute();
            assertEquals(2, pendingMails());
        } finally {
            smtp.start();
        }
    }

    @Test
    public void disabledTimerSendsNothingButManualExecuteSends() throws Exception {
        setRow(PREFIX + "Enabled", "false");
        addPendingMails(1);
        correoTimer.execute();
        assertEquals(0, smtp.getReceivedMessages().length);
        assertEquals(1, pendingMails());
        correoTimer.manualExecute();
        assertEquals(1, smtp.getReceivedMessages().length);
        assertEquals(0, pendingMails());
    }

    @Test
    public void specificDaySendsOnlyOnThatDay() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        setRow(PREFIX + "DiaEspecifico", "true");
        setRow(PREFIX + "TipoDiaEspecifico", String.valueOf(Calendar.DAY_OF_MONTH));
        // Gives a day that is never today but exists in every month: today 28 gives 1, today 5
        // gives 6, today 31 gives 4.
        setRow(PREFIX + "Dia", String.valueOf(today % 28 + 1));
        try {
            addPendingMails(1);
            correoTimer.execute();
            assertEquals(1, pendingMails());
            setRow(PREFIX + "Dia", String.valueOf(today));
            correoTimer.execute();
            assertEquals(0, pendingMails());
        } finally {
            // clean does not reset this row, so it is put back even when an assertion fails.
            setRow(PREFIX + "DiaEspecifico", "false");
        }
    }
}
