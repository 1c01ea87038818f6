/*
 * Save operation plug-in for grid templates: it adds gridconfig_tag to the fields loaded for the
 * operation and registers the grid template save validator after the base validators.
 */
package kd.tdc.oatr.opplugin.configure.gridtemplate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.configure.gridtemplate.GridTemplateSaveValidator;

/**
 * @Description：九宫格模板保存操作插件
 */
public class GridTemplateSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The list is extended in place and set back, so keys already requested stay in it.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("gridconfig_tag"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new GridTemplateSaveValidator());
    }
}
