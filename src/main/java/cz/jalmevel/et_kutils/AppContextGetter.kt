/*
 * Function access to appContext, which throws if read before it is set.
 */
package cz.jalmevel.et_kutils

import android.content.Context

fun getAppContext(): Context = appContext
