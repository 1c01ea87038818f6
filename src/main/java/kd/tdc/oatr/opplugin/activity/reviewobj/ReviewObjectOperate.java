/*
 * Shared checks for review-object operations that must stop when a record no longer exists. An
 * operation calls getDataExistMap once for the whole batch, then passes each entity with that map
 * to validateDataDelete, which returns an error text or null.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;

public interface ReviewObjectOperate {

    /**
     * Returns null only when the map holds false for the id; a missing id or true yields the
     * refresh message.
     */
    default String validateDataDelete(DynamicObject dataEntity, Map<Long, Boolean> reviewObjExistMap) {
        long reviewObjId = dataEntity.getLong("id");
        Boolean objExist = reviewObjExistMap.get(reviewObjId);
        if (!Objects.isNull(objExist) && !objExist) {
            return null;
        }
        return ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewObjectOperate_0", "tdc-oatr-opplugin");
    }

    default Map<Long, Boolean> getDataExistMap(ExtendedDataEntity[] dataEntities) {
        List<Long> reviewObjIds = Arrays.stream(dataEntities).map(obj -> obj.getDataEntity().getLong("id")).collect(Collectors.toList());
        ReviewObjectService service = ServiceFactory.getService(ReviewObjectService.class);
        return service.listReviewObjectIsDelete(reviewObjIds);
    }

}
