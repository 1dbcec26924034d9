/*
 * Checks GpuTurn's handoff between holistic predicts and the landmark run, using a thread that
 * calls amodeBegin(40) so its blocking can be observed. GpuTurn's state is static, so the test
 * enables and resets it first and tearDown undoes both.
 */
package tech.lorbedor.saya.nativeholistic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpuTurnTest {
    @After
    public void tearDown() {
        GpuTurn.enabled = false;
        GpuTurn.reset();
    }

    private static Thread amode() {
        Thread thread = new Thread(() -> GpuTurn.amodeBegin(40));
        thread.start();
        return thread;
    }

    @Test
    public void landmarkRunWaitsForPredictsInFlightAndHoldsOffNewOnes() throws Exception {
        GpuTurn.enabled = true;
        GpuTurn.reset();
        // With a predict in flight, amodeBegin keeps waiting until holisticDone. While the
        // landmark run holds its turn, holisticMaySubmit is false until amodeEnd.
        GpuTurn.holisticSubmitted();
        Thread waiting = amode();
        waiting.join(200);
        assertTrue(waiting.isAlive());
        GpuTurn.holisticDone();
        waiting.join(2000);
        assertFalse(waiting.isAlive());
        assertFalse(GpuTurn.holisticMaySubmit());
        GpuTurn.amodeEnd();
        assertTrue(GpuTurn.holisticMaySubmit());

        // A predict that never completes holds the landmark run only until its timeout passes.
        GpuTurn.holisticSubmitted();
        waiting = amode();
        waiting.join(200);
        assertTrue(waiting.isAlive());
        // Advancing the main looper's clock 50 ms, past the 40 given to amodeBegin, releases the
        // waiter even though holisticDone never came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        waiting.join(2000);
        assertFalse(waiting.isAlive());
        assertFalse(GpuTurn.holisticMaySubmit());

        // When disabled, GpuTurn lets predicts submit during a landmark run, and amodeBegin must
        // return on this thread despite a predict in flight.
        GpuTurn.enabled = false;
        assertTrue(GpuTurn.holisticMaySubmit());
        GpuTurn.holisticSubmitted();
        GpuTurn.amodeBegin(40);
    }
}
