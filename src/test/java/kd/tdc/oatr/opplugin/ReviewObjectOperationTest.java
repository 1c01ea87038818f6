/*
 * Tests the review-object operations: save, joining a group, importing objects, dimension results
 * and evaluations, delete, stop, changing group or evaluator, and collaboration checks, all
 * through the Host helpers. setUp gives each test two admin orgs, an activity at status B and two
 * groups of that activity, all held in fields. The helper methods build talent files, review
 * objects and operate options from these fields. Each test runs an operation with run or runOn,
 * then reloads records with load and checks messages, their pk values and stored fields. Some
 * tests also drive an operation plugin's hooks directly.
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
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectJoinOp;

class ReviewObjectOperationTest {

    /**
     * Entity key used for every review-object save, load and run in this class.
     */
    private static final String OBJECT = "oatr_reviewobject";

    /**
     * These five fields are rebuilt by setUp before every test, so a test may change them freely.
     */
    private DynamicObject org;
    private DynamicObject otherOrg;
    /**
     * Changed by personScope and by several tests, then written back with update so later loads
     * and operations see the change.
     */
    private DynamicObject activity;
    private DynamicObject group;
    private DynamicObject otherGroup;

    @BeforeEach
    void setUp() {
        // Called before any save so each test starts from Host's reset state rather than the
        // records of an earlier test.
        Host.reset();
        org = save("haos_adminorg", "name", "Sales");
        otherOrg = save("haos_adminorg", "name", "Plant");
        activity = save("oatr_reviewactivity", "activitystatus", "B");
        group = save("oatr_reviewgroup", "number", "G1", "name", "Group one", "reviewactivity", activity);
        otherGroup = save("oatr_reviewgroup", "number", "G2", "name", "Group two", "reviewactivity", activity);
    }

    /**
     * Limits the activity's person scope to one admin org and stores it; the tests named for a
     * person scope call this before running their operation.
     */
    private void personScope(DynamicObject scopeOrg) {
        // Builds a one-rule JSON filter by concatenation: field adminorg.id, comparison in, and a
        // one-element id list, so an org with id 7 yields value [7].
        activity.set("perscopefilter_tag", "[{\"field\":\"adminorg.id\",\"cp\":\"in\",\"value\":[" + scopeOrg.getLong("id") + "]}]");
        update(activity);
    }

    /**
     * Saves a bos_user, then a person linked to it carrying the quit flag, then a talent file that
     * uses number as both number and name; the stale case passes dataStatus "0" and the other
     * cases pass "1".
     */
    private static DynamicObject file(String number, DynamicObject fileOrg, String dataStatus, boolean quit) {
        DynamicObject person = save("hrpi_person", "name", number, "isquit", quit, "user", save("bos_user", "name", number));
        return save("tdcs_talentfile", "number", number, "name", number, "person", person, "adminorg", fileOrg,
                "datastatus", dataStatus);
    }

    /**
     * Copies number, name, person and admin org from the file so the object agrees with its talent
     * file; the activity is always this test's activity, and a null group leaves the object
     * outside every group.
     */
    private DynamicObject object(DynamicObject file, DynamicObject objectGroup, String status) {
        return save(OBJECT, "number", file.getString("number"), "name", file.getString("name"), "talentfile", file,
                "person", file.getDynamicObject("person"), "adminorg", file.getDynamicObject("adminorg"),
                "reviewactivity", activity, "reviewgroup", objectGroup, "reviewstatus", status);
    }

    /**
     * Shortcut for a file in org with data status "1" whose person has not quit.
     */
    private DynamicObject object(String number, DynamicObject objectGroup, String status) {
        return object(file(number, org, "1", false), objectGroup, status);
    }

    /**
     * Host.option builds the option from the key-value pairs first; the activity id is then added
     * as a string under both reviewactivity and activityId, so either key is present for whichever
     * one the operation reads.
     */
    private OperateOption activityOption(String... keyValues) {
        OperateOption option = option(keyValues);
        option.setVariableValue("reviewactivity", String.valueOf(activity.getLong("id")));
        option.setVariableValue("activityId", String.valueOf(activity.getLong("id")));
        return option;
    }

    /**
     * Each id is boxed to Object so the list equals the pk values that pkValues collects from the
     * result messages.
     */
    private static List<Object> ids(DynamicObject... entities) {
        return Arrays.stream(entities).map(entity -> (Object) entity.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void saveAddsAReviewObject() {
        // create builds the object without storing it, so reading N1 back through load shows that
        // the save operation itself persisted it.
        DynamicObject object = create(OBJECT, "number", "N1", "reviewactivity", activity);
        OperationResult result = runOn("save", OBJECT, object, option());
        assertTrue(result.isSuccess(), result.toString());
        assertEquals("N1", load(object).getString("number"));
    }

    /**
     * The four objects are refused for four different reasons: already in a group, stale data
     * status, org outside the scope, and the licence for the one that passes every other check.
     */
    @Test
    void joinRefusesEachFailingObjectAndTheLicenceRefusesTheRest() {
        personScope(org);
        DynamicObject joined = object("Joined", group, "B");
        // Data status "0" on the file is the case that produces the stale-personnel message.
        DynamicObject stale = object(file("Stale", org, "0", false), null, "G");
        // otherOrg lies outside the scope that personScope(org) set, so this object fails the
        // scope rule.
        DynamicObject outside = object(file("Outside", otherOrg, "1", false), null, "G");
        DynamicObject passing = object("Passing", null, "G");
        OperateOption option = activityOption("reviewgroup", String.valueOf(otherGroup.getLong("id")));
        OperationResult result = run("donothing_joinreviewobj", OBJECT, option, joined, stale, outside, passing);
        assertEquals(Arrays.asList("Joined已加入盘点组：Group one。",
                "Stale的人事事务发生变化，请至【盘点人员范围配置】中点击“获取范围下人员”，更新人员信息。",
                "Outside不符合该盘点活动的人员范围规则。", "No licence is available for this application."), messages(result));
        // One message per object, in input order, each carrying its object's id as pk value.
        assertEquals(ids(joined, stale, outside, passing), pkValues(result));
        // Only the licence refusal is checked to be FatalError, and the passing object is still
        // outside any group afterwards.
        assertEquals(ErrorLevel.FatalError, result.getMessages().get(3).getLevel());
        assertNull(load(passing).getDynamicObject("reviewgroup"));

        // At activity status C, running the passing object again yields only the status message
        // and no licence message.
        activity.set("activitystatus", "C");
        update(activity);
        assertEquals(Collections.singletonList("盘点活动状态为“进行中”、“待启动”，才能添加盘点对象。"),
                messages(run("donothing_joinreviewobj", OBJECT, option, load(passing))));
    }

    @Test
    void joinChecksTheLicenceOnEveryPassingObjectOfAPerson() {
        personScope(org);
        DynamicObject firstFile = file("First", org, "1", false);
        DynamicObject firstJoined = object(firstFile, group, "B");
        DynamicObject firstPassing = object(firstFile, null, "G");
        DynamicObject secondFile = file("Second", org, "1", false);
        DynamicObject secondOne = object(secondFile, null, "G");
        DynamicObject secondTwo = object(secondFile, null, "G");
        OperationResult result = run("donothing_joinreviewobj", OBJECT,
                activityOption("reviewgroup", String.valueOf(otherGroup.getLong("id"))), firstJoined, firstPassing, secondOne, secondTwo);
        String licence = "No licence is available for this application.";
        assertEquals(Arrays.asList("First已加入盘点组：Group one。", licence, licence, licence), messages(result));
        assertEquals(ids(firstJoined, firstPassing, secondOne, secondTwo), pkValues(result));
        // The object already in group one stays there even though the option names otherGroup.
        assertEquals(group.getLong("id"), load(firstJoined).getLong("reviewgroup.id"));
        for (DynamicObject passing : new DynamicObject[] {firstPassing, secondOne, secondTwo}) {
            assertNull(load(passing).getDynamicObject("reviewgroup"));
        }
    }

    /**
     * Collects pk values in message order so they can be compared with ids(...) by position.
     */
    private static List<Object> pkValues(OperationResult result) {
        return result.getMessages().stream().map(message -> message.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void joinPutsTheObjectsInTheGroupOnceTheLicencePasses() {
        DynamicObject quit = object(file("Quit", org, "1", true), null, "G");
        DynamicObject staying = object("Staying", null, "G");
        ReviewObjectJoinOp join = new ReviewObjectJoinOp();
        join.initialize(activityOption("reviewgroup", String.valueOf(group.getLong("id"))), "donothing_joinreviewobj",
                new OperationResult());
        // Entities are loaded fresh so the hooks see their stored state; both hooks receive the
        // same array in begin-then-end order.
        DynamicObject[] entities = {load(quit), load(staying)};
        join.beginOperationTransaction(new BeginOperationTransactionArgs(entities));
        join.endOperationTransaction(new EndOperationTransactionArgs(entities));

        DynamicObject joinedQuit = load(quit);
        assertEquals(group.getLong("id"), joinedQuit.getLong("reviewgroup.id"));
        assertEquals("B", joinedQuit.getString("reviewstatus"));
        // The quit person's object joins like the other but gets an error row; the object whose
        // person stayed has none.
        assertEquals("已离职", joinedQuit.getDynamicObjectCollection("errormsgentry").get(0).getString("errormsgcontent"));
        assertTrue(load(staying).getDynamicObjectCollection("errormsgentry").isEmpty());
        DynamicObject joinedActivity = load(activity);
        // Both objects count toward the activity's person total, and since both are in org they
        // land in a single org-tree row with objnum 2.
        assertEquals(2, joinedActivity.getInt("reviewpersonnum"));
        assertEquals(2, joinedActivity.getDynamicObjectCollection("orgtreeentry").get(0).getInt("objnum"));
    }

    /**
     * Reads the arguments as number, group-number pairs, so the count must be even or
     * numberGroups[i + 1] goes out of bounds; ("F1","G1","F2","NONE") gives
     * [{"number":"F1","reviewgroup":{"number":"G1"}},{"number":"F2","reviewgroup":{"number":"NONE"}}].
     */
    private static String successData(String... numberGroups) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < numberGroups.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"number\":\"").append(numberGroups[i])
                    .append("\",\"reviewgroup\":{\"number\":\"").append(numberGroups[i + 1]).append("\"}}");
        }
        return json.append("]").toString();
    }

    /**
     * Talent file ids become a JSON array such as [11,12]; the import runs on a blank created
     * object, and its real input is carried by the options.
     */
    private OperationResult importObjects(String successData, DynamicObject... files) {
        String talentFiles = Arrays.stream(files).map(file -> String.valueOf(file.getLong("id"))).collect(Collectors.joining(",", "[", "]"));
        return runOn("import_obj", OBJECT, create(OBJECT),
                activityOption("successData", successData, "talentFiles", talentFiles));
    }

    /**
     * Finds the objects stored for one talent file and asserts there is exactly one, so an import
     * that made a second object for the file fails here.
     */
    private static DynamicObject stored(DynamicObject file) {
        List<DynamicObject> found = Arrays.stream(new HRBaseServiceHelper(OBJECT)
                .query("id", new QFilter("talentfile", "=", file.getLong("id")).toArray()))
                .collect(Collectors.toList());
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    void importWithoutPersonScopeMakesNewObjectsForEveryFile() {
        activity.set("activitystatus", "A");
        update(activity);
        DynamicObject quitFile = file("F1", org, "1", true);
        DynamicObject otherFile = file("F2", org, "1", false);
        // F2 names group NONE, which matches neither G1 nor G2, so its object is stored without a
        // group.
        OperationResult result = importObjects(successData("F1", "G1", "F2", "NONE"), quitFile, otherFile);
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject first = stored(quitFile);
        assertEquals(group.getLong("id"), first.getLong("reviewgroup.id"));
        assertEquals("A", first.getString("reviewstatus"));
        // The quit file's object carries an error row of type objNotPersonScope.
        assertEquals("objNotPersonScope", first.getDynamicObjectCollection("errormsgentry").get(0).getString("errormsgtype"));
        assertEquals(quitFile.getLong("person.user.id"), first.getLong("user.id"));
        assertNull(stored(otherFile).getDynamicObject("reviewgroup"));
        DynamicObject imported = load(activity);
        // Only one object is in a group after the import, and the activity shows one person, one
        // org-tree row and Host.USER as the collaborating data user.
        assertEquals(1, imported.getInt("reviewpersonnum"));
        assertEquals(1, imported.getDynamicObjectCollection("orgtreeentry").size());
        assertEquals(USER, imported.getLong("colbizdatauser.id"));
    }

    @Test
    void importWithPersonScopeReusesTheObjectsNotInAGroup() {
        personScope(org);
        DynamicObject reusedFile = file("F1", org, "1", false);
        DynamicObject reused = object(reusedFile, null, "G");
        DynamicObject newFile = file("F2", org, "1", false);
        assertTrue(importObjects(successData("F1", "G2", "F2", "G1"), reusedFile, newFile).isSuccess());
        DynamicObject reusedNow = load(reused);
        assertEquals(otherGroup.getLong("id"), reusedNow.getLong("reviewgroup.id"));
        assertEquals("B", reusedNow.getString("reviewstatus"));
        assertEquals(group.getLong("id"), stored(newFile).getLong("reviewgroup.id"));
        assertEquals(2, load(activity).getInt("reviewpersonnum"));
    }

    /**
     * fields is spliced into the JSON as raw members, e.g. "DX":"70", so it must already be valid
     * JSON; the group id goes in as a one-element array, fieldInfo may be null, and the operation
     * runs on a new object with the same number.
     */
    private OperationResult importBill(String operation, String type, DynamicObject object, String fields, String fieldInfo) {
        String billData = "[{\"data\":{\"oatr_reviewobject\":{\"number\":\"" + object.getString("number") + "\"," + fields + "}}}]";
        OperateOption option = activityOption("billData", billData, "importtype", type,
                "groupId", "[" + group.getLong("id") + "]", "fieldInfo", fieldInfo);
        return runOn(operation, OBJECT, create(OBJECT, "number", object.getString("number")), option);
    }

    /**
     * Renders each dimension row of the stored object as number=value/original in stored order,
     * e.g. DX=70/70.
     */
    private static String dimensions(DynamicObject object) {
        return load(object).getDynamicObjectCollection("entryentity_dimension").stream()
                .map(row -> row.getString("dimension.number") + "=" + row.getString("dimensionvalue") + "/" + row.getString("dimorigvalue"))
                .collect(Collectors.joining(","));
    }

    @Test
    void importOfDimensionResultsUpdatesAddsAndPlacesTheObject() {
        DynamicObject x = save("oatr_reviewdimension", "number", "DX");
        DynamicObject y = save("oatr_reviewdimension", "number", "DY");
        activity.getDynamicObjectCollection("dimesionentry").addNew().set("reviewdimension", x);
        activity.getDynamicObjectCollection("dimesionentry").addNew().set("reviewdimension", y);
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", x);
        map.set("yaxisdim", y);
        map.set("talentmapconfig_tag", talentMap("score", Arrays.asList("50"), "score", Arrays.asList("50"),
                Arrays.asList("20%"), 4));
        update(activity);
        DynamicObject object = object("O1", group, "B");
        DynamicObject row = object.getDynamicObjectCollection("entryentity_dimension").addNew();
        row.set("dimension", x);
        row.set("dimensionvalue", "10");
        update(object);

        // In update mode only the existing DX row changes, to 70 for both value and original; DY
        // has no row and is skipped, and no map-before row is written.
        assertTrue(importBill("import_dimresult", "update", object, "\"DX\":\"70\",\"DY\":\"80\"", null).isSuccess());
        assertEquals("DX=70/70", dimensions(object));
        assertTrue(load(object).getDynamicObjectCollection("entryentity_mapbefore").isEmpty());

        // In new mode the missing DY row is added as 20, and the map-before value for DX 70 and DY
        // 20 is 2.
        assertTrue(importBill("import_dimresult", "new", object, "\"DY\":\"20\"", null).isSuccess());
        assertEquals("DX=70/70,DY=20/20", dimensions(object));
        assertEquals("2", load(object).getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforevalue"));

        // In updateandnew mode DY is updated to 90, DZ is not a dimension of the activity and is
        // dropped, and the map-before value becomes 4.
        assertTrue(importBill("import_dimresult", "updateandnew", object, "\"DY\":\"90\",\"DZ\":\"1\"", null).isSuccess());
        assertEquals("DX=70/70,DY=90/90", dimensions(object));
        assertEquals("4", load(object).getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforevalue"));
        assertEquals(USER, load(activity).getLong("colbizdatauser.id"));
    }

    /**
     * Renders evaluation rows as item number=value in stored order.
     */
    private static String evaluations(DynamicObject object) {
        return load(object).getDynamicObjectCollection("entryentity_dimeval").stream()
                .map(row -> row.getString("dimevalitem.number") + "=" + row.getString("dimevalvalue")).collect(Collectors.joining(","));
    }

    @Test
    void importOfEvaluationsUpdatesAndAddsTheItemsOfTheActivity() {
        DynamicObject dimension = save("oatr_reviewdimension", "number", "D1");
        DynamicObject first = save("oatr_evaluationitem", "number", "E01");
        DynamicObject second = save("oatr_evaluationitem", "number", "E02");
        DynamicObject dimensionRow = activity.getDynamicObjectCollection("dimesionentry").addNew();
        dimensionRow.set("reviewdimension", dimension);
        dimensionRow.getDynamicObjectCollection("dimevaluation").addNew().set("fbasedataid", first);
        dimensionRow.getDynamicObjectCollection("dimevaluation").addNew().set("fbasedataid", second);
        update(activity);
        DynamicObject object = object("O1", group, "B");
        DynamicObject row = object.getDynamicObjectCollection("entryentity_dimeval").addNew();
        row.set("evaldim", dimension);
        row.set("dimevalitem", first);
        row.set("dimevalvalue", "3");
        update(object);
        String dimId = String.valueOf(dimension.getLong("id"));
        // Values are keyed first by dimension id, then by item number.
        String values = "\"" + dimId + "\":{\"E01\":\"4\",\"E02\":\"5\",\"E03\":\"6\"}";
        String fieldInfo = "[{\"keyMap\":{\"dimId\":\"" + dimId + "\",\"evaluationItemNum\":\"E01\"}},"
                + "{\"keyMap\":{\"dimId\":\"" + dimId + "\",\"evaluationItemNum\":\"E02\"}},"
                + "{\"keyMap\":{\"dimId\":\"" + dimId + "\",\"evaluationItemNum\":\"E03\"}}]";

        // Update mode changes only the existing E01 row, to 4.
        assertTrue(importBill("import_eval", "update", object, values, fieldInfo).isSuccess());
        assertEquals("E01=4", evaluations(object));
        // updateandnew adds E02=5, and E03 is still ignored.
        assertTrue(importBill("import_eval", "updateandnew", object, values, fieldInfo).isSuccess());
        assertEquals("E01=4,E02=5", evaluations(object));
        // new mode appends E01 and E02 again without checking for existing rows, so the list ends
        // with both items twice.
        assertTrue(importBill("import_eval", "new", object, values, fieldInfo).isSuccess());
        assertEquals("E01=4,E02=5,E01=4,E02=5", evaluations(object));
    }

    /** A waiting questionnaire of the object, and calibration rows in a waiting and an ended session. */
    private DynamicObject[] processData(DynamicObject object) {
        // Callers read the result by index: 0 is the questionnaire, 1 the waiting session, 2 the
        // calibration row.
        DynamicObject question = save("oatr_employeeeval", "reviewobject", object, "evalstatus", "A");
        DynamicObject waiting = save("oatr_calibratesession", "reviewactivity", activity, "calibratestatus", "A",
                "calibratepersonnum", 1);
        DynamicObject row = save("oatr_onlinecalibration", "reviewactivity", activity, "reviewobject", object,
                "calibratesession", waiting);
        return new DynamicObject[]{question, waiting, row};
    }

    @Test
    void deleteRemovesTheObjectsTerminatesTheirQuestionnairesAndCalibrationRows() {
        DynamicObject object = object("O1", group, "B");
        DynamicObject[] data = processData(object);
        DynamicObject calibrated = object("O2", group, "B");
        DynamicObject ended = save("oatr_calibratesession", "reviewactivity", activity, "calibratestatus", "C");
        save("oatr_onlinecalibration", "reviewactivity", activity, "reviewobject", calibrated, "calibratesession", ended);
        OperationResult result = run("delete", OBJECT, option(), object, calibrated);
        assertEquals(Collections.singletonList("人员已存在校准数据，不支持删除，可操作终止盘点。"), messages(result));
        assertNull(load(object));
        assertNotNull(load(calibrated));
        // O1's questionnaire gets a termination note, its calibration row is gone, the session
        // count is 0 and the activity counts only O2.
        assertEquals("基于删除盘点对象执行问卷终止", load(data[0]).getString("terminatedesc"));
        assertNull(load(data[2]));
        assertEquals(0, load(data[1]).getInt("calibratepersonnum"));
        assertEquals(1, load(activity).getInt("reviewpersonnum"));
    }

    @Test
    void deleteWithAPersonScopeResetsTheObjectsInstead() {
        personScope(org);
        DynamicObject object = object("O1", group, "B");
        object.getDynamicObjectCollection("entryentity_mapbefore").addNew().set("mapbeforevalue", "1");
        update(object);
        DynamicObject[] data = processData(object);
        assertTrue(run("delete", OBJECT, option(), object).isSuccess());
        DynamicObject reset = load(object);
        assertNull(reset.getDynamicObject("reviewgroup"));
        assertEquals("G", reset.getString("reviewstatus"));
        assertTrue(reset.getDynamicObjectCollection("entryentity_mapbefore").isEmpty());
        assertEquals("C", load(data[0]).getString("evalstatus"));
        assertNull(load(data[2]));
    }

    @Test
    void stopEndsTheReviewOfTheObjects() {
        DynamicObject object = object("O1", group, "B");
        DynamicObject[] data = processData(object);
        DynamicObject notIn = object("O2", null, "G");
        OperationResult result = run("donothing_stop", OBJECT, option(), object, notIn);
        assertEquals(Collections.singletonList("数据已不存在，无法继续操作，请刷新页面。"), messages(result));
        assertEquals("E", load(object).getString("reviewstatus"));
        // Stopping also terminates the questionnaire, removes the calibration row, drops the
        // session count to 0 and records Host.USER on the activity.
        assertEquals("基于终止盘点执行问卷终止", load(data[0]).getString("terminatedesc"));
        assertNull(load(data[2]));
        assertEquals(0, load(data[1]).getInt("calibratepersonnum"));
        assertEquals(USER, load(activity).getLong("colbizdatauser.id"));
        // Stopping O1 again at status E gives only the status refusal.
        assertEquals(Collections.singletonList("盘点状态必须是“待启动、进行中-未校准、进行中-已校准”才能终止盘点。"),
                messages(run("donothing_stop", OBJECT, option(), object)));
    }

    /**
     * Uses the activity's existing review tool if one is stored, otherwise creates one, then
     * appends an inner row with the questionnaire id and the given groups; repeated calls add rows
     * to the same tool.
     */
    private void innerTool(long questionnaireId, DynamicObject... groups) {
        DynamicObject tool = new HRBaseServiceHelper("oatr_reviewtool").queryOne("id",
                new QFilter("reviewactivity", "=", activity.getLong("id")).toArray());
        tool = tool == null ? create("oatr_reviewtool", "reviewactivity", activity) : tool;
        DynamicObject row = tool.getDynamicObjectCollection("entryentity_inner").addNew();
        row.set("questionnaire", questionnaireId);
        for (DynamicObject toolGroup : groups) {
            row.getDynamicObjectCollection("inner_reviewgroup").addNew().set("fbasedataid", toolGroup);
        }
        update(tool);
    }

    @Test
    void changeGroupMovesTheObjectsAndTerminatesTheQuestionnairesTheNewGroupHasNoToolFor() {
        innerTool(1010L, group, otherGroup);
        innerTool(1020L, group);
        DynamicObject object = object("O1", group, "B");
        DynamicObject employee = save("oatr_employeeeval", "reviewobject", object, "evalstatus", "A");
        DynamicObject superior = save("oatr_superioreval", "reviewobject", object, "evalstatus", "A");
        OperateOption option = activityOption("after_reviewgroup", String.valueOf(otherGroup.getLong("id")));
        // After moving to otherGroup the employee evaluation stays at A while the superior
        // evaluation gets a termination note.
        assertTrue(run("donothing_changegroup", OBJECT, option, object).isSuccess());
        assertEquals(otherGroup.getLong("id"), load(object).getLong("reviewgroup.id"));
        assertEquals("A", load(employee).getString("evalstatus"));
        assertEquals("基于修改盘点组执行问卷终止", load(superior).getString("terminatedesc"));
        // Repeating the move to the group the object is already in gives the already-joined
        // message.
        assertEquals(Collections.singletonList("O1已加入盘点组：Group two。"),
                messages(run("donothing_changegroup", OBJECT, option, object)));
    }

    @Test
    void changeEvaluatorReplacesTheSuperiorsAndTerminatesTheRemovedOnesQuestionnaires() {
        DynamicObject removed = save("hrpi_person");
        DynamicObject kept = save("hrpi_person");
        DynamicObject added = save("hrpi_person");
        // Built with create and stored by update, without a number, holding removed and kept as
        // superior evaluators.
        DynamicObject object = create(OBJECT, "reviewactivity", activity, "reviewgroup", group, "reviewstatus", "B");
        object.getDynamicObjectCollection("supereval").addNew().set("fbasedataid", removed);
        object.getDynamicObjectCollection("supereval").addNew().set("fbasedataid", kept);
        update(object);
        DynamicObject removedQuestion = save("oatr_superioreval", "reviewobject", object, "evaluator", removed, "evalstatus", "A");
        DynamicObject keptQuestion = save("oatr_superioreval", "reviewobject", object, "evaluator", kept, "evalstatus", "A");
        // Maps the object id to its new evaluator list, e.g. {"21":[32,33]} for kept 32 and added
        // 33.
        String popData = "{\"" + object.getLong("id") + "\":[" + kept.getLong("id") + "," + added.getLong("id") + "]}";
        assertTrue(run("donothing_changeevaluator", OBJECT, activityOption("op_pop_data", popData), object).isSuccess());
        // The stored superiors become exactly kept then added, in that order; only the dropped
        // evaluator's questionnaire is terminated.
        assertEquals(ids(kept, added), load(object).getDynamicObjectCollection("supereval").stream()
                .map(row -> (Object) row.getLong("fbasedataid_id")).collect(Collectors.toList()));
        assertEquals("基于修改评价人执行问卷终止", load(removedQuestion).getString("terminatedesc"));
        assertEquals("A", load(keptQuestion).getString("evalstatus"));
    }

    /**
     * Appends a collaborator row for Host.USER with the given status and stores the group.
     */
    private static void collaborate(DynamicObject collaboratedGroup, String status) {
        DynamicObject row = collaboratedGroup.getDynamicObjectCollection("entryentity").addNew();
        row.set("collaborator", USER);
        row.set("colstatus", status);
        update(collaboratedGroup);
    }

    @Test
    void inCollaborationModeTheUserMustCollaborateOnBothGroups() {
        DynamicObject object = object("O1", group, "B");
        OperateOption option = activityOption("after_reviewgroup", String.valueOf(otherGroup.getLong("id")), "collaboration_flag", "1");
        collaborate(group, "1");
        collaborate(otherGroup, "0");
        assertEquals(Collections.singletonList("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。"),
                messages(run("donothing_changegroup", OBJECT, option, object)));
        otherGroup.getDynamicObjectCollection("entryentity").get(0).set("colstatus", "1");
        update(otherGroup);
        assertTrue(run("donothing_changegroup", OBJECT, option, object).isSuccess());
    }
}
