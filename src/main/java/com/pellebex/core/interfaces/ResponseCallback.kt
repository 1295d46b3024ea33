/*
 * Reports an API result either as a parsed model or as a failure message with a toast flag.
 */
package com.pellebex.core.interfaces

import com.pellebex.core.models.BaseModel

interface ResponseCallback<in T : BaseModel> {
    fun onSuccess(data: T)
    fun onFailure(message: String?, showToast: Boolean?)
}
