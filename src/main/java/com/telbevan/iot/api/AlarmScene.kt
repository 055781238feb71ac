/*
 * Pairs a scene type and name with optional parameters.
 */
package com.telbevan.iot.api

data class AlarmScene(var type: String,
                      var param: AlarmSceneParam? = null,
                      var name: String)
