/*
 * Edits a solar schedule inside a shared form. It adds five inputs as form items: the offset
 * period, before or after, zenith, event and city, plus a hidden zenith help panel. Each change
 * made on the client calls updateValue so the bean is rebuilt from the inputs. The last chosen
 * city is kept in a companion field shared by every instance, and it seeds both the default bean
 * and each new city selector. isEmpty compares the inputs with that default bean, apply checks
 * that they are complete, setPresentationValue loads a bean into them, and generateModelValue
 * builds the bean and shows the next fire time under the city.
 */
package com.melrelix.web.component

import com.melrelix.core.City
import com.melrelix.core.Period
import com.melrelix.core.TimeUtils
import com.melrelix.core.schedule.Schedule
import com.melrelix.core.schedule.SolarSchedule.Event
import com.melrelix.core.schedule.SolarSchedule.Zenith
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.ModalValidator
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.formlayout.FormLayout.FormItem
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.util.Date

/**
 * The inputs are added as items of the given form rather than as children of this editor, so
 * hiding and showing them goes through setVisible below.
 */
class ScheduleEditorSolar(form: FormLayout) :
    ScheduleEditor.Editor(ScheduleBean(type = Schedule.Type.SOLAR)) {
    /**
     * This bean is the baseline for isEmpty and for loading a null value; its city starts at the
     * last chosen city and follows any city loaded by setPresentationValue.
     */
    private val defaultBean = ScheduleBean(type = Schedule.Type.SOLAR).apply {
        solarCity = lastCity
    }
    private val offsetField: PeriodField
    private val offsetItem: FormItem
    private val offsetDirectionField: Select<Boolean>
    private val offsetDirectionItem: FormItem
    private val zenithField: Select<Zenith>
    private val helpIcon: Span
    private var zenithWrapper: Div
    private val zenithItem: FormItem
    private val eventField: Select<Event>
    private val eventItem: FormItem
    /**
     * This is a lateinit var so that the change listener created inside its own initializer can
     * read it; that listener runs only after the assignment.
     */
    private lateinit var cityField: Select<City>
    private val cityItem: FormItem
    private val helpField: Div
    /**
     * This is a lateinit var because the help icon's click listener, built earlier in init, reads
     * it; clicks can only arrive after init has assigned it.
     */
    private lateinit var helpItem: FormItem

    init {
        offsetField = PeriodField(Period.Unit.SECOND, Period.Unit.HOUR, defaultBean.solarOffset).apply {
            // Only changes made on the client rebuild the value, so setting the fields in
            // setPresentationValue does not trigger a rebuild; the same check guards the other
            // inputs.
            addValueChangeListener {
                if (it.isFromClient) {
                    updateValue()
                }
            }
        }
        offsetItem = form.addFormItem(offsetField, "")

        offsetDirectionField = Select<Boolean>().apply {
            placeholder = Intl.format("Before/After")
            // true is shown as Before and false as After.
            setItems(true, false)
            setTextRenderer {
                if (it) {
                    Intl.format("Before")
                } else {
                    Intl.format("After")
                }
            }
            value = defaultBean.solarOffsetDirection
            addValueChangeListener {
                if (it.isFromClient) {
                    updateValue()
                }
            }
        }
        offsetDirectionItem = form.addFormItem(offsetDirectionField, "")

        zenithField = Select<Zenith>().apply {
            placeholder = Intl.format("Zenith")
            setItems(Zenith.values().asList())
            value = defaultBean.solarZenith
            addValueChangeListener {
                if (it.isFromClient) {
                    updateValue()
                }
            }
        }
        helpIcon = Icon.HELP.asComponent().apply {
            element.apply {
                classList.add("bc-button")
                classList.add("bc-help")
                addEventListener("click") {
                    // Opening the help gives the icon the far class and closing it gives the icon
                    // fas; for example, with the help hidden, show becomes true, far is set, fas
                    // is removed and the panel appears.
                    val show = !helpItem.isVisible
                    val classes = classList
                    classes["far"] = show
                    classes["fas"] = !show
                    helpItem.isVisible = show
                }
            }
        }
        // The zenith select and the help icon share one form item.
        zenithWrapper = Div(zenithField, helpIcon)
        zenithItem = form.addFormItem(zenithWrapper, "")

        eventField = Select<Event>().apply {
            placeholder = Intl.format("Sunrise/Sunset")
            setItems(Event.values().asList())
            addValueChangeListener {
                if (it.isFromClient) {
                    updateValue()
                }
            }
        }
        eventItem = form.addFormItem(eventField, "")

        cityField = Select<City>().apply {
            addClassName("bc-city")
            setItems(City.values)
            value = lastCity
            // Unlike updateValue, lastCity is updated on every change, including those set by
            // code, so loading a bean also moves the remembered city.
            addValueChangeListener {
                // remember the selected city for the next editor
                lastCity = cityField.value
                if (it.isFromClient) {
                    updateValue()
                }
            }
        }
        cityItem = form.addFormItem(cityField, Intl.format("In"))

        helpField = Div()
        helpField.apply {
            addClassName("bc-solar")
            // The panel lists the four zenith names, each paired with the sun's angle below the
            // horizon, laid out in a grid.
            add(Div(
                createHelpEntry(Intl.format("Astronomical"), true),
                createHelpEntry(
                    Intl.format("Center of sun is 18&deg; below the horizon"), false, true
                ),
                createHelpEntry(Intl.format("Civil"), true),
                createHelpEntry(
                    Intl.format("Center of sun is 6&deg; below the horizon"), false, true
                ),
                createHelpEntry(Intl.format("Nautical"), true),
                createHelpEntry(
                    Intl.format("Center of sun is 12&deg; below the horizon"), false, true
                ),
                createHelpEntry(Intl.format("Official"), true),
                createHelpEntry(
                    Intl.format("Center of sun is 50' below the horizon"), false, true
                )
            ).apply {
                addClassName("bc-grid")
            })
        }
        helpItem = form.addFormItem(helpField, "").apply {
            // The help starts hidden and is opened only by the icon.
            isVisible = false
        }
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        // The items belong to the form, not to this component, so each one must be hidden or shown
        // on its own.
        offsetItem.isVisible = visible
        offsetDirectionItem.isVisible = visible
        zenithItem.isVisible = visible
        eventItem.isVisible = visible
        cityItem.isVisible = visible
        // The help collapses whenever visibility changes, whatever the new state, and an open
        // one's icon takes its closed style.
        if (helpItem.isVisible) helpIcon.element.classList.let { it["far"] = false; it["fas"] = true }
        helpItem.isVisible = false
    }

    /**
     * Returns true only while every input equals the baseline; for example, choosing a city other
     * than the baseline city makes it false.
     */
    override fun isEmpty() = with(defaultBean) {
        offsetField.value == solarOffset &&
                offsetDirectionField.value == solarOffsetDirection &&
                zenithField.value == solarZenith &&
                eventField.value == solarEvent &&
                cityField.value == solarCity
    }

    /**
     * The checks read the inputs; the passed bean only decides which branch runs.
     */
    override fun apply(value: ScheduleBean?, context: ValueContext?) = with(value) {
        var valid = true
        if (this != null) {
            // A null offset, or one whose isValid is false, fails the check without flagging a
            // field here.
            if (offsetField.value?.isValid() != true) {
                valid = false
            }
            if (eventField.value == null) {
                valid = false
                // Fields are flagged only while ModalValidator reports it is active, whereas a
                // filled field is unflagged either way.
                if (ModalValidator.isActive()) {
                    eventField.isInvalid = true
                }
            } else {
                eventField.isInvalid = false
            }
            if (cityField.value == null) {
                valid = false
                if (ModalValidator.isActive()) {
                    cityField.isInvalid = true
                }
            } else {
                cityField.isInvalid = false
            }
        } else {
            if (ModalValidator.isActive()) {
                eventField.isInvalid = true
                cityField.isInvalid = true
            }
        }
        if (valid) {
            ValidationResult.ok()
        } else {
            // The message is empty; the visible error comes from the flagged fields.
            ValidationResult.error("")
        }
    }

    /**
     * Only the event's flag is reset here.
     */
    override fun clearValidation() {
        eventField.isInvalid = false
    }

    override fun setPresentationValue(value: ScheduleBean?) {
        with(value) {
            // These values are set by code, so the listeners skip updateValue; the city listener
            // still records lastCity.
            this?.apply {
                offsetField.value = solarOffset
                offsetDirectionField.value = solarOffsetDirection
                zenithField.value = solarZenith
                eventField.value = solarEvent
                cityField.value = solarCity
                // A loaded city becomes the new baseline for isEmpty and for the null branch.
                solarCity?.let {
                    defaultBean.solarCity = it
                }
            } ?: run {
                offsetField.clear()
                offsetDirectionField.clear()
                zenithField.clear()
                eventField.clear()
                cityField.value = defaultBean.solarCity
            }
        }
    }

    /**
     * Besides building the bean, this refreshes the city's helper text.
     */
    override fun generateModelValue(): ScheduleBean {
        val value = ScheduleBean(
            type = Schedule.Type.SOLAR,
            solarOffset = offsetField.value,
            solarOffsetDirection = offsetDirectionField.value,
            solarZenith = zenithField.value,
            solarEvent = eventField.value,
            solarCity = cityField.value,
        )
        // When the bean yields a schedule, the hint shows the trigger's first fire time after now
        // in Intl's time zone; otherwise the hint is blanked.
        value.schedule?.let {
            cityField.helperText =
                Intl.format(
                    "Next execution: %1\$s",
                    TimeUtils.format(it.trigger.getFireTimeAfter(Date()), Intl.timeZone)
                )
        } ?: run {
            cityField.helperText = ""
        }
        return value
    }

    companion object {
        /**
         * This is shared by all editors, so a city picked in one becomes the starting city of the
         * next.
         */
        private var lastCity: City? = null
    }
}
