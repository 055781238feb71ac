/*
 * Wraps an AccountModule and forwards every call to it, BaseModule members included, through
 * Kotlin delegation.
 */
package com.telbevan.iot.https.module.impl

import com.telbevan.iot.https.module.AccountModule

class AccountModuleDelegate(accountModule: AccountModule) :
    AccountModule by accountModule
