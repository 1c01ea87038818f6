/*
 * Tests the review-plan operations delete, start, stop and end on plans built with the Host
 * helpers, each linked to zero or more activities. Each test checks which plans change status or
 * stay stored, and which message text, error level and pk value each refused plan gets. The last
 * test checks that the onlyvalidate option leaves stored plans unchanged.
 */
package kd.tdc.oatr.opplugin;

import static kd.tdc.oatr.opplugin.Host.load;
import static kd.tdc.oatr.opplugin.Host.messages;
import static kd.tdc.oatr.opplugin.Host.option;
import static kd.tdc.oatr.opplugin.Host.run;
import static kd.tdc.oatr.opplugin.Host.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

class ReviewPlanOperationTest {

    private static final String PLAN = "oatr_reviewplan";

    @BeforeEach
    void setUp() {
        // Clears Host state before each test so plans and activities from earlier tests are not
        // seen.
        Host.reset();
    }

    /**
     * The number is P followed by the status, so plan("B") is PB; two plans of one status in a
     * test share a number, as in the end test.
     */
    private static DynamicObject plan(String status) {
        return save(PLAN, "number", "P" + status, "planstatus", status);
    }

    /**
     * Saves an activity whose reviewplan points to the given plan, which is what the delete, stop
     * and end checks look at.
     */
    private static void activity(DynamicObject plan, String status) {
        save("oatr_reviewactivity", "reviewplan", plan, "activitystatus", status);
    }

    @Test
    void deleteRemovesAWaitingPlan() {
        DynamicObject plan = plan("A");
        OperationResult result = run("delete", PLAN, option(), plan);
        assertTrue(result.isSuccess(), result.toString());
        assertNull(load(plan));
    }

    @Test
    void deleteRefusesAReferencedPlanAndAPlanNotWaiting() {
        DynamicObject referenced = plan("A");
        activity(referenced, "A");
        DynamicObject going = plan("B");
        OperationResult result = run("delete", PLAN, option(), referenced, going);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList(ErrorLevel.Error, ErrorLevel.FatalError),
                Arrays.asList(result.getMessages().get(0).getLevel(), result.getMessages().get(1).getLevel()));
        assertEquals(referenced.getLong("id"), result.getMessages().get(0).getPkValue());
        assertEquals(going.getLong("id"), result.getMessages().get(1).getPkValue());
        assertNotNull(load(referenced));
        assertNotNull(load(going));
    }

    @Test
    void startSetsGoingOnlyFromWaiting() {
        DynamicObject waiting = plan("A");
        DynamicObject ended = plan("C");
        OperationResult result = run("start", PLAN, option(), waiting, ended);
        assertEquals(Arrays.asList((Object) waiting.getLong("id")), result.getSuccessPkIds());
        assertEquals("B", load(waiting).getString("planstatus"));
        assertEquals("C", load(ended).getString("planstatus"));
        assertEquals(Arrays.asList("仅可启动状态为“待启动”的盘点计划。"), messages(result));
    }

    @Test
    void stopNeedsEveryActivityWaitingOrStopped() {
        DynamicObject quiet = plan("B");
        activity(quiet, "A");
        activity(quiet, "D");
        DynamicObject busy = plan("A");
        activity(busy, "B");
        OperationResult result = run("stop", PLAN, option(), quiet, busy);
        assertEquals("D", load(quiet).getString("planstatus"));
        assertEquals("A", load(busy).getString("planstatus"));
        assertEquals(Arrays.asList("盘点计划下所有活动状态均为“待启动”、“已终止”才能终止。"), messages(result));
    }

    @Test
    void endNeedsAGoingPlanWithEveryActivityEndedOrStopped() {
        DynamicObject done = plan("B");
        activity(done, "C");
        activity(done, "D");
        DynamicObject busy = plan("B");
        activity(busy, "B");
        DynamicObject waiting = plan("A");
        OperationResult result = run("end", PLAN, option(), done, busy, waiting);
        assertEquals("C", load(done).getString("planstatus"));
        assertEquals("B", load(busy).getString("planstatus"));
        assertEquals("A", load(waiting).getString("planstatus"));
        assertEquals(Arrays.asList("盘点计划下所有活动状态均为“已完成”、“已终止”才能完成。", "仅可完成状态为“进行中”的盘点计划。"),
                messages(result));
    }

    @Test
    void onlyValidateStopsBeforeTheTransaction() {
        DynamicObject waiting = plan("A");
        DynamicObject going = plan("B");
        OperationResult result = run("start", PLAN, option("onlyvalidate", "true"), waiting, going);
        assertFalse(result.isSuccess());
        assertEquals("A", load(waiting).getString("planstatus"));
        assertEquals(1, result.getMessages().size());
        assertEquals(going.getLong("id"), result.getMessages().get(0).getPkValue());
    }
}
