/*
 * Refuses deletion of a review activity template when a collaborative review activity that the
 * current user takes part in references it. For each template it first queries oatr_reviewgroup
 * for entries where the user is a collaborator with colstatus "1", collecting their reviewactivity
 * ids; if there are none, the template passes. Otherwise it asks oatr_colreviewactivity whether a
 * row exists whose id is in that set and whose activitytemplate equals the template's id. If one
 * does, it adds an Error-level message.
 */
package kd.tdc.oatr.opplugin.validate.activity.template;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 盘点活动模板--删除校验
 */
public class ReviewActivityTplDeleteValidator extends HRDataBaseValidator {

  /**
   * Both repositories are static, created once and shared by every instance of this validator.
   */
  private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
  private static final HRBaseServiceHelper COL_REVIEW_ACTIVITY_REPOSITORY = new HRBaseServiceHelper("oatr_colreviewactivity");

  @Override
  public void validate() {
    super.validate();

    Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
      QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");

      DynamicObject[] collaborators = REVIEWGROUP_REPOSITORY.query("entryentity,reviewactivity.id", new QFilter[] {userQFilter, statusQFilter});
      // Returning here skips only this entity, and it also avoids building an "in" filter over an
      // empty id set.
      if (collaborators.length == 0) {
        // 当前人没有协作的盘点活动
        return;
      }
      // Several group rows pointing to the same activity collapse into one id in the set.
      QFilter reviewActivityIdQFilter = new QFilter("id", "in", Arrays.stream(collaborators).map(d -> d.getLong("reviewactivity.id")).collect(
              Collectors.toSet()));

      QFilter tplQFilter = new QFilter("activitytemplate", "=", dataEntity.getLong("id"));
      //判断此数据有没有被--我协作的盘点活动--引用

      if (!COL_REVIEW_ACTIVITY_REPOSITORY.isExists(new QFilter[] {reviewActivityIdQFilter, tplQFilter})) {
        return;
      }

      String errorMsg = ResManager.loadKDString("“我协作的盘点活动”的字段“盘点活动模板”引用了此数据，不能被删除。", "ReviewActivityTplDeleteValidator_0", "tdc-oatr-opplugin");

      // 有在用的数据，不能删除
      addMessage(extendedDataEntity, errorMsg, ErrorLevel.Error);
    });
  }
}
