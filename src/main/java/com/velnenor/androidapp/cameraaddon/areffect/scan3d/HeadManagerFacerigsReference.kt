/*
 * Mutable property reference bound to one ScanMainUi that reads and writes its mHeadManager field,
 * with name, owner and JVM getter signature describing that property for reflection.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class HeadManagerFacerigsReference(private val ui: ScanMainUi) : MutablePropertyReference0(ui) {
    override fun get(): Any? = ui.mHeadManager
    override fun getName(): String = "mHeadManager"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ScanMainUi::class.java)
    override fun getSignature(): String = "getMHeadManager()Lcom/velnenor/androidapp/cameraaddon/areffect/scan3d/HeadManager;"
    /**
     * Throws for any value that is not a HeadManager, null included.
     */
    override fun set(value: Any?) { ui.mHeadManager = value as HeadManager }
}
