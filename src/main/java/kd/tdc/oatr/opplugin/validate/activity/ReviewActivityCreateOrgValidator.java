/*
 * Blocks saving a review activity when the current user lacks save permission on the activity's
 * creating organisation. For each entity it picks one of two permission item ids, depending on
 * whether the record was loaded from the database. It then asks PermissionServiceHelper for the
 * user's permitted organisations on "oatr_reviewactivity" with that item. A fatal error is added
 * unless the user holds all-organisation permission or the returned set contains the entity's
 * createorg.id.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class ReviewActivityCreateOrgValidator extends HRDataBaseValidator {

  @Override
  public void validate() {
    super.validate();
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    for (ExtendedDataEntity dataEntity : dataEntities) {
      boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
      // 新增与修改使用不同的保存权限项
      String button = "47156aff000000ac";
      if (fromDatabase) {
        button = "4715a0df000000ac";
      }
      HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
          "23I=0+6+0DLX", "oatr_reviewactivity", button);
      // All-organisation permission short-circuits the check, so the organisation set is only
      // consulted for users with restricted permission.
      if (!result.hasAllOrgPerm() && !result.getHasPermOrgs().contains(dataEntity.getDataEntity().getLong("createorg.id"))) {
        String errorMsg = ResManager.loadKDString("无“我管理的盘点活动”的“保存”权限，请联系管理员。", "ReviewActivityCreateOrgValidator_0", "tdc-oatr-opplugin");
        this.addFatalErrorMessage(dataEntity, errorMsg);
      }
    }

  }
}
