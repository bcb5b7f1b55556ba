/*
 * Start modes that SmartView takes; AREffectApp creates its SmartView with HFG.
 */
package com.draratro.smartar.devapp;

public enum InitMode {
    HFG, VFG, TARGET
}
