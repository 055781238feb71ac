package com.telbevan.iot.api

/**
 * Handed to a bind's onCloudConfirm callback together with the device facts to confirm.
 */
interface Promise
