/*
 * Checks the review activity operations against stored data. Save is covered with its button
 * permissions, its activity counts on the plan and template, and its undo when a save fails. A
 * later save recomputes each object's talent map position. The start, end, stop and delete
 * operations are checked with their status rules. setUp seeds an org, a plan with activitynum 0
 * and a template with activitynum 2, and the activity helper links every activity to all three.
 * closingActivity builds the shared data for end and stop, and assertSnapshotsAndOrgTree checks
 * what both of them write.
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
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ReviewActivityOperationTest {

    private static final String ACTIVITY = "oatr_reviewactivity";
    private static final String OBJECT = "oatr_reviewobject";
    /**
     * Permission item ids that the tests grant through PermissionServiceHelper.grant; a new
     * activity's save is granted NEW_BUTTON, while an existing one's is granted EDIT_BUTTON.
     */
    private static final String NEW_BUTTON = "47156aff000000ac";
    private static final String EDIT_BUTTON = "4715a0df000000ac";

    private DynamicObject org;
    private DynamicObject plan;
    private DynamicObject template;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = save("bos_org", "name", "Head office");
        plan = save("oatr_reviewplan", "planstatus", "B", "activitynum", 0);
        template = save("oatr_reviewactivitytpl", "activitynum", 2);
    }

    private DynamicObject activity(String status) {
        return save(ACTIVITY, "activitystatus", status, "createorg", org, "reviewplan", plan, "activitytemplate", template);
    }

    @Test
    void saveOfANewActivityCountsItOnItsPlanAndTemplate() {
        // The grant names the org, and the activity below uses the same createorg.
        PermissionServiceHelper.grant(USER, ACTIVITY, NEW_BUTTON, false, org.getLong("id"));
        DynamicObject activity = create(ACTIVITY, "createorg", org, "reviewplan", plan, "activitytemplate", template);
        OperateOption option = option();
        OperationResult result = runOn("save", ACTIVITY, activity, option);
        assertTrue(result.isSuccess(), result.toString());
        // A new activity is stored with status "A".
        assertEquals("A", load(activity).getString("activitystatus"));
        // The counts go up by one each: the plan from 0 to 1 and the template from 2 to 3.
        assertEquals(1, load(plan).getInt("activitynum"));
        assertEquals(3, load(template).getInt("activitynum"));
        // The save leaves this variable on the option, which is visible because the same option
        // object is passed in.
        assertTrue(option.containsVariable("update_num_flagreviewplan"));
    }

    @Test
    void saveIsRefusedWithoutSavePermissionOnTheCreateOrg() {
        // Only NEW_BUTTON is granted, and that is not enough to save an existing activity.
        PermissionServiceHelper.grant(USER, ACTIVITY, NEW_BUTTON, true);
        DynamicObject activity = activity("A");
        OperationResult result = run("save", ACTIVITY, option(), activity);
        assertEquals(Collections.singletonList("无“我管理的盘点活动”的“保存”权限，请联系管理员。"), messages(result));
        PermissionServiceHelper.grant(USER, ACTIVITY, EDIT_BUTTON, true);
        assertTrue(run("save", ACTIVITY, option(), activity).isSuccess());
    }

    @Test
    void aFailedSaveUndoesTheCountsInRollback() {
        PermissionServiceHelper.grant(USER, ACTIVITY, EDIT_BUTTON, true);
        DynamicObject activity = load(activity("A"));
        // The plan's count is set to 1 so that a failed move away from it would show as a change.
        plan.set("activitynum", 1);
        update(plan);
        DynamicObject otherPlan = save("oatr_reviewplan", "activitynum", 4);
        activity.set("reviewplan", otherPlan);
        activity.set("name", "renamed");
        // The activity moves from plan to otherPlan and is renamed, then the failing save runs, so
        // every change made by the save must be undone.
        OperationResult result = runOn("save_failing", ACTIVITY, activity, option());
        assertFalse(result.isSuccess());
        // Both counts are as before the run (4 and 1), and the new name was not stored.
        assertEquals(4, load(otherPlan).getInt("activitynum"));
        assertEquals(1, load(plan).getInt("activitynum"));
        assertNull(load(activity).getString("name"));
        // The same change under a real save moves one count: otherPlan goes from 4 to 5 and plan
        // from 1 to 0.
        assertTrue(runOn("save", ACTIVITY, activity, option()).isSuccess());
        assertEquals(5, load(otherPlan).getInt("activitynum"));
        assertEquals(0, load(plan).getInt("activitynum"));
    }

    @Test
    void aFailedDeleteKeepsTheActivityAndTheCounts() {
        DynamicObject activity = activity("A");
        plan.set("activitynum", 1);
        update(plan);
        // The counts are 1 and 2 before the run, and the failed delete must leave them and the
        // activity as they are.
        assertFalse(run("delete_failing", ACTIVITY, option(), activity).isSuccess());
        assertNotNull(load(activity));
        assertEquals(1, load(plan).getInt("activitynum"));
        assertEquals(2, load(template).getInt("activitynum"));
    }

    /** An activity with a 3 x 3 map: score x axis 60 / 80, percent y axis 30% / 70%. */
    private DynamicObject activityWithMap(DynamicObject x, DynamicObject y, String config) {
        DynamicObject activity = activity("A");
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        // A stored grid template is linked, even an empty one, so the row refers to a real record.
        map.set("gridtemplate", save("oatr_gridtemplate"));
        map.set("xaxisdim", x);
        map.set("yaxisdim", y);
        // The config JSON from talentMap is stored as a string in talentmapconfig_tag.
        map.set("talentmapconfig_tag", config);
        return update(activity);
    }

    private DynamicObject objectWithValues(DynamicObject activity, DynamicObject x, String xValue, DynamicObject y, String yValue) {
        DynamicObject object = create(OBJECT, "reviewactivity", activity);
        for (Object[] value : new Object[][]{{x, xValue}, {y, yValue}}) {
            // A null value adds no row, so an object can lack a value on one axis.
            if (value[1] != null) {
                DynamicObject row = object.getDynamicObjectCollection("entryentity_dimension").addNew();
                row.set("dimension", value[0]);
                row.set("dimensionvalue", value[1]);
            }
        }
        return update(object);
    }

    private static String position(DynamicObject object) {
        // Each mapbefore row is written as "value name" and rows are joined with ";"; an object
        // without rows gives "".
        return load(object).getDynamicObjectCollection("entryentity_mapbefore").stream()
                .map(row -> row.getString("mapbeforevalue") + " " + row.getString("mapbeforename")).collect(Collectors.joining(";"));
    }

    @Test
    void saveRecomputesTheMapPositionsOfScorePercentAndGradeAxes() {
        PermissionServiceHelper.grant(USER, ACTIVITY, EDIT_BUTTON, true);
        DynamicObject x = save("oatr_reviewdimension");
        DynamicObject y = save("oatr_reviewdimension");
        // Two cuts per axis give three parts on each axis, which is why nine blocks are
        // configured.
        DynamicObject scorePercent = activityWithMap(x, y, talentMap("score", Arrays.asList("60", "80"),
                "percent", Arrays.asList("30%", "70%"), Arrays.asList("20%"), 9));
        DynamicObject top = objectWithValues(scorePercent, x, "85", y, "50%");
        DynamicObject low = objectWithValues(scorePercent, x, "60", y, "10");
        DynamicObject noY = objectWithValues(scorePercent, x, "70", y, null);
        assertTrue(run("save", ACTIVITY, option(), scorePercent).isSuccess());
        // The test expects x 85 (above 80) with y 50% (between 30% and 70%) to land in block 6,
        // and x 60 with y 10 to land in block 2.
        assertEquals("6 Block 6", position(top));
        assertEquals("2 Block 2", position(low));
        // Without a y value the object gets no position row at all.
        assertEquals("", position(noY));
        String mapId = String.valueOf(load(scorePercent).getDynamicObjectCollection("talentmapentry").get(0).getLong("id"));
        // mapbeforekey holds the id of the activity's talentmapentry row that produced the
        // position.
        assertEquals(mapId, load(top).getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforekey"));

        // Grade scale values are segments, so "B,A" puts both grades in one segment. The grade
        // axis has 2 parts and the score cut 50 gives 2 more, which makes 4 blocks.
        DynamicObject grade = activityWithMap(x, y, talentMap("grade", Arrays.asList("C", "B,A"),
                "score", Arrays.asList("50"), Arrays.asList("20%"), 4));
        DynamicObject gradeA = objectWithValues(grade, x, "A", y, "40");
        DynamicObject unknown = objectWithValues(grade, x, "D", y, "40");
        // Both activities are saved in one run. The test expects grade A with score 40 (below 50)
        // in block 2, and grade D, which is in no segment, to get no position.
        assertTrue(run("save", ACTIVITY, option(), scorePercent, grade).isSuccess());
        assertEquals("2 Block 2", position(gradeA));
        assertEquals("", position(unknown));
    }

    private DynamicObject evaluationItem(String name) {
        return save("oatr_evaluationitem", "name", name);
    }

    @Test
    void startFillsTheDimensionItemsAndStartsTheWaitingObjects() {
        DynamicObject drive = evaluationItem("Drive");
        DynamicObject care = evaluationItem("Care");
        DynamicObject scheme = create("oatr_evaluationscheme");
        // Items are added in the order Drive, then Care; the start operation copies them in that
        // order.
        scheme.getDynamicObjectCollection("entryentity").addNew().set("evaluationitem", drive);
        scheme.getDynamicObjectCollection("entryentity").addNew().set("evaluationitem", care);
        update(scheme);
        DynamicObject emptyScheme = save("oatr_evaluationscheme");
        DynamicObject activity = activity("A");
        activity.getDynamicObjectCollection("dimesionentry").addNew().set("evaluationscheme", scheme);
        activity.getDynamicObjectCollection("dimesionentry").addNew().set("evaluationscheme", emptyScheme);
        update(activity);
        DynamicObject waiting = save(OBJECT, "reviewactivity", activity, "reviewstatus", "A");
        DynamicObject stopped = save(OBJECT, "reviewactivity", activity, "reviewstatus", "E");

        // The test expects a run with onlyvalidate "true" to report no success and to leave the
        // status at "A".
        assertFalse(run("start", ACTIVITY, option("onlyvalidate", "true"), activity).isSuccess());
        assertEquals("A", load(activity).getString("activitystatus"));

        OperationResult result = run("start", ACTIVITY, option(), activity);
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject started = load(activity);
        assertEquals("B", started.getString("activitystatus"));
        // The first dimension row receives the scheme's items in scheme order, while the row with
        // the empty scheme receives none.
        assertEquals(Arrays.asList(drive.getLong("id"), care.getLong("id")), started.getDynamicObjectCollection("dimesionentry")
                .get(0).getDynamicObjectCollection("dimevaluation").stream().map(row -> row.getLong("fbasedataid_id"))
                .collect(Collectors.toList()));
        assertTrue(started.getDynamicObjectCollection("dimesionentry").get(1).getDynamicObjectCollection("dimevaluation").isEmpty());
        // Start moves objects in status "A" to "B" and leaves the object in "E" untouched.
        assertEquals("B", load(waiting).getString("reviewstatus"));
        assertEquals("E", load(stopped).getString("reviewstatus"));
        // A second start is refused, because only an activity in the waiting-to-start status can
        // be started.
        assertEquals(Collections.singletonList("盘点活动状态为“待启动”，才能启动。"), messages(run("start", ACTIVITY, option(), activity)));
    }

    @Test
    void startChecksTheRequiredTalentMapFields() {
        DynamicObject activity = activity("A");
        // A talent map row with only referstrategy set is missing its grid type, x axis and y
        // axis, which are the three fields named in the message.
        activity.getDynamicObjectCollection("talentmapentry").addNew().set("referstrategy", "1");
        update(activity);
        OperationResult result = run("start", ACTIVITY, option(), activity);
        assertEquals(Collections.singletonList("请按要求填写“宫格类型”、“横轴”、“纵轴”。"), messages(result));
        assertEquals("A", load(activity).getString("activitystatus"));
    }

    /** An activity with a group, a dimension with items, and an object in progress and one stopped. */
    private DynamicObject[] closingActivity(String activityStatus, String progressStatus) {
        // The returned array holds, in order: activity, group, in-progress object, stopped object,
        // its questionnaire, the stopped object's questionnaire and the admin org.
        DynamicObject activity = activity(activityStatus);
        DynamicObject dimension = activity.getDynamicObjectCollection("dimesionentry").addNew();
        dimension.getDynamicObjectCollection("dimevaluation").addNew().set("fbasedataid", evaluationItem("Drive"));
        dimension.getDynamicObjectCollection("dimevaluation").addNew().set("fbasedataid", evaluationItem("Care"));
        update(activity);
        DynamicObject group = create("oatr_reviewgroup", "reviewactivity", activity);
        DynamicObject collaborator = group.getDynamicObjectCollection("entryentity").addNew();
        collaborator.set("collaborator", save("bos_user", "name", "Ann"));
        collaborator.set("colstatus", "1");
        update(group);
        DynamicObject adminOrg = save("haos_adminorg", "name", "Sales");
        DynamicObject person = save("hrpi_person", "name", "Bob");
        DynamicObject inProgress = create(OBJECT, "reviewactivity", activity, "reviewgroup", group, "reviewstatus", progressStatus,
                "person", person, "adminorg", adminOrg);
        DynamicObject before = inProgress.getDynamicObjectCollection("entryentity_mapbefore").addNew();
        // This position row is what end copies into entryentity_map and reviewresult.
        before.set("mapbeforekey", "11");
        before.set("mapbeforename", "Star");
        before.set("mapbeforevalue", "9");
        update(inProgress);
        // The stopped object shares the admin org, so the org tree row counts two objects.
        DynamicObject stopped = save(OBJECT, "reviewactivity", activity, "reviewgroup", group, "reviewstatus", "E",
                "adminorg", adminOrg);
        DynamicObject question = save("oatr_employeeeval", "reviewobject", inProgress, "evalstatus", "A");
        DynamicObject stoppedQuestion = save("oatr_superioreval", "reviewobject", stopped, "evalstatus", "A");
        return new DynamicObject[]{activity, group, inProgress, stopped, question, stoppedQuestion, adminOrg};
    }

    private static void assertSnapshotsAndOrgTree(DynamicObject[] data) {
        DynamicObject activity = load(data[0]);
        // Item names are joined with "、" in row order.
        assertEquals("Drive、Care", activity.getDynamicObjectCollection("dimesionentry").get(0).getString("evalitemnames"));
        assertEquals("Ann", load(data[1]).getDynamicObjectCollection("entryentity").get(0).getString("colname"));
        assertEquals("Bob", load(data[2]).getString("personname"));
        assertEquals("Sales", load(data[3]).getString("adminorgname"));
        DynamicObject orgRow = activity.getDynamicObjectCollection("orgtreeentry").get(0);
        // One org tree row per admin org, with objnum counting both objects, including the stopped
        // one.
        assertEquals(data[6].getLong("id"), orgRow.getLong("adminorg.id"));
        assertEquals(2, orgRow.getInt("objnum"));
        // The stopped object's questionnaire keeps status "A", so end and stop leave it alone.
        assertEquals("A", load(data[5]).getString("evalstatus"));
    }

    @Test
    void endClosesTheActivityKeepsSnapshotsAndSyncsTheResults() {
        // The activity is in status "B" and the object in "B"; the test expects end to take both
        // to their final states.
        DynamicObject[] data = closingActivity("B", "B");
        OperationResult result = run("end", ACTIVITY, option(), data[0]);
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject ended = load(data[0]);
        assertEquals("C", ended.getString("activitystatus"));
        assertNotNull(ended.getDate("finishtime"));
        assertSnapshotsAndOrgTree(data);
        DynamicObject object = load(data[2]);
        assertEquals("D", object.getString("reviewstatus"));
        // The position value and name from entryentity_mapbefore become the result in
        // entryentity_map and reviewresult.
        assertEquals("9", object.getDynamicObjectCollection("entryentity_map").get(0).getString("mapvalue"));
        assertEquals("Star", object.getString("reviewresult"));
        assertEquals("E", load(data[3]).getString("reviewstatus"));
        DynamicObject question = load(data[4]);
        assertEquals("C", question.getString("evalstatus"));
        // The pending questionnaire is terminated with a fixed reason meaning "terminated because
        // the review was completed".
        assertEquals("基于完成盘点执行问卷终止", question.getString("terminatedesc"));
        // A second end is refused, because only an activity in progress can be completed.
        assertEquals(Collections.singletonList("仅可完成状态为“进行中”的盘点活动。"), messages(run("end", ACTIVITY, option(), data[0])));
    }

    @Test
    void stopEndsTheObjectsReviewAndTerminatesTheirQuestionnaires() {
        // Stop is run from status "A", which is one of the two statuses it accepts.
        DynamicObject[] data = closingActivity("A", "A");
        OperationResult result = run("stop", ACTIVITY, option(), data[0]);
        assertTrue(result.isSuccess(), result.toString());
        assertEquals("D", load(data[0]).getString("activitystatus"));
        assertSnapshotsAndOrgTree(data);
        // The in-progress object moves to "F" under stop, where end would give "D".
        assertEquals("F", load(data[2]).getString("reviewstatus"));
        assertEquals("E", load(data[3]).getString("reviewstatus"));
        assertEquals("基于终止盘点执行问卷终止", load(data[4]).getString("terminatedesc"));
        // A second stop is refused, because the activity must be in progress or waiting to start.
        assertEquals(Collections.singletonList("仅可终止状态为“进行中”、“待启动”的盘点活动。"),
                messages(run("stop", ACTIVITY, option(), data[0])));
    }

    @Test
    void deleteRemovesAWaitingActivityWithItsGroupsToolsAndObjects() {
        DynamicObject waiting = activity("A");
        plan.set("activitynum", 1);
        // The plan's count is set to 1 so the delete can be seen to bring it down to 0.
        update(plan);
        DynamicObject group = save("oatr_reviewgroup", "reviewactivity", waiting);
        DynamicObject tool = save("oatr_reviewtool", "reviewactivity", waiting);
        DynamicObject object = save(OBJECT, "reviewactivity", waiting);
        DynamicObject going = activity("B");
        OperationResult result = run("delete", ACTIVITY, option(), waiting, going);
        // Only the activity in "B" is refused. The other one is removed with its group, tool and
        // object, and the plan count drops from 1 to 0 and the template count from 2 to 1.
        assertEquals(Collections.singletonList("仅可删除状态为“待启动”的盘点活动。"), messages(result));
        assertNull(load(waiting));
        assertNotNull(load(going));
        assertEquals(0, load(plan).getInt("activitynum"));
        assertEquals(1, load(template).getInt("activitynum"));
        assertNull(load(group));
        assertNull(load(tool));
        assertNull(load(object));
    }
}
