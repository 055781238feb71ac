/*
 * Describes one scene key: optional name, valueIndex, optional value descriptors.
 */
package com.telbevan.iot.api

data class AlarmSceneKeyDescriptor(val name: String? = null,
                                   val valueIndex: Int,
                                   val valueDescriptorList: List<AlarmSceneValueDescriptor>? = null)
