/*
 * Lambda that returns a fresh IotExternalSceneManager each time it is invoked.
 */
package com.telbevan.iot.core

private val IotExternalSceneManagerFactory: () -> IotExternalSceneManager = { IotExternalSceneManager() }
