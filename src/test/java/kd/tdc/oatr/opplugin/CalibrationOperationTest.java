/*
 * Runs the calibration-session and online-calibration operations through the Host harness, then
 * checks what they store and what they refuse. Each test starts from a reset store holding one
 * activity in status B with one talent map entry. Review objects record their position on that map
 * before calibration. Session saves receive the chosen object ids, the activity and the map
 * through option variables. The online-calibration rows the saves produce are read back as sorted
 * name:position strings.
 */
package kd.tdc.oatr.opplugin;

import static kd.tdc.oatr.opplugin.Host.USER;
import static kd.tdc.oatr.opplugin.Host.create;
import static kd.tdc.oatr.opplugin.Host.load;
import static kd.tdc.oatr.opplugin.Host.messages;
import static kd.tdc.oatr.opplugin.Host.option;
import static kd.tdc.oatr.opplugin.Host.run;
import static kd.tdc.oatr.opplugin.Host.runOn;
import static kd.tdc.oatr.opplugin.Host.save;
import static kd.tdc.oatr.opplugin.Host.talentMap;
import static kd.tdc.oatr.opplugin.Host.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class CalibrationOperationTest {

    private static final String SESSION = "oatr_calibratesession";
    private static final String ONLINE = "oatr_onlinecalibration";

    private DynamicObject activity;
    /**
     * The talent map entry's id as a string, the form used by the objects' map keys, the rows'
     * talentmap field and the talentmap option.
     */
    private String mapId;

    @BeforeEach
    void setUp() {
        // Resetting first means each test sees only the rows it creates, which the single-row and
        // USER checks below depend on.
        Host.reset();
        activity = create("oatr_reviewactivity", "activitystatus", "B");
        activity.getDynamicObjectCollection("talentmapentry").addNew().set("talentmapconfig_tag",
                talentMap("score", Arrays.asList("50"), "score", Arrays.asList("50"), Arrays.asList("20%"), 4));
        update(activity);
        // The id is read from the entry after the update, so it names the stored map entry.
        mapId = String.valueOf(activity.getDynamicObjectCollection("talentmapentry").get(0).getLong("id"));
    }

    /**
     * Creates a review object in status B of the setup activity with its own person row. The
     * position given here is what the session rows later show after the colon.
     */
    private DynamicObject object(String name, String position) {
        DynamicObject object = create("oatr_reviewobject", "name", name, "person", save("hrpi_person", "name", name),
                "reviewactivity", activity, "reviewstatus", "B");
        DynamicObject before = object.getDynamicObjectCollection("entryentity_mapbefore").addNew();
        before.set("mapbeforekey", mapId);
        before.set("mapbeforevalue", position);
        return update(object);
    }

    /**
     * Builds a session without storing it; callers either update it or hand it to a save run. Each
     * organizer becomes a row of organizers, set through fbasedataid.
     */
    private DynamicObject session(String status, Object... organizers) {
        DynamicObject session = create(SESSION, "reviewactivity", activity, "calibratestatus", status);
        for (Object organizer : organizers) {
            session.getDynamicObjectCollection("organizers").addNew().set("fbasedataid", organizer);
        }
        return session;
    }

    private OperateOption saveOption(String opName, DynamicObject... objects) {
        // Ids are joined as a bracketed list, so ids 11 and 12 give "[11,12]" and no objects give
        // "[]".
        return option("reviewObjIds", Arrays.stream(objects).map(o -> String.valueOf(o.getLong("id")))
                        .collect(Collectors.joining(",", "[", "]")),
                "activityId", String.valueOf(activity.getLong("id")), "talentmap", mapId, "opName", opName);
    }

    /**
     * Sorting makes the check independent of row order; Ann at 1 and Bob at 4 give "Ann:1,Bob:4".
     */
    private static String rows(DynamicObject session) {
        return Arrays.stream(new HRBaseServiceHelper(ONLINE).query("id", new QFilter("calibratesession", "=", session.getLong("id")).toArray()))
                .map(row -> row.getString("person.name") + ":" + row.getString("calibratebefore")).sorted().collect(Collectors.joining(","));
    }

    @Test
    void sessionSaveSyncsItsRowsWithTheChosenObjects() {
        DynamicObject ann = object("Ann", "1");
        DynamicObject bob = object("Bob", "4");
        DynamicObject cai = object("Cai", "2");
        DynamicObject session = session("A", USER);
        // The session is only created, so this save stores it together with rows for Ann and Bob.
        OperationResult result = runOn("save", SESSION, session, saveOption("保存", ann, bob));
        assertTrue(result.isSuccess(), result.toString());
        assertEquals(2, load(session).getInt("calibratepersonnum"));
        assertEquals("Ann:1,Bob:4", rows(session));
        // The rows carry the map id passed in the talentmap option.
        assertEquals(mapId, new HRBaseServiceHelper(ONLINE).queryOne("talentmap", null).getString("talentmap"));

        // Saving again with Bob and Cai syncs the rows: Ann's row goes, Bob's stays at position 4,
        // Cai's is added, and the count stays at 2.
        assertTrue(runOn("save", SESSION, load(session), saveOption("保存", bob, cai)).isSuccess());
        assertEquals("Bob:4,Cai:2", rows(session));
        assertEquals(2, load(session).getInt("calibratepersonnum"));
        // The save also records the acting user on the activity as colbizdatauser.
        assertEquals(USER, load(activity).getLong("colbizdatauser.id"));
    }

    @Test
    void sessionSaveChecksTheOrganizerTheStoredStatusAndTheActivity() {
        DynamicObject ended = save(SESSION, "reviewactivity", activity, "calibratestatus", "C");
        OperateOption option = saveOption("保存");
        // This flag turns on the organizer check. The stored session has no organizers and status
        // C, so both the organizer message and the status message appear.
        option.setVariableValue("collaboration_flag", "1");
        assertEquals(Arrays.asList("只有活动管理员及校准会组织者可操作保存。", "仅可保存状态为“待启动”、“进行中”的校准会。"),
                messages(runOn("save", SESSION, load(ended), option)));
        // With the activity stopped (D), joining is refused even though the session is in status
        // A.
        activity.set("activitystatus", "D");
        update(activity);
        assertEquals(Collections.singletonList("盘点活动状态为“待启动”、“进行中”，才能加入。"),
                messages(run("donothing_join", SESSION, saveOption("加入"),
                        save(SESSION, "reviewactivity", activity, "calibratestatus", "A"))));
    }

    @Test
    void joinAndRemovePassForAnOpenActivity() {
        DynamicObject session = save(SESSION, "reviewactivity", activity, "calibratestatus", "A");
        // With the activity in status B, join and remove pass even when no objects are chosen.
        assertTrue(run("donothing_join", SESSION, saveOption("加入"), session).isSuccess());
        assertTrue(run("donothing_remove", SESSION, saveOption("移出"), session).isSuccess());
    }

    @Test
    void sessionDeleteNeedsAWaitingSessionAndInCollaborationModeAnOrganizer() {
        DynamicObject waiting = update(session("A", USER));
        DynamicObject going = update(session("B", USER));
        DynamicObject others = update(session("A", save("bos_user")));
        // The three sessions go through one delete call and each is checked on its own. Only the
        // waiting session organized by USER is deleted, and each of the other two adds one
        // message.
        OperationResult result = run("delete", SESSION, option("collaboration_flag", "1"), waiting, going, others);
        assertEquals(Arrays.asList("仅可删除状态为“待启动”的校准会。", "只有活动管理员及校准会组织者可操作删除。"), messages(result));
        assertNull(load(waiting));
        assertNotNull(load(going));
        assertNotNull(load(others));
    }

    /**
     * Stores an online-calibration row directly rather than through a session save, so a test can
     * point it at any talentmap value, including one with no matching entry.
     */
    private DynamicObject row(DynamicObject session, DynamicObject object, String talentMap) {
        return save(ONLINE, "reviewactivity", activity, "calibratesession", session, "reviewobject", object,
                "person", object.getDynamicObject("person"), "talentmap", talentMap);
    }

    @Test
    void onlineCalibrateIsRefusedWhenTheSessionsTalentMapIsGone() {
        DynamicObject object = object("Ann", "1");
        DynamicObject current = update(session("A"));
        row(current, object, mapId);
        DynamicObject stale = update(session("A"));
        // No talent map entry of the activity has id 999, so only the stale session is refused,
        // and its id is the message's pk value.
        row(stale, object, "999");
        OperationResult result = run("donothing_onlinecalibrate", SESSION, option(), current, stale);
        assertEquals(Collections.singletonList("宫格地图已不存在，可能被其他人删除了，请在校准会中重新选择数据。"), messages(result));
        assertEquals(stale.getLong("id"), result.getMessages().get(0).getPkValue());
    }

    @Test
    void beginAndFinishMoveTheSessionAndWriteTheResultsToTheObjects() {
        DynamicObject ann = object("Ann", "1");
        DynamicObject bob = object("Bob", "2");
        DynamicObject session = update(session("A"));
        DynamicObject annRow = row(session, ann, mapId);
        DynamicObject bobRow = row(session, bob, mapId);
        // Beginning calibration moves the session from A to B and copies each object's map
        // position into calibratebefore, for example 1 for Ann.
        assertTrue(run("donothing_begincalibrate", ONLINE, option(), annRow, bobRow).isSuccess());
        assertEquals("B", load(session).getString("calibratestatus"));
        assertEquals("1", load(annRow).getString("calibratebefore"));

        DynamicObject calibrated = load(annRow);
        // Only Ann is given a result, 4; Bob's row keeps none.
        calibrated.set("calibrateresult", "4");
        update(calibrated);
        // Finishing moves the session to C. Ann, who has a result, moves to review status C with
        // an entryentity_map row holding the map id, value 4 and block name "Block 4". Bob,
        // without a result, stays in B.
        assertTrue(run("donothing_finishcalibrate", ONLINE, option(), annRow, bobRow).isSuccess());
        assertEquals("C", load(session).getString("calibratestatus"));
        DynamicObject annNow = load(ann);
        assertEquals("C", annNow.getString("reviewstatus"));
        DynamicObject map = annNow.getDynamicObjectCollection("entryentity_map").get(0);
        assertEquals(Arrays.asList(mapId, "4", "Block 4"),
                Arrays.asList(map.getString("mapkey"), map.getString("mapvalue"), map.getString("mapname")));
        assertEquals("B", load(bob).getString("reviewstatus"));
        // Bob's row is still stamped with USER as modifier and with a modify time, even though it
        // has no result.
        assertEquals(USER, load(bobRow).getLong("modifier.id"));
        assertNotNull(load(bobRow).getDate("modifytime"));
    }
}
