/*
 * Checks the save operations of review groups and review tools. A group save takes its context
 * from operation variables: the activity id, the form status, and a Base64-serialized map from
 * tool entry name to rows that each hold a tool row id and a use flag. From these, the save links
 * or unlinks the group on the tool rows, messages only collaborators added since the last save,
 * and stores each new collaborator's object count. Group saves are refused once the activity is
 * ended or stopped. A tool save only stores the tool and shows no message.
 */
package kd.tdc.oatr.opplugin;

import static kd.tdc.oatr.opplugin.Host.create;
import static kd.tdc.oatr.opplugin.Host.load;
import static kd.tdc.oatr.opplugin.Host.messages;
import static kd.tdc.oatr.opplugin.Host.option;
import static kd.tdc.oatr.opplugin.Host.runOn;
import static kd.tdc.oatr.opplugin.Host.save;
import static kd.tdc.oatr.opplugin.Host.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;

class ReviewGroupAndToolOperationTest {

    private static final String GROUP = "oatr_reviewgroup";

    private DynamicObject activity;
    private DynamicObject ann;
    private DynamicObject bob;

    @BeforeEach
    void setUp() {
        Host.reset();
        activity = save("oatr_reviewactivity", "activitystatus", "B");
        ann = save("bos_user", "name", "Ann");
        bob = save("bos_user", "name", "Bob");
    }

    private static void collaborator(DynamicObject group, DynamicObject user, String status) {
        DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
        row.set("collaborator", user);
        row.set("colstatus", status);
    }

    private static Map<String, Object> toolUse(String key, long toolRowId, String useKey, boolean use) {
        // key holds the tool row id and useKey holds whether this group uses that row; false
        // removes the group from the row.
        Map<String, Object> row = new HashMap<>();
        row.put(key, toolRowId);
        row.put(useKey, use);
        return row;
    }

    private static List<Long> receivers() {
        // Recipients of every sent message are sorted in ascending order, so the result does not
        // depend on map order.
        return MessageCenterServiceHelper.getSentMessages().values().stream()
                .flatMap(message -> message.getUserIds().stream()).sorted().collect(Collectors.toList());
    }

    private static List<Long> groupsOf(DynamicObject toolRow, String groupField) {
        // Collects the group ids linked through the row's basedata field.
        return toolRow.getDynamicObjectCollection(groupField).stream().map(row -> row.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
    }

    @Test
    void groupSaveUpdatesTheToolsNotifiesNewCollaboratorsAndRecountsTheirObjects() {
        DynamicObject tool = create("oatr_reviewtool", "reviewactivity", activity);
        DynamicObject inner = tool.getDynamicObjectCollection("entryentity_inner").addNew();
        inner.set("questionnaire", 1010L);
        DynamicObject outer = tool.getDynamicObjectCollection("entryentity_outer").addNew();
        update(tool);
        DynamicObject group = create(GROUP, "name", "Group one", "reviewactivity", activity);
        collaborator(group, ann, "1");
        Map<String, List<Map<String, Object>>> toolEntryMap = new HashMap<>();
        toolEntryMap.put("entryentity_inner", new ArrayList<>(Collections.singletonList(
                toolUse("innertoolentity", inner.getLong("id"), "innertooluse", true))));
        toolEntryMap.put("entryentity_outer", new ArrayList<>(Collections.singletonList(
                toolUse("outertoolentity", outer.getLong("id"), "outertooluse", true))));
        // "addnew" marks a first save; the second save switches to "edit" and sends a new map.
        OperateOption option = option("activityId", String.valueOf(activity.getLong("id")), "formstatus", "addnew",
                "toolEntryMap", SerializationUtils.serializeToBase64(toolEntryMap));
        OperationResult result = runOn("save", GROUP, group, option);
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject savedTool = load(tool);
        assertEquals(Collections.singletonList(group.getLong("id")),
                groupsOf(savedTool.getDynamicObjectCollection("entryentity_inner").get(0), "inner_reviewgroup"));
        assertEquals(Collections.singletonList(group.getLong("id")),
                groupsOf(savedTool.getDynamicObjectCollection("entryentity_outer").get(0), "outer_reviewgroup"));
        // Only Ann, the one collaborator, gets a message.
        assertEquals(Collections.singletonList(ann.getLong("id")), receivers());

        // Two objects in the group give the expected count for a collaborator added later.
        save("oatr_reviewobject", "reviewactivity", activity, "reviewgroup", group);
        save("oatr_reviewobject", "reviewactivity", activity, "reviewgroup", group);
        DynamicObject edited = load(group);
        collaborator(edited, bob, "1");
        toolEntryMap.put("entryentity_outer", new ArrayList<>(Collections.singletonList(
                toolUse("outertoolentity", outer.getLong("id"), "outertooluse", false))));
        option.setVariableValue("formstatus", "edit");
        option.setVariableValue("toolEntryMap", SerializationUtils.serializeToBase64(toolEntryMap));
        assertTrue(runOn("save", GROUP, edited, option).isSuccess());
        // Two messages in all, so Ann is not messaged again and Bob receives the second one.
        assertEquals(2, receivers().size());
        assertEquals(bob.getLong("id"), receivers().get(1));
        // The outer row's use flag turned false and its group link is gone, while the unchanged
        // inner row keeps its one link.
        assertTrue(load(tool).getDynamicObjectCollection("entryentity_outer").get(0)
                .getDynamicObjectCollection("outer_reviewgroup").isEmpty());
        assertEquals(1, load(tool).getDynamicObjectCollection("entryentity_inner").get(0)
                .getDynamicObjectCollection("inner_reviewgroup").size());
        // The newly added row gets reviewobjnum 2, the number of objects saved in the group, and
        // Ann's row keeps colstatus "1".
        assertEquals(2, load(group).getDynamicObjectCollection("entryentity").get(1).getInt("reviewobjnum"));
        assertEquals("1", load(group).getDynamicObjectCollection("entryentity").get(0).getString("colstatus"));
    }

    @Test
    void groupSaveIsRefusedOnceTheActivityIsEndedOrStopped() {
        // Status "D" is outside "in progress" and "waiting to start", so the group save must be
        // refused.
        activity.set("activitystatus", "D");
        update(activity);
        DynamicObject group = create(GROUP, "reviewactivity", activity);
        OperationResult result = runOn("save", GROUP, group, option("activityId", String.valueOf(activity.getLong("id"))));
        assertEquals(Collections.singletonList("盘点活动状态为“进行中”、“待启动”，才能保存盘点组。"), messages(result));
        // The refused save stores nothing.
        assertEquals(null, load(group));
    }

    @Test
    void toolSaveStoresTheToolWithoutASuccessMessage() {
        DynamicObject tool = create("oatr_reviewtool", "reviewactivity", activity);
        OperationResult result = runOn("save", "oatr_reviewtool", tool, option());
        assertTrue(result.isSuccess());
        // The save succeeds but asks for no message to be shown.
        assertFalse(result.isShowMessage());
        assertEquals(activity.getLong("id"), load(tool).getLong("reviewactivity.id"));
    }
}
