/*
 * Holds one group's editable properties for the web forms. The secondary constructor builds one
 * PropertyBean row per property from stored values and defaults. value turns the rows back into a
 * property list: it drops rows equal to their default and adds the two job settings back as
 * ':job-confirm' and ':job-mode' entries.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.PropertyDefaults
import com.melrelix.core.job.Job
import com.melrelix.web.util.Data
import com.melrelix.web.util.Intl

data class PropertiesBean(
  var group: Name,
  var properties: MutableList<PropertyBean> = mutableListOf(),
  var jobConfirm: Boolean? = null,
  var jobMode: Job.Mode? = null) : Data<PropertiesBean> {

  // Merges the group's stored properties with their defaults, sorted by name
  constructor (group: Name, data: NameData) : this (group) {
    val defaultPropertySet = PropertyDefaults (data.connection, Intl.timeZone, group).properties
    val props = mutableMapOf<String, PropertyBean> ()
    data.properties [group]?.forEach { property ->
      when (property.name) {
        ":job-confirm" -> jobConfirm = property.value.lowercase () == "enabled"
        ":job-mode" -> jobMode = Job.Mode.valueOf (property.value.uppercase ())
        else -> {
          // Removing the matched default here stops it from being added again below as a
          // default-only row. A stored property with no default gets a null default, so isDefault
          // is false for it.
          defaultPropertySet.remove (property.name)?.also { default ->
            props [property.name] = PropertyBean (property, default, default.showSecrets ())
          } ?: props.put (property.name, PropertyBean (property, null, false))
        }
      }
    }
    // Defaults that were never stored appear as rows whose value equals the default, except SYSTEM
    // ones.
    defaultPropertySet.filter { it.value.type != Property.Type.SYSTEM }.forEach { prop ->
      props.put (prop.value.name, PropertyBean (prop.value, prop.value, prop.value.showSecrets ()))
    }
    properties.addAll (props.toSortedMap ().values)
  }

  val value: List<Property>
    get () {
      return properties.filter { !it.isDefault () }.map { it.property.setGroup (group) }.toMutableList ().also { propList ->
        jobConfirm?.also {
          propList.add (Property (":job-confirm", if (it) "enabled" else "disabled").setGroup (group))
        }
        jobMode?.also {
          propList.add (Property (":job-mode", it.name.lowercase ()).setGroup (group))
        }
      }
    }

  override fun clone () = copy ()

  override fun isSameAs (other: Any?): Boolean = equals (other)

}
