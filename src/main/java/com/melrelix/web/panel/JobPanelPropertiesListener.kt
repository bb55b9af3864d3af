/*
 * On every change to the properties list, revalidates the output field's binding and then rebuilds
 * the content field.
 */
package com.melrelix.web.panel

import com.melrelix.web.data.PropertyBean
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.customfield.CustomField

internal class JobPanelPropertiesListener(private val panel: JobPanel) : HasValue.ValueChangeListener<ComponentValueChangeEvent<CustomField<List<PropertyBean>>, List<PropertyBean>>> {
    override fun valueChanged(event: ComponentValueChangeEvent<CustomField<List<PropertyBean>>, List<PropertyBean>>) {
        // The safe calls skip validation when outputField has no form item or the item has no
        // binding.
        panel.getFormItem(panel.outputField)?.binding?.validate()
        panel.updateContentField()
    }
}
