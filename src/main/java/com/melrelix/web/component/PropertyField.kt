/*
 * A Vaadin field that edits one PropertyBean as a single row: a menu bar for the property type, a
 * name text field, and a value text field. The value field carries a public/secret toggle icon,
 * and a reset icon appears for overridden entries. setPresentationValue loads a bean into the
 * widgets, and generateModelValue builds a new bean from the widget text, the current type, the
 * secret flag and the group. Type changes always go through updateType, which resolves DEFAULT to
 * the first allowed type and hides the parent row when the resolved type is not allowed. apply
 * validates through PropertyValidator and uses the visited flags so that untouched blank fields
 * are not flagged.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.property.Schema
import com.melrelix.web.data.PropertyBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.util.capitalized
import com.melrelix.web.validator.PropertyValidator
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.ShortcutEventListener
import com.vaadin.flow.component.Shortcuts
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.contextmenu.SubMenu
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

class PropertyField(var editable: Boolean) : BaseField<PropertyBean>(), ListField.CanHide, ListField.HasActions {

  companion object {
    /**
     * Shown in place of a secret value whenever updateValueField decides the real value must not
     * be revealed.
     */
    const val SECRET_MASK = "*************"
    /**
     * Holds every type except DEFAULT and SYSTEM, in enum order. setTypes uses it when given an
     * empty list.
     */
    private val defaultTypes: MutableList<Property.Type> = mutableListOf()

    init {

      defaultTypes.addAll(Property.Type.values())
      defaultTypes.remove(Property.Type.DEFAULT)
      defaultTypes.remove(Property.Type.SYSTEM)
    }
  }

  private var propertyValidator: PropertyValidator = PropertyValidator()
  private var errorMessage: String? = null
  /**
   * Turning validation off clears the invalid marks on both text fields, and apply then returns
   * ok. Focusing either field turns it back on.
   */
  var validatorActive: Boolean = true
    set(value) {
      field = value
      if (!value) {
        nameField.isInvalid = false
        valueField.isInvalid = false
      }
    }
  /**
   * Set through setParent; updateType toggles its visibility.
   */
  private var parent: Component? = null

  /**
   * The last bean given to setPresentationValue, or a fresh bean. The reset icon rebuilds the
   * value from it.
   */
  private var initValue: PropertyBean
  private var defaultType: Property.Type
  var type: Property.Type
  private var secret: Boolean
  private var group: Name?

  private val content: Div
  private val typeWrapper: Div
  private val typeField: MenuBar
  private val typeListener: ShortcutEventListener
  private lateinit var types: MutableList<Property.Type>
  private val typeMenu: MenuItem
  private val typeSubMenu: SubMenu
  /**
   * Equals type, except that DEFAULT is replaced by defaultType; the menu label and tooltip show
   * this resolved type.
   */
  private var effectiveType: Property.Type

  private val nameWrapper: Div
  /**
   * The visited flags become Entry.isNew in apply, so a blank field the user never entered is not
   * reported as invalid.
   */
  private var nameFieldVisited = false
  private val nameField: TextField
  private val nameDragSource: DragSource<TextField>
  private val valueWrapper: Div
  private var valueFieldVisited = false
  private val valueField: TextField
  private val publicIcon: Span
  private val privateIcon: Span
  private val defaultIcon: Span

  init {
    initValue = PropertyBean()
    secret = initValue.property.isSecret
    group = initValue.property.group
    defaultType = defaultTypes.first()
    type = initValue.property.type

    element.classList.add("bc-property")
    setWidthFull()

    content = Div()
    add(content)

    typeWrapper = Div()
    typeField = MenuBar()
    typeField.addThemeName("bc-select")
    typeField.addClassNames("bc-first", "bc-property-type")
    typeWrapper.add(typeField)
    content.add(typeWrapper)

    // The last character of the pressed key is the tag of the type to select
    typeListener = ShortcutEventListener { event ->
      val keys = event.key.keys
      val firstKey = keys.first()
      val keyType = Property.Type.getType(firstKey.last().toString())

      // Shortcuts are registered for every type, so keys for types outside the current allowed
      // list are filtered out here.
      if (types.contains(keyType)) {
        updateType(keyType)
        updateValue()
      }
    }

    for (itemType in Property.Type.values()) {
      // listenOn(typeField) limits these shortcuts to when the type menu bar has focus.
      Shortcuts.addShortcutListener(this, typeListener, Key.of("Key" + itemType.tag)).listenOn(typeField)
    }

    types = mutableListOf()
    // The single top-level item starts with empty text; updateType later sets its text to the tag
    // of effectiveType, and its sub-menu lists the allowed types.
    typeMenu = typeField.addItem("")
    typeSubMenu = typeMenu.subMenu
    setTypes(Property.Type.values().asList())
    effectiveType = if (type != Property.Type.DEFAULT) type else types.first()

    nameWrapper = Div()
    nameWrapper.addClassName("bc-name-wrapper")

    nameField = TextField()
    nameField.placeholder = Intl.format("Name")
    nameField.addClassNames("bc-property", "bc-name")
    // LAZY mode fires value changes after typing pauses, so drag availability follows the name
    // while it is being typed.
    nameField.valueChangeMode = ValueChangeMode.LAZY
    nameField.addValueChangeListener { updateNameDrag() }
    nameField.addFocusListener { nameFieldVisited = true; validatorActive = true }
    nameField.addBlurListener {
      updateValue()
      // The blur handler re-runs validation only for an empty field that is not already marked, so
      // a just-cleared field shows its error on leaving.
      if (nameField.isEmpty && !nameField.isInvalid) validate()
    }
    nameWrapper.add(nameField)
    content.add(nameWrapper)

    nameDragSource = DragDrop.createSource(nameField, DragDrop.Type.PROPERTY)
    // Dragging stays off until updateNameDrag finds a named VARIABLE property.
    nameDragSource.isDraggable = false
    nameDragSource.setDragData(this)

    valueWrapper = Div()
    valueWrapper.addClassName("bc-value-wrapper")
    valueWrapper.addClassName("bc-flex-horizontal")

    valueField = TextField()
    valueField.placeholder = Intl.format("Value")
    valueField.addClassNames("bc-property", "bc-value")
    valueField.addFocusListener { valueFieldVisited = true; validatorActive = true }
    valueField.addBlurListener {
      updateValue()
      if (valueField.isEmpty && !valueField.isInvalid) validate()
    }
    valueWrapper.add(valueField)

    content.add(valueWrapper)

    publicIcon = Icon.PUBLIC.asComponent()
    Tooltip.set(publicIcon, Intl.format("Public property"))
    publicIcon.element.apply {
      classList.add("bc-button")
    }.addEventListener("click") {
      // Clicks are ignored while read-only; clicking the public icon makes the property secret,
      // and the secret icon does the reverse.
      if (!isReadOnly) access {
        updateSecret(true)
        updateValue()
      }
    }

    privateIcon = Icon.SECRET.asComponent()
    Tooltip.set(privateIcon, Intl.format("Private property"))
    privateIcon.element.apply {
      classList.add("bc-button")
    }.addEventListener("click") {
      if (!isReadOnly) access {
        updateSecret(false)
        updateValue()
      }
    }

    defaultIcon = Icon.INHERIT.asComponent()
    defaultIcon.element.apply {
      classList.add("bc-button")
      classList.add("bc-action-icon")
      classList.add("bc-action-default")
    }.addEventListener("click") {
      value = initValue.copy(Property(initValue.property)).reset()
    }
    Tooltip.set(defaultIcon, Intl.format("Delete override"))
  }

  private fun updateSecret(secret: Boolean) {
    this.secret = secret
    access {
      // The prefix always shows the icon for the current state, so that icon doubles as the
      // toggle.
      valueField.prefixComponent = if (secret) privateIcon else publicIcon
    }
  }

  fun setTypes(newTypes: List<Property.Type>) {
    types.clear()
    types.addAll(
      if (newTypes.isEmpty()) defaultTypes else newTypes
    )
    // For example, setTypes(emptyList()) loads defaultTypes, so defaultType becomes the first enum
    // type other than DEFAULT and SYSTEM.
    defaultType = types.first()

    typeSubMenu.removeAll()
    for (itemType in types) {
      // A DEFAULT entry is labelled with the type it resolves to rather than with its own label.
      val label = if (itemType == Property.Type.DEFAULT) defaultType.label else itemType.label
      typeSubMenu.addItem(label.capitalized()) {
        access {
          updateType(itemType)
          updateValue()
        }
      }
    }
    // Re-applying the current type recomputes effectiveType and the parent's visibility against
    // the new list.
    updateType(type)
  }

  private fun updateType(type: Property.Type) {
    this.type = type
    effectiveType = if (this.type != Property.Type.DEFAULT) this.type else defaultType

    access {
      typeMenu.element.text = effectiveType.tag
      val unset = type == Property.Type.UNSET
      element.classList.set("bc-unset", unset)
      nameField.element.classList.set("bc-unset", unset)
      valueField.element.classList.set("bc-unset", unset)
      Tooltip.set(typeWrapper, effectiveType.description)
      updateNameDrag()
      // Rows whose resolved type is not in the allowed list are hidden, not removed.
      parent?.isVisible = this.types.contains(effectiveType)
    }
  }

  private fun updatePresentation(value: PropertyBean?) {
    // A null bean counts as neither default nor inherited.
    val isDefault = value?.isDefault() ?: false
    content.classNames.set("bc-default", isDefault)
    nameField.classNames.set("bc-default", value?.hasDefault ?: false)
    valueField.classNames.set("bc-default", isDefault)
    defaultIcon.isVisible = !isReadOnly && (value?.isNotDefault() ?: false)
  }

  private fun updateNameDrag() {
    // The property is built from the live widget state, so drag data matches what is shown even
    // before the model value updates.
    val property = Property(
      nameField.value,
      valueField.value,
      type,
      secret
    )

    // Only an editable VARIABLE with a non-empty name can be dragged.
    if (!isReadOnly && property.type == Property.Type.VARIABLE && property.name.isNotEmpty()) {
      nameDragSource.setDragData(property)
      nameDragSource.isDraggable = true
    } else {
      nameDragSource.isDraggable = false
    }
  }

  private fun updateValueField() {
    if (!secret) {
      valueField.value = value.property.value
    } else {
      val readOnly = isReadOnly
      // A secret value is shown in clear only when the field is editable and not read-only, and
      // the value is either overridden or showDefaultSecret is set; otherwise the mask is shown.
      if (!readOnly && editable && (!value.isDefault() || value.showDefaultSecret)) {
        valueField.value = value.property.value
      } else {
        valueField.value = SECRET_MASK
      }

      // In read-only mode the same conditions decide whether the real value appears as a tooltip
      // instead.
      if (readOnly && editable && (!value.isDefault() || value.showDefaultSecret)) {
        Tooltip.set(valueWrapper, value.property.value)
      } else {
        Tooltip.clear(valueWrapper)
      }
      nameDragSource.isDraggable = type == Property.Type.VARIABLE && !readOnly
    }
  }

  override fun getIdPrefix(): String {
    return "property-field"
  }

  override fun isEmpty(): Boolean {
    // Both fields must be empty for the row to count as empty.
    return nameField.isEmpty && valueField.isEmpty
  }

  override fun isInvalid(): Boolean {
    // Checks the bound property against the whole schema, independent of the marks shown on the
    // text fields.
    return value.property.validate(Schema.Scope.ALL).isError
  }

  override fun getErrorMessage(): String {
    // A name error takes precedence over a value error.
    return nameField.errorMessage ?: valueField.errorMessage ?: ""
  }

  override fun setErrorMessage(errorMessage: String) {
    super.setErrorMessage(errorMessage)
    nameField.errorMessage = errorMessage
    // Only the name field shows an externally set message; a blank message clears its invalid
    // mark.
    nameField.isInvalid = errorMessage.isNotBlank()
  }

  override fun setReadOnly(readOnly: Boolean) {
    super.setReadOnly(readOnly)
    access {
      typeMenu.isEnabled = !readOnly
      // An inherited property's name stays read-only even when the row is editable.
      nameField.isReadOnly = readOnly || value.hasDefault
      valueField.isReadOnly = readOnly
      updateNameDrag()
      updateValueField()
    }
  }

  override fun canDelete(): Boolean {
    // Inherited properties cannot be deleted; their only action is the reset icon.
    return !value.hasDefault
  }

  override fun getActionButtons(): List<Component> {
    return if (value.hasDefault) listOf(defaultIcon) else emptyList()
  }

  override fun setParent(parent: Component) {
    this.parent = parent
  }

  override fun apply(bean: PropertyBean?, context: ValueContext?): ValidationResult {
    if (!validatorActive) return ValidationResult.ok()

    // Null beans or properties are validated as empty strings.
    val nameEntry = Entry(bean?.property?.name ?: "", isNew = !nameFieldVisited)
    val valueEntry = Entry(bean?.property?.value ?: "", isNew = !valueFieldVisited)

    var result = PropertyValidator.Result()
    if (bean != null) {
      result = propertyValidator.validate(bean.property)
      nameEntry.isError = result.nameError
      valueEntry.isError = result.valueError
    }

    access {
      // This step can mark the name field invalid but never clears it.
      if (this.errorMessage.isNullOrBlank() && nameEntry.isInvalid) {
        nameField.isInvalid = true
        nameField.errorMessage = result.nameMessage
      }

      // Value errors are shown only after the value field has been visited; otherwise any earlier
      // mark is cleared.
      if (!valueEntry.isNew) {
        valueField.isInvalid = valueEntry.isError
        valueField.errorMessage = result.valueMessage
      } else {
        valueField.setInvalid(false)
        valueField.setErrorMessage("")
      }
    }

    // A blank value alone never fails; only a blank name after a visit, or a validator error,
    // does.
    return if (nameEntry.isInvalid || valueEntry.isError)
      ValidationResult.error("") else ValidationResult.ok()
  }

  override fun setPresentationValue(bean: PropertyBean?) {
    // A null bean is replaced by a fresh bean, so later steps never see null.
    initValue = bean ?: PropertyBean()
    updatePresentation(initValue)

    // The type menu is filled on first use if setTypes has not populated it yet.
    if (typeSubMenu.items.isEmpty()) {
      setTypes(Property.Type.values().toList())
    }

    val property = initValue.property
    group = property.group

    updateType(property.type)
    nameField.value = property.name
    nameField.isReadOnly = initValue.isDefault()

    if (initValue.hasDefault) {
      // The tooltip names the group the inherited default comes from, or is empty if there is
      // none.
      Tooltip.set(nameWrapper, Intl.format("Inherited from %1\$s", initValue.default?.group ?: ""))
    }

    updateSecret(property.isSecret)

    updateNameDrag()
    updateValueField()

    // A loaded non-empty bean counts as visited so its errors show at once; an empty one resets
    // the flags so a new row starts unflagged.
    if (bean != null && !bean.isEmpty()) {
      nameFieldVisited = true
      valueFieldVisited = true
      validatorActive = true
      isInvalid()
    } else {
      nameField.isInvalid = false
      nameFieldVisited = false
      valueField.isInvalid = false
      valueFieldVisited = false
    }
  }

  override fun generateModelValue(): PropertyBean {
    val bean = value
    val property = Property(
      nameField.value,
      valueField.value,
      type,
      secret
    ).setGroup(group)

    // Copying the current bean keeps its other fields and replaces only the property.
    val newValue = bean.copy(property)

    updatePresentation(newValue)
    return newValue
  }

  data class Entry(
    val value: String,
    val isNew: Boolean,
    var isBlank: Boolean = value.isBlank(),
    var isError: Boolean = false
  ) {
    /**
     * For example, value "" with isNew false is invalid, while with isNew true it is invalid only
     * if isError is set.
     */
    val isInvalid: Boolean
      get() = isError || isBlank && !isNew
  }
}
