/*
 * Function reference bound to one ArEffectDialog that forwards an Int progress value to its
 * updateProgressDialog, with arity 1 and name, owner and signature describing that method for
 * reflection.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ProgressUpdateReference(private val dialog: ArEffectDialog) : FunctionReference(1, dialog), (Int) -> Unit {
    override fun invoke(i: Int) { dialog.updateProgressDialog(i) }
    override fun getName(): String = "updateProgressDialog"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ArEffectDialog::class.java)
    override fun getSignature(): String = "updateProgressDialog(I)V"
}
