package com.melrelix.web.panel;

import com.melrelix.web.component.Icon;
import com.melrelix.web.util.Data;
import com.melrelix.web.util.Intl;
import com.melrelix.web.util.SectionManager;
import com.melrelix.web.validator.ModalValidator;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.data.binder.Binder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A panel that edits one bean in a form. A loaded value is shown read-only until Edit is pressed;
 * a new one (update false) opens for editing at once. Save writes the fields into a copy of the
 * value and hands it to valueChanged, which stores it; Cancel reloads the value. Form items are
 * grouped by section ids, and show(ids) shows those sections and the items that have none.
 */
public abstract class FormPanel<T extends Data<T>> extends AbstractPanel {

    public class FormItem extends FormLayout.FormItem {
        private final Object[] sectionIds;
        private Binder.Binding<T, ?> binding;
        private boolean canEnable = true;

        FormItem(Component component, String label, Object[] sectionIds) {
            super(component);
            this.sectionIds = sectionIds;
            if (!label.isEmpty()) {
                addToLabel(new Label(label));
            }
        }

        public Binder.Binding<T, ?> getBinding() {
            return binding;
        }

        public void setBinding(Binder.Binding<T, ?> binding) {
            this.binding = binding;
            sections.add(this, binding, canEnable, sectionIds);
        }

        public boolean isCanEnable() {
            return canEnable;
        }

        public void setCanEnable(boolean canEnable) {
            this.canEnable = canEnable;
            sections.add(this, binding, canEnable, sectionIds);
        }
    }

    private final Binder<T> binder;
    private final SectionManager sections = new SectionManager();
    private final FormLayout form = new FormLayout();
    private final Map<Component, FormItem> items = new HashMap<>();
    private final Button editButton = new Button(Intl.INSTANCE.format("Edit"));
    private final Button saveButton = new Button(Intl.INSTANCE.format("Save"));
    private final Button cancelButton = new Button(Intl.INSTANCE.format("Cancel"));
    private FormItem keyField;
    private Object keyValue;
    private T value;
    private boolean update;
    private boolean editable;
    private boolean active;
    private boolean showEdit = true;
    private boolean canEdit = true;

    public FormPanel(String title, Icon icon, String layerMessage, Binder<T> binder) {
        super(title, icon, layerMessage);
        this.binder = binder;
        Div layer = new Div(form);
        layer.addClassName("bc-form");
        addLayer(layer, false);
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.ASIDE));

        editButton.addClickListener(e -> setActive(true));
        saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        saveButton.addClickListener(e -> save());
        cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        cancelButton.addClickListener(e -> {
            if (update) {
                setValue(value, true, editable);
            } else {
                clear();
            }
        });
        addFooterItem(editButton);
        addFooterItem(saveButton);
        addFooterItem(cancelButton);
        binder.addValueChangeListener(e -> updateControls());
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
    }

    public Binder<T> getBinder() {
        return binder;
    }

    public FormItem addFormItem(Component component, String label, Object... sectionIds) {
        FormItem item = new FormItem(component, label, sectionIds);
        items.put(component, item);
        form.add(item);
        sections.add(item, null, true, sectionIds);
        return item;
    }

    public FormItem getFormItem(Component component) {
        return items.get(component);
    }

    public FormItem getKeyField() {
        return keyField;
    }

    /**
     * The key field holds the value's key (its name); keyValue keeps its text as loaded, so
     * keyChanged tells a rename from an update.
     */
    public void setKeyField(FormItem keyField) {
        this.keyField = keyField;
    }

    public Object getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(Object keyValue) {
        this.keyValue = keyValue;
    }

    public boolean keyChanged() {
        return keyValue != null && !Objects.equals(keyValue, getKeyText());
    }

    private Object getKeyText() {
        if (keyField != null) {
            Component field = keyField.getChildren().findFirst().orElse(null);
            if (field instanceof HasValue) {
                Object text = ((HasValue<?, ?>) field).getValue();
                return text != null ? text.toString() : null;
            }
        }
        return null;
    }

    public T getValue() {
        return value;
    }

    /**
     * update is true for a value that is stored already, editable whether the user may change it.
     */
    public void setValue(T value, boolean update, boolean editable) {
        this.value = value;
        this.update = update;
        this.editable = editable;
        binder.readBean(value);
        keyValue = getKeyText();
        showLayer(CONTENT_LAYER);
        setActive(!update && editable);
    }

    /**
     * Empties the form and shows the panel's empty layer.
     */
    public void clear() {
        value = null;
        update = false;
        keyValue = null;
        binder.readBean(null);
        setActive(false);
        showLayer(EMPTY_LAYER);
    }

    public boolean isUpdate() {
        return update;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isChanged() {
        return binder.hasChanges();
    }

    /**
     * Stores the saved value; true when it was stored.
     */
    public boolean valueChanged(T value) {
        return false;
    }

    /**
     * Called when the form turns editable (active) or read-only.
     */
    public void stateChanged(boolean active) {
    }

    public boolean isValid() {
        return binder.isValid();
    }

    public void validate() {
        binder.validate();
        updateControls();
    }

    public void show(Object... sectionIds) {
        sections.show(sectionIds);
    }

    public void showControls(boolean showEdit, boolean canEdit) {
        this.showEdit = showEdit;
        this.canEdit = canEdit;
        updateControls();
    }

    public void updateControls() {
        editButton.setVisible(showEdit && !active);
        editButton.setEnabled(value != null && editable && canEdit);
        saveButton.setVisible(active);
        cancelButton.setVisible(active);
        saveButton.setEnabled(active && (isChanged() || !update) && isValid());
    }

    /**
     * Enabled is editable: the bound fields are read-only while the form is not, except those of
     * items that cannot be enabled (such as a job's mode), which keep their own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        binder.setReadOnly(!enabled);
        items.values().stream().filter(item -> !item.canEnable && item.binding != null).forEach(item -> item.binding.setReadOnly(false));
    }

    private void setActive(boolean active) {
        this.active = active;
        setEnabled(active);
        stateChanged(active);
        updateControls();
    }

    private void save() {
        if (value == null) {
            return;
        }
        T bean = value.clone();
        ModalValidator.Companion.setActive(true);
        try {
            if (isValid() && binder.writeBeanIfValid(bean)) {
                if (valueChanged(bean) && active) {
                    setValue(bean, true, editable);
                }
            } else {
                validate();
            }
        } finally {
            ModalValidator.Companion.clearActive();
        }
    }
}
