/*
 * Describes a scene type by type, name, sceneNum and optional key descriptors.
 */
package com.telbevan.iot.api

data class AlarmSceneDescriptor(var type: String,
                                var name: String,
                                var sceneNum: Int,
                                var keyDescriptorList: List<AlarmSceneKeyDescriptor>? = null)
