/*
 * Tracks, for each UI, which drag sources carry which kinds of data and which drop targets accept
 * them. When a drag starts, matching targets that can take a value are highlighted with a CSS
 * class and marked active. When the drag ends, every matching target is cleared. All state sits in
 * a synchronized map from UI to Instance, which getInstance creates lazily on first use. Each
 * target is initialised on the client, and that is retried on attach until the client reports
 * success.
 */
package com.melrelix.web.util

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.web.data.NameData
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.dnd.DropEvent
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.tabs.Tab
import elemental.json.JsonType
import java.util.Collections

object DragDrop : UserSession.Listener {

	/**
	 * Each kind of dragged data, with the class it maps to; five constants map to Name, so a
	 * lookup by Name::class.java yields all of them.
	 */
	enum class Type(val clazz: Class<*>) {

		ACL(Name::class.java),
		CALENDER(Name::class.java),
		GROUP(Name::class.java),
		JOB(Name::class.java),
		NAME(Name::class.java),
		PROPERTY(Property::class.java),
		TAB(Tab::class.java);

		companion object {

			/**
			 * A null NameData type falls back to NAME.
			 */
			fun forNameDataType(type: NameData.Type?) = when (type) {
				null -> NAME
				NameData.Type.ACL -> ACL
				NameData.Type.CALENDAR -> CALENDER
				NameData.Type.JOB -> JOB
				NameData.Type.PROPERTY -> PROPERTY
				NameData.Type.GROUP -> GROUP
			}
		}
	}

	/**
	 * The per-UI state. active tells whether a target is highlighted for the drag in progress.
	 * unattached holds target components whose client-side init has not yet returned null.
	 */
	private data class Instance(
			val sources: MutableMap<Component, List<Type>> = mutableMapOf(),
			val targets: MutableMap<Type, MutableSet<DropTarget<*>>> = mutableMapOf(),
			val active: MutableMap<DropTarget<*>, Boolean> = mutableMapOf(),
			val unattached: MutableSet<Component> = mutableSetOf()
	)

	// a null result from the client marks the target as initialised
	private fun initTarget(instance: Instance, component: Component) {
		/**
		 * Any non-null result leaves the component in unattached, so its next attach retries the
		 * init.
		 */
		UI.getCurrent().page.executeJs("return bc_drop.initTarget($0);", component.element).then { result ->
			if (result.type == JsonType.NULL)
				instance.unattached.remove(component)
		}
	}

	fun <T : Component> createSource(component: T, dataType: NameData.Type?) =
			createSource(component, Type.forNameDataType(dataType))

	/**
	 * A class stands for every type of its class, e.g. Name for jobs, groups, calendars and ACLs.
	 */
	fun <T : Component> createSource(component: T, clazz: Class<*>) =
			createSource(component, *Type.values().filter { it.clazz == clazz }.toTypedArray())

	fun <T : Component> createSource(component: T, vararg dataTypes: Type): DragSource<T> {

		// This replaces any earlier types for the same component; dragStart and dragEnd read them
		// from here.
		getInstance(component).sources[component] = dataTypes.toList()

		val source = DragSource.create(component)
		source.addDragStartListener { dragStart(component) }
		source.addDragEndListener { dragEnd(component) }
		return source
	}

	/**
	 * For example, Name::class.java gives ACL, CALENDER, GROUP, JOB and NAME.
	 */
	fun <T : Component> createTarget(component: T, vararg classes: Class<*>) =
			createTarget(component, *Type.values().filter { it.clazz in classes }.toTypedArray())

	fun <T : Component> createTarget(component: T, vararg dataTypes: Type): DropTarget<T> {

		val instance = getInstance(component)
		val target = DropTarget.create(component)

		// New targets start inactive, so isActive returns false until a matching drag starts.
		instance.active[target] = false

		for (dataType in dataTypes)
			// A target may be listed under several types, so dragStart can visit it more than
			// once; adding the class and setting true again changes nothing.
			instance.targets.getOrPut(dataType) { mutableSetOf() }.add(target)

		// The component is added before initTarget so the asynchronous result can remove it. After
		// that, the attach listener unregisters itself on the next attach.
		instance.unattached.add(component)
		initTarget(instance, component)
		component.addAttachListener {
			if (component in instance.unattached)
				initTarget(instance, component)
			else
				it.unregisterListener()
		}
		return target
	}

	/**
	 * A target with no entry in this UI's instance counts as inactive.
	 */
	fun isActive(target: DropTarget<*>) =
			getInstance(target.dropTargetComponent).active[target] ?: false

	private fun dragStart(component: Component) {

		val instance = getInstance(component)
		val dataTypes = instance.sources[component]

		if (dataTypes != null) {
			val targets = dataTypes.flatMap { instance.targets[it].orEmpty() }

			targets.forEach {

				val targetComponent = it.dropTargetComponent

				// && binds tighter than ||, so a Tab is always highlighted, a HasValue only when
				// it is not read-only, and any other component never.
				if (targetComponent is HasValue<*, *> && !targetComponent.isReadOnly || targetComponent is Tab) {
					it.element.classList.add("bc-target-active")
					instance.active[it] = true
				}
			}
		}
	}

	private fun dragEnd(component: Component) {

		val instance = getInstance(component)
		val dataTypes = instance.sources[component]

		if (dataTypes != null) {
			val targets = dataTypes.flatMap { instance.targets[it].orEmpty() }

			// Every target matching the source's types is cleared, even one that dragStart
			// skipped.
			targets.forEach {
				it.element.classList.remove("bc-target-active")
				instance.active[it] = false
			}
		}
	}

	fun getValue(event: DropEvent<*>): Any? {

		// An empty Optional throws on get(), and any exception here counts as no drag data.
		var value = try {
			event.dragData.get()
		} catch (e: Exception) {
			null
		}

		if (value is List<*>)
			// For list data, only the first element is returned.
			value = value.first()
		else if (value == null) {

			try {
				val component = event.dragSourceComponent.get()

				@Suppress("UNCHECKED_CAST") // for getValue() and dataType<Component>
				if (component is HasValue<*, *>) {

					val types = getInstance(component).sources[component]

					// The fallback applies only when the source carries a Name-based type; it
					// parses the component's value as a Name, and any exception leaves the result
					// null.
					if (types?.any { it.clazz == Name::class.java } == true)
						value = Name.parse(component.value.toString())
				}
			} catch (e: Exception) {
			}
		}
		return value
	}

	override fun closed() {
		// With no current UI, nothing is removed.
		UI.getCurrent()?.let(instances::remove)
	}

	// Shared by every session's request threads.
	private val instances: MutableMap<UI, Instance> = Collections.synchronizedMap(mutableMapOf())

	private fun getInstance(component: Component): Instance {

		// A component that is not attached falls back to the current UI.
		val ui = component.ui.orElse(UI.getCurrent())
		var instance = instances[ui]

		if (instance == null) {

			instance = Instance()
			instances[ui] = instance

			// The script and the detach listener are added only when the UI's instance is created.
			// After a detach removes the instance, the next use creates it again.
			ui.page.addJavaScript("js/DragDrop.js")
			ui.addDetachListener { instances.remove(ui) }

			UserSession.add(DragDrop)
		}
		return instance
	}
}
