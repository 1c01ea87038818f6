package kd.tdc.oatr.bussiness.domain.reviewobjct;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.talentmap.MapAxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * Review objects: the persons reviewed in an activity.
 */
public class ReviewObjectService {

    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    public DynamicObject[] listReviewObject(List<Long> reviewObjIds) {
        return REVIEW_OBJECT_HELPER.query("reviewgroup", new QFilter[]{new QFilter("id", "in", reviewObjIds)});
    }

    /**
     * The activity's objects that are in a review group.
     */
    public DynamicObject[] listJoinedReviewObjects(long activityId) {
        return REVIEW_OBJECT_HELPER.query("reviewgroup", new QFilter[]{
                new QFilter("reviewactivity", "=", activityId), new QFilter("reviewgroup", "!=", 0L)});
    }

    /**
     * Object id to true when the object is gone or not in a group (UN_IN), else false.
     */
    public Map<Long, Boolean> listReviewObjectIsDelete(List<Long> reviewObjIds) {
        Map<Long, Boolean> deleted = new HashMap<>(reviewObjIds.size());
        reviewObjIds.forEach(id -> deleted.put(id, true));
        for (DynamicObject reviewObject : listReviewObject(reviewObjIds)) {
            deleted.put(reviewObject.getLong("id"),
                    ObjectStatusEnum.UN_IN.getCode().equals(reviewObject.getString("reviewstatus")));
        }
        return deleted;
    }

    public void save(List<DynamicObject> reviewObjects) {
        REVIEW_OBJECT_HELPER.save(reviewObjects.toArray(new DynamicObject[0]));
    }

    /**
     * Rebuilds each object's entryentity_mapbefore: for each talent map of the activity, the grid
     * block that the object's values of the map's x and y dimensions fall in. An object without a
     * value on either axis gets no row for that map.
     */
    public void resetReviewObjMapBeforePos(List<DynamicObject> reviewObjects, DynamicObject activity) {
        for (DynamicObject reviewObject : reviewObjects) {
            DynamicObjectCollection mapBefore = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
            mapBefore.clear();
            for (DynamicObject talentMap : activity.getDynamicObjectCollection("talentmapentry")) {
                String configJson = talentMap.getString("talentmapconfig_tag");
                if (HRStringUtils.isEmpty(configJson)) {
                    continue;
                }
                TalentMapConfigInfo config = SerializationUtils.fromJsonString(configJson, TalentMapConfigInfo.class);
                int xSegment = segmentOf(config.getxAxisInfo(), dimensionValue(reviewObject, talentMap.getLong("xaxisdim.id")));
                int ySegment = segmentOf(config.getyAxisInfo(), dimensionValue(reviewObject, talentMap.getLong("yaxisdim.id")));
                List<GridBlockInfo> blocks = config.getGridData() == null ? null : config.getGridData().getGridBlocks();
                int blockIndex = ySegment * segmentCount(config.getxAxisInfo()) + xSegment;
                if (xSegment < 0 || ySegment < 0 || blocks == null || blockIndex >= blocks.size()) {
                    continue;
                }
                GridBlockInfo block = blocks.get(blockIndex);
                DynamicObject row = mapBefore.addNew();
                row.set("mapbeforekey", String.valueOf(talentMap.getLong("id")));
                row.set("mapbeforename", block.getName() == null ? null : block.getName().getText());
                row.set("mapbeforevalue", block.getCustomNumber());
            }
        }
    }

    private static String dimensionValue(DynamicObject reviewObject, long dimensionId) {
        for (DynamicObject row : reviewObject.getDynamicObjectCollection("entryentity_dimension")) {
            if (row.getLong("dimension.id") == dimensionId) {
                return row.getString("dimensionvalue");
            }
        }
        return null;
    }

    private static boolean isGrade(MapAxisInfo axis) {
        return MapAxisValueTypeEnum.GRADE.getValue().equals(axis.getValueType().getType());
    }

    /**
     * n scale values divide a score or percent axis into n+1 segments, a grade axis into n.
     */
    private static int segmentCount(MapAxisInfo axis) {
        int values = axis.getDivideScale().getValues().length;
        return isGrade(axis) ? values : values + 1;
    }

    /**
     * The segment of the axis that the value falls in, from 0; -1 when it falls in none. On a
     * score or percent axis it is the number of scale values not above the value; on a grade axis
     * the index of the scale value whose grades hold it.
     */
    private static int segmentOf(MapAxisInfo axis, String value) {
        if (HRStringUtils.isEmpty(value)) {
            return -1;
        }
        String[] scale = axis.getDivideScale().getValues();
        if (isGrade(axis)) {
            for (int i = 0; i < scale.length; i++) {
                if (scale[i] != null && Arrays.stream(scale[i].split(",")).map(String::trim).anyMatch(value.trim()::equals)) {
                    return i;
                }
            }
            return -1;
        }
        try {
            BigDecimal number = new BigDecimal(value.replace("%", "").trim());
            int segment = 0;
            for (String bound : scale) {
                if (number.compareTo(new BigDecimal(bound.replace("%", "").trim())) >= 0) {
                    segment++;
                }
            }
            return segment;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
