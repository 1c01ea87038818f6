/*
 * Helpers that the operation tests share. reset clears the MemoryStore, the sent messages and the
 * permission grants, then puts USER on the request context, so each test calls it before seeding
 * any data. create, save, update and load go through HRBaseServiceHelper, keyed by form name.
 * option builds operation variables. run passes stored pks to
 * OperationServiceHelper.executeOperate, while runOn passes the entity object itself, and messages
 * reduces a result to its texts. talentMap writes the JSON string that a talent map row carries.
 */
package kd.tdc.oatr.opplugin;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Does the host's part in the tests: empties the stand-in, seeds data and runs operations.
 */
public final class Host {

    /**
     * Current user set by reset; tests compare modifier and collaborator user fields against this
     * id.
     */
    public static final long USER = 7L;

    private Host() {
    }

    public static void reset() {
        MemoryStore.get().reset();
        MessageCenterServiceHelper.clear();
        PermissionServiceHelper.clearGrants();
        // Set after the clears so that every operation in the test runs as USER.
        RequestContext.get().setCurrUserId(USER);
    }

    /** A new entity with the values given as field, value, field, value... */
    public static DynamicObject create(String form, Object... fieldValues) {
        DynamicObject entity = new HRBaseServiceHelper(form).generateEmptyDynamicObject();
        // Arguments come in pairs: create(f, "name", "Ann", "user", u) sets name, then user. An
        // odd count ends in ArrayIndexOutOfBoundsException, and a field name that is not a String
        // ends in ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            entity.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return entity;
    }

    /** A stored entity with the values given as field, value, field, value... */
    public static DynamicObject save(String form, Object... fieldValues) {
        DynamicObject entity = create(form, fieldValues);
        return new HRBaseServiceHelper(form).save(entity);
    }

    public static DynamicObject update(DynamicObject entity) {
        // The form name comes from the entity's own type, so callers pass only the object.
        return new HRBaseServiceHelper(entity.getDataEntityType().getName()).save(entity);
    }

    public static DynamicObject load(String form, long id) {
        return new HRBaseServiceHelper(form).queryOne(id);
    }

    public static DynamicObject load(DynamicObject entity) {
        // Reads a new copy by id, so assertions see what the operation stored rather than the
        // caller's object. The tests read a null result as a removed entity.
        return load(entity.getDataEntityType().getName(), entity.getLong("id"));
    }

    public static OperateOption option(String... keyValues) {
        OperateOption option = OperateOption.create();
        // Same pairing as create: option("k1", "v1", "k2", "v2") sets two variables; an odd count
        // throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            option.setVariableValue(keyValues[i], keyValues[i + 1]);
        }
        return option;
    }

    /** Runs an operation on stored entities, given by pk. */
    public static OperationResult run(String operation, String form, OperateOption option, DynamicObject... entities) {
        // Only the ids reach the operation, so it works on the stored state. runOn is used instead
        // when unsaved changes must be part of the call.
        Object[] pks = java.util.Arrays.stream(entities).map(entity -> entity.getLong("id")).toArray();
        return OperationServiceHelper.executeOperate(operation, form, pks, option);
    }

    /**
     * A talent map config: the axes' value types and scale values, the distribution ratios, and
     * blocks numbered from 1 and named "Block n".
     */
    public static String talentMap(String xType, List<String> xScale, String yType, List<String> yScale,
                                   List<String> ratios, int blocks) {
        JSONObject config = new JSONObject();
        config.put("xAxisInfo", axis(xType, xScale));
        config.put("yAxisInfo", axis(yType, yScale));
        JSONArray ratioValues = new JSONArray();
        // Each ratio becomes its own object, so ["20%"] gives values [{"ratio":"20%"}].
        ratios.forEach(ratio -> ratioValues.add(Collections.singletonMap("ratio", ratio)));
        config.put("distributionRatio", Collections.singletonMap("values", ratioValues));
        JSONArray gridBlocks = new JSONArray();
        // Blocks run from 1 up to and including blocks. For example, 9 gives customNumber "1" to
        // "9" and names "Block 1" to "Block 9", and 0 gives an empty array.
        for (int i = 1; i <= blocks; i++) {
            JSONObject block = new JSONObject();
            block.put("customNumber", String.valueOf(i));
            block.put("name", Collections.singletonMap("text", "Block " + i));
            block.put("desc", Collections.singletonMap("text", ""));
            gridBlocks.add(block);
        }
        config.put("gridData", Collections.singletonMap("gridBlocks", gridBlocks));
        return config.toJSONString();
    }

    private static JSONObject axis(String type, List<String> scale) {
        JSONObject axis = new JSONObject();
        axis.put("valueType", Collections.singletonMap("type", type));
        // Scale values are kept in the order given, under divideScale.values.
        axis.put("divideScale", Collections.singletonMap("values", scale));
        return axis;
    }

    /** Runs an operation on one entity as given (a new one, or one changed since it was loaded). */
    public static OperationResult runOn(String operation, String form, DynamicObject entity, OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, form, new DynamicObject[]{entity}, option);
    }

    public static List<String> messages(OperationResult result) {
        // Keeps only the message texts, in result order, so tests can compare them with an
        // expected list.
        return result.getMessages().stream().map(message -> message.getMessage()).collect(Collectors.toList());
    }
}
