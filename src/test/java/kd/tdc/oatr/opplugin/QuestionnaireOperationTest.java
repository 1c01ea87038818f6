/*
 * Checks the invite, save and terminate operations on review objects and questionnaires. setUp
 * seeds an activity with status "B", two groups and one tool. Both of the tool's inner rows link
 * questionnaires 1010 and 1020 only to group, which leaves groupWithoutTool with none. Helpers
 * build review objects whose person has a user, query the questionnaires that point at an object,
 * and follow a questionnaire's messageid to the user who received the message. assertSaveRules and
 * assertTerminate run the same checks against both the employee and the superior forms.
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
import static kd.tdc.oatr.opplugin.Host.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.message.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class QuestionnaireOperationTest {

    private static final String OBJECT = "oatr_reviewobject";
    private static final String EMPLOYEE = "oatr_employeeeval";
    private static final String SUPERIOR = "oatr_superioreval";

    private DynamicObject activity;
    private DynamicObject group;
    /**
     * Linked to no tool row, so inviting an object of this group has no questionnaire to hand out.
     */
    private DynamicObject groupWithoutTool;

    @BeforeEach
    void setUp() {
        Host.reset();
        activity = save("oatr_reviewactivity", "activitystatus", "B");
        group = save("oatr_reviewgroup", "reviewactivity", activity);
        groupWithoutTool = save("oatr_reviewgroup", "reviewactivity", activity);
        DynamicObject tool = create("oatr_reviewtool", "reviewactivity", activity);
        // The tests expect employee invitations to receive 1010 and superior invitations to
        // receive 1020 from these rows.
        for (long questionnaire : new long[]{1010L, 1020L}) {
            DynamicObject row = tool.getDynamicObjectCollection("entryentity_inner").addNew();
            row.set("questionnaire", questionnaire);
            row.getDynamicObjectCollection("inner_reviewgroup").addNew().set("fbasedataid", group);
        }
        // Saved only after both rows and their group links are added, so the tool is stored once
        // with everything in place.
        update(tool);
    }

    private static DynamicObject person(String name) {
        // The person's user gets the same name, so invitation messages can be traced from the
        // person to person.user.
        return save("hrpi_person", "name", name, "user", save("bos_user", "name", name));
    }

    private DynamicObject object(String name, DynamicObject objectGroup, String status, DynamicObject... superiors) {
        DynamicObject object = create(OBJECT, "name", name, "person", person(name), "reviewactivity", activity,
                "reviewgroup", objectGroup, "reviewstatus", status);
        for (DynamicObject superior : superiors) {
            // Each superior passed in becomes a supereval row, which is the list that superior
            // invitations choose from.
            object.getDynamicObjectCollection("supereval").addNew().set("fbasedataid", superior);
        }
        return update(object);
    }

    private static DynamicObject[] questions(String form, DynamicObject object) {
        // Returns every questionnaire of the form whose reviewobject is this object, including any
        // that the test saved itself.
        return new HRBaseServiceHelper(form).query("id", new QFilter("reviewobject", "=", object.getLong("id")).toArray());
    }

    private static long messageTo(DynamicObject question) {
        Map<Long, MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        // messageid is stored as a string and parsed to the long key of the sent-message map; a
        // null or non-numeric value throws NumberFormatException.
        MessageInfo message = sent.get(Long.parseLong(question.getString("messageid")));
        // Also proves the message points back at this questionnaire through its business data id.
        assertEquals(question.getLong("id"), message.getBizDataId());
        // Only the first recipient is returned, since each invitation message goes to one user.
        return message.getUserIds().get(0);
    }

    private OperateOption activityOption(String... keyValues) {
        OperateOption option = option(keyValues);
        // Operations read the activity id from the "reviewactivity" variable. It is set after the
        // caller's pairs, so it wins over a pair with the same key.
        option.setVariableValue("reviewactivity", String.valueOf(activity.getLong("id")));
        return option;
    }

    @Test
    void inviteEmployeesCreatesTheirQuestionnairesAndMessages() {
        // Each object meets one case: Ann is eligible, Bob's group has no tool, Cai already has a
        // questionnaire in status "A", Dan has review status "E" and Eve has review status "D".
        DynamicObject invited = object("Ann", group, "B");
        DynamicObject noTool = object("Bob", groupWithoutTool, "B");
        DynamicObject filling = object("Cai", group, "B");
        save(EMPLOYEE, "reviewobject", filling, "evalstatus", "A");
        DynamicObject stopped = object("Dan", group, "E");
        DynamicObject ended = object("Eve", group, "D");
        OperationResult result = run("donothing_inviteemp", OBJECT, activityOption(), invited, noTool, filling, stopped, ended);
        // One message per refused object, in the order the objects were passed, and none for Ann.
        // In turn they say: no employee questionnaire for the group, already filling one so do not
        // invite again, review terminated, and review completed.
        assertEquals(Arrays.asList("该员工所属的盘点组无可用的员工问卷。", "该员工正在进行员工问卷填写，请勿重复邀请。", "该员工盘点已终止。",
                "该员工盘点已完成。"), messages(result));
        DynamicObject[] created = questions(EMPLOYEE, invited);
        assertEquals(1, created.length);
        assertEquals(1010L, created[0].getLong("questionnaire.id"));
        assertEquals("A", created[0].getString("evalstatus"));
        assertEquals(invited.getLong("person.id"), created[0].getLong("evaluator.id"));
        assertEquals(invited.getLong("person.user.id"), messageTo(created[0]));
        // Exactly one message goes out, so refused objects trigger no message.
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
        // The invite also records the current user as the activity's colbizdatauser.
        assertEquals(USER, load(activity).getLong("colbizdatauser.id"));
    }

    @Test
    void inviteSuperiorsSkipsThoseAlreadyFillingOne() {
        DynamicObject filling = person("Fay");
        DynamicObject fresh = person("Gus");
        DynamicObject object = object("Ann", group, "B", filling, fresh);
        DynamicObject waiting = save(SUPERIOR, "reviewobject", object, "evaluator", filling, "evalstatus", "A");
        // op_pop_data maps an object id to the chosen superior person ids, for example
        // {"12":[34]}. Here it picks only Fay, who already has a questionnaire in status "A".
        String onlyFilling = "{\"" + object.getLong("id") + "\":[" + filling.getLong("id") + "]}";
        // With Fay as the only pick, the operation refuses and names her in the message.
        assertEquals(Collections.singletonList("上级Fay正在进行上级评价问卷填写，请勿重复邀请。"), messages(run("donothing_invitesuperior",
                OBJECT, activityOption("pop_submit", "true", "op_pop_data", onlyFilling), object)));

        String popData = "{\"" + object.getLong("id") + "\":[" + filling.getLong("id") + "," + fresh.getLong("id") + "]}";
        // When both are picked, the run still succeeds: Fay is skipped and only Gus gets a new
        // questionnaire.
        OperationResult result = run("donothing_invitesuperior", OBJECT, activityOption("pop_submit", "true", "op_pop_data", popData), object);
        assertTrue(result.isSuccess(), result.toString());
        List<DynamicObject> created = Arrays.stream(questions(SUPERIOR, object))
                .filter(question -> question.getLong("id") != waiting.getLong("id")).collect(Collectors.toList());
        assertEquals(1, created.size());
        assertEquals(fresh.getLong("id"), created.get(0).getLong("evaluator.id"));
        assertEquals(1020L, created.get(0).getLong("questionnaire.id"));
        assertEquals(fresh.getLong("user.id"), messageTo(created.get(0)));
        // Fay's questionnaire got no messageid, which shows that no new message was sent for her.
        assertEquals(null, load(waiting).getString("messageid"));
    }

    private void assertSaveRules(String form, String answer, String message) {
        // Reloaded after saving, so the object carries its id and stored state before runOn
        // submits changes.
        DynamicObject waiting = load(save(form, "evalstatus", "A"));
        // Answer "3" needs its companion text field, so saving with only this value is refused
        // with the given message.
        waiting.set(answer, "3");
        assertEquals(Collections.singletonList(message), messages(runOn("save", form, waiting, option())));
        // The companion field name is the answer name plus "other", for example titlethree becomes
        // titlethreeother.
        waiting.set(answer + "other", "Own path");
        assertTrue(runOn("save", form, waiting, option()).isSuccess());
        // A successful save records the current user as modifier and stores the companion text.
        assertEquals(USER, load(waiting).getLong("modifier.id"));
        assertEquals("Own path", load(waiting).getString(answer + "other"));

        DynamicObject submitted = load(save(form, "evalstatus", "B"));
        // The stored status is "B". The test expects the save to be refused even though the
        // in-memory copy says "A", so the check goes by stored state.
        submitted.set("evalstatus", "A");
        assertEquals(Collections.singletonList("仅可提交状态为“待提交”的问卷。"), messages(runOn("save", form, submitted, option())));
    }

    @Test
    void saveOfAnEmployeeQuestionnaire() {
        assertSaveRules(EMPLOYEE, "titlethree", "请按要求填写“3、期望发展路线”。");
    }

    @Test
    void saveOfASuperiorQuestionnaire() {
        assertSaveRules(SUPERIOR, "titlefive", "请按要求填写“5、适合发展路线”。");
    }

    private void assertTerminate(String form) {
        // An empty message is sent only to get an id. Storing that id as messageid lets terminate
        // recall it.
        long messageId = MessageCenterServiceHelper.sendMessage(new MessageInfo());
        DynamicObject waiting = save(form, "evalstatus", "A", "messageid", String.valueOf(messageId));
        DynamicObject submitted = save(form, "evalstatus", "B");
        // The reason is passed as JSON keyed by language, and the "zh_CN" text ends up in
        // terminatedesc.
        OperationResult result = run("donothing_terminate", form, option("op_pop_data", "{\"zh_CN\":\"Left the company\"}"),
                waiting, submitted);
        // Only the questionnaire in status "B" is refused; the one in "A" is terminated in the
        // same run.
        assertEquals(Collections.singletonList("问卷状态必须是“待提交”才能终止问卷。"), messages(result));
        assertEquals("C", load(waiting).getString("evalstatus"));
        assertEquals("Left the company", load(waiting).getString("terminatedesc"));
        // Terminating also recalls the invitation message recorded in messageid.
        assertTrue(MessageCenterServiceHelper.getSentMessages().get(messageId).isRecalled());
        assertEquals("B", load(submitted).getString("evalstatus"));
    }

    @Test
    void terminateOfAnEmployeeQuestionnaire() {
        assertTerminate(EMPLOYEE);
    }

    @Test
    void terminateOfASuperiorQuestionnaire() {
        assertTerminate(SUPERIOR);
    }
}
